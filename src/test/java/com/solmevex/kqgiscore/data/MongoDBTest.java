package com.solmevex.kqgiscore.data;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;
import com.solmevex.kqgiscore.KQTestData;
import com.solmevex.kqgiscore.data.Common.KQCommonDBDataSource;
import com.solmevex.kqgiscore.data.mongodb.KQMongoDBDataSource;
import com.solmevex.kqgiscore.data.tile.Pyramid;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.bson.types.Binary;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MongoDBTest {
    /** 64-bit FNV-1a over the UTF-16 units of the name, the key a stored file is found by. */
    static long fnv1a(String name) {
        long hash = 0xcbf29ce484222325L;
        for (char c : name.toCharArray()) {
            hash = (hash ^ c) * 0x100000001b3L;
        }
        return hash;
    }

    static Document dataset(String id, String name, int type, String parent) {
        Binary resource = new Binary("{}".getBytes(StandardCharsets.UTF_8));
        return new Document("DATASET_ID", id).append("NAME", name).append("DATASETSPETYPE", type)
                .append("PARENTDATASET", parent).append("SRID", KQTestData.SRID)
                .append("MINX", 0.0).append("MINY", 0.0).append("MAXX", 1024.0).append("MAXY", 1024.0)
                .append("PYRAMID", new Binary(KQTestData.pyramidBlob()))
                .append("STYLE", new Binary(KQTestData.STYLE.getBytes(StandardCharsets.UTF_8)))
                .append("RESOURCE", resource).append("EXTENDDATA", resource);
    }

    @Test
    void readsAKQDatabaseOnMongoDB() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        InetSocketAddress address = server.getLocalAddress();
        String host = "127.0.0.1:" + address.getPort();
        try (MongoClient client = new MongoClient(new ServerAddress(address))) {
            MongoDatabase db = client.getDatabase("test");
            db.getCollection("KANQDB_SPATIAL_DATASETS").insertMany(List.of(
                    new Document("DATASET_ID", KQTestData.CATALOG_ID).append("NAME", "CAT1"),
                    new Document("DATASET_ID", "{cat-02}").append("NAME", "CAT2")));
            db.getCollection("KANQDB_SPATIAL_REFERENCES").insertOne(
                    new Document("SRID", KQTestData.SRID).append("SPATIALREFERENCE", "PROJCS[\"WGS 84 / Pseudo-Mercator\"]"));
            db.getCollection("KANQDB_TILEDDATASETS").insertMany(List.of(
                    dataset(KQTestData.RASTER_ID, KQTestData.RASTER, 0, KQTestData.CATALOG_ID),
                    dataset(KQTestData.VECTOR_ID, KQTestData.VECTOR, 1, KQTestData.CATALOG_ID),
                    dataset(KQTestData.OTHER_ID, KQTestData.OTHER, 0, "{cat-02}")));
            // level z of this pyramid has 2^z columns, so the key is taken at level z
            long key = Pyramid.tileIndexToKeyV3(KQTestData.STORED.z, KQTestData.STORED.x, KQTestData.STORED.y);
            db.getCollection("T_ab_01").insertOne(new Document("KEY", key).append("VALUE", new Binary(KQTestData.RASTER_TILE)));
            db.getCollection("T_ab_02").insertOne(new Document("KEY", key).append("VALUE", new Binary(KQTestData.VECTOR_TILE)));
            db.getCollection(KQTestData.FILES_TABLE).insertOne(new Document("KEY", fnv1a(KQTestData.FILE_PATH))
                    .append("KANQDB_CONTENT", new Binary(KQTestData.FILE_CONTENT)));

            IDataSource source = new KQCommonDBDataSource("dbtype:KQMongoDB,server:" + host + ",database:test").mDataSource;
            KQTestData.checkStore(source, true);
            assertArrayEquals(KQTestData.FILE_CONTENT, source.getContent(KQTestData.FILES_TABLE, KQTestData.FILE_PATH));
            assertNull(source.getContent(KQTestData.FILES_TABLE, "missing.json"));

            String json = "{\"type\":\"sde\",\"conn\":{\"connecttype\":\"MongoDB\",\"server\":\"" + host
                    + "\",\"database\":\"test\",\"dataset_name\":\"" + KQTestData.FILES_TABLE + "\"}}";
            assertEquals("0:" + new String(KQTestData.FILE_CONTENT),
                    new String(new FileStorageUtil(json).commonReadFile(KQTestData.FILE_PATH)));
        } finally {
            server.shutdownNow();
        }
        // a host without a port leaves the source unlinked: it lists nothing
        assertEquals(List.of(), new KQMongoDBDataSource("mongodb://user:secret@127.0.0.1/test").tiledCatalogs());
    }
}
