/*
 * Loads one vector tile dataset's description from a MongoDB catalogue, including its style, extra
 * metadata and resource bytes, and serves its tiles by key lookup. Either constructor finds the
 * catalogue document by ID or by name, resolves the SRID to a spatial-reference string, and
 * decodes the binary PYRAMID field into the pyramid and square tile size. It then reads the STYLE,
 * EXTENDDATA and RESOURCE binaries. readTiles turns each requested tile into a stored key from the
 * pyramid's extent and resolutions, fetches all keys from the dataset's own collection in one
 * query, and maps each returned key back to a pyramid level.
 */
package com.solmevex.kqgiscore.data.mongodb;

import com.solmevex.kqgiscore.base.PointF;
import com.solmevex.kqgiscore.base.Rectd;
import com.solmevex.kqgiscore.base.Sizei;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.data.VectorTileDataset;
import com.solmevex.kqgiscore.data.tile.Pyramid;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bson.Document;
import org.bson.types.Binary;

public class KQMongoDBVectorTileDataset extends VectorTileDataset
{
        /**
         * Package-private, so instances are created by code in this package. Looks the dataset up
         * by DATASET_ID; with no matching catalogue document the remaining fields stay unassigned
         * and no pyramid is built.
         */
        KQMongoDBVectorTileDataset(String datasetID, MongoDatabase database)
        {
            m_database = database;
            this.mStrDatasetID = datasetID;

            String collectionName = "KANQDB_TILEDDATASETS";
            String collectionCRSName = "KANQDB_SPATIAL_REFERENCES";
            MongoCollection<Document> collection = m_database.getCollection(collectionName);
            MongoCollection<Document> collectionCRS = m_database.getCollection(collectionCRSName);
            // Assertions run only with -ea; the explicit checks below return early either way,
            // leaving the object without a pyramid.
            assert (collection != null);
            assert (collectionCRS != null);
            if (collection == null) return;
            if(collectionCRS == null) return;

            // Only the first matching document is used.
            FindIterable<Document> results = collection.find(Filters.eq("DATASET_ID", this.mStrDatasetID))
                    .limit(1);

            Iterator<Document> iterator = results.iterator();
            if (iterator.hasNext())
            {
                Document doc = iterator.next();

                String srid = doc.getString("SRID");

                FindIterable<Document> crsDocIter = collectionCRS.find(Filters.eq("SRID", srid))
                        .projection(Projections.fields(Projections.include("SPATIALREFERENCE")));
                if(crsDocIter == null) return;

                // first() yields null when no spatial-reference document has this SRID, so such a
                // document must exist for construction to continue.
                this.mStrCRS = crsDocIter.first().getString("SPATIALREFERENCE");

                // The pyramid below takes its bounds from this catalogue extent rather than from
                // the extent doubles in the blob.
                this.mMapExtent = new Rectd(doc.getDouble("MINX"), doc.getDouble("MINY"),
                        doc.getDouble("MAXX"), doc.getDouble("MAXY"));
                this.mStrName = doc.getString("NAME");
                this.mStrParentID = doc.getString("PARENTDATASET");

                Binary PYRAMIDBin = doc.get("PYRAMID", Binary.class);
                // Without a binary PYRAMID field, construction stops here: no pyramid, tile size,
                // style, metadata or resource is set, and isValid reports false.
                if(PYRAMIDBin == null) return;
                byte[] PYRAMIDBlob = PYRAMIDBin.getData();
                // Little-endian pyramid blob: id, level count, level ids, resolutions, origin, extent, tile size
                ByteBuffer bytes = ByteBuffer.allocate(PYRAMIDBlob.length);
                // Must precede every read; the default big-endian order would misread all values.
                bytes.order(ByteOrder.LITTLE_ENDIAN);
                bytes.put(PYRAMIDBlob);
                // put leaves the position at the end; without rewinding, the first getInt would
                // throw BufferUnderflowException.
                bytes.position(0);

                int id   = bytes.getInt();
                // This count sizes both per-level loops; a blob shorter than the layout it implies
                // throws BufferUnderflowException.
                int level_count = bytes.getInt();

                java.util.List<Integer> levels = new ArrayList<Integer>();
                for (int i = 0; i < level_count; i ++) {
                    int level = bytes.getInt();
                    levels.add(level);
                }
                java.util.List<Double> resolutions = new ArrayList<Double>();
                for (int i = 0; i < level_count; i ++) {
                    double res = bytes.getDouble();
                    resolutions.add(res);
                }
                // These reads keep the position aligned so the tile size is read from the right
                // offset; with 2 levels the blob is 8 + 2*4 + 2*8 + 16 + 32 + 4 = 84 bytes.
                double originX = bytes.getDouble();
                double originY = bytes.getDouble();
                double fw = bytes.getDouble();
                double fe = bytes.getDouble();
                double fs = bytes.getDouble();
                double fn = bytes.getDouble();
                int tileSize = bytes.getInt();

                // One stored int serves as both tile width and height.
                this.mTileSize = new Sizei(tileSize, tileSize);
                this.mPyramid = Pyramid.create(levels, resolutions, new PointF(originX, originY), this.mMapExtent, tileSize);


                // UTF-8 is supported on every Java platform, so the catch only satisfies this
                // String constructor's checked exception. STYLE, EXTENDDATA and RESOURCE have no
                // presence check: doc.get returns null for a missing field, getData then throws,
                // and the constructor fails after the pyramid is already set.
                try {
                    this.mStrStyle = new String(doc.get("STYLE", Binary.class).getData(), "UTF-8");
                    this.mStrMetaInfo = new String(doc.get("EXTENDDATA", Binary.class).getData(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
                // The resource is kept as raw bytes, with no decoding.
                this.mResource = doc.get("RESOURCE", Binary.class).getData();

            }
        }

    /**
     * Same decoding as the ID-based constructor, but the lookup is by NAME and DATASET_ID comes
     * from the document; readTiles needs it to name the tile collection.
     */
    KQMongoDBVectorTileDataset(MongoDatabase database, String datasetName)
    {
            this.m_database = database;

            this.mStrName = datasetName;
            String collectionName = "KANQDB_TILEDDATASETS";
            String collectionCRSName = "KANQDB_SPATIAL_REFERENCES";
            MongoCollection<Document> collection = m_database.getCollection(collectionName);
            MongoCollection<Document> collectionCRS = m_database.getCollection(collectionCRSName);
            assert (collection != null);
            assert (collectionCRS != null);
            if (collection == null) return;
            if(collectionCRS == null) return;

            FindIterable<Document> results = collection.find(Filters.eq("NAME", datasetName))
                    .limit(1);

            Iterator<Document> iterator = results.iterator();
            if (iterator.hasNext()) {
                Document doc = iterator.next();

                String srid = doc.getString("SRID");


                FindIterable<Document> crsDocIter = collectionCRS.find(Filters.eq("SRID", srid))
                        .projection(Projections.fields(Projections.include("SPATIALREFERENCE")));
                if(crsDocIter == null) return;

                this.mStrCRS = crsDocIter.first().getString("SPATIALREFERENCE");

                this.mMapExtent = new Rectd(doc.getDouble("MINX"), doc.getDouble("MINY"),
                        doc.getDouble("MAXX"), doc.getDouble("MAXY"));
                this.mStrDatasetID = doc.getString("DATASET_ID");
                this.mStrParentID = doc.getString("PARENTDATASET");

                Binary PYRAMIDBin = doc.get("PYRAMID", Binary.class);
                if(PYRAMIDBin == null) return;
                byte[] PYRAMIDBlob = PYRAMIDBin.getData();
                // Little-endian pyramid blob: id, level count, level ids, resolutions, origin, extent, tile size
                ByteBuffer bytes = ByteBuffer.allocate(PYRAMIDBlob.length);
                bytes.order(ByteOrder.LITTLE_ENDIAN);
                bytes.put(PYRAMIDBlob);
                bytes.position(0);

                int id   = bytes.getInt();
                int level_count = bytes.getInt();

                java.util.List<Integer> levels = new ArrayList<Integer>();
                for (int i = 0; i < level_count; i ++) {
                    int level = bytes.getInt();
                    levels.add(level);
                }
                java.util.List<Double> resolutions = new ArrayList<Double>();
                for (int i = 0; i < level_count; i ++) {
                    double res = bytes.getDouble();
                    resolutions.add(res);
                }
                double originX = bytes.getDouble();
                double originY = bytes.getDouble();
                double fw = bytes.getDouble();
                double fe = bytes.getDouble();
                double fs = bytes.getDouble();
                double fn = bytes.getDouble();
                int tileSize = bytes.getInt();

                this.mTileSize = new Sizei(tileSize, tileSize);
                this.mPyramid = Pyramid.create(levels, resolutions, new PointF(originX, originY), this.mMapExtent, tileSize);

                try {
                    this.mStrStyle = new String(doc.get("STYLE", Binary.class).getData(), "UTF-8");
                    this.mStrMetaInfo = new String(doc.get("EXTENDDATA", Binary.class).getData(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
                this.mResource = doc.get("RESOURCE", Binary.class).getData();
            }
    }




    /**
     * Returns only tiles found in storage: keys with no stored document, and documents without a
     * binary VALUE, are absent from the map; a null list gives an empty map.
     */
    public Map<TileIndex, byte[]> readTiles(java.util.List<TileIndex> tiles) {
        Map<TileIndex, byte[]> ret = new HashMap<TileIndex, byte[]>();
        if (tiles == null) return ret;


        // Tiles live in a per-dataset collection; an ID of {ab-cd} becomes T_ab_cd.
        String tableName = String.format("T_%s", this.mStrDatasetID);
        tableName = tableName.replaceAll("-", "_").replaceAll("\\{", "").replaceAll("}", "");

        java.util.List<Long> tilesList = new ArrayList<Long>();


        boolean isGeographic = mStrCRS.trim().startsWith("PROJCS") ? false : true;
        for (int i = 0; i < tiles.size(); i++) {
            TileIndex index = tiles.get(i);
            // Stored keys use a level derived from the column count at the tile's resolution
            int hilbertCurveZ = index.z;
            // A level not in the pyramid gives indexOf -1, and get(-1) throws
            // IndexOutOfBoundsException.
            int curIndex = this.mPyramid.getListLevelID().indexOf(index.z);
            double res = this.mPyramid.getListResolution().get(curIndex);
            // Example: an extent 360 wide, resolution 0.3515625 and 256-pixel tiles give 360 /
            // (0.3515625 * 256) = 4 columns, which kqLog2Floor turns into the key level.
            long colCount = (long) Math.abs((this.mPyramid.ToX - this.mPyramid.FromX) / (res * this.mPyramid.TileSizeX));
            hilbertCurveZ = Pyramid.kqLog2Floor((int)colCount);

            Long key = Pyramid.tileIndexToKeyV3(hilbertCurveZ, index.x, index.y);
            tilesList.add(key);
        }

        MongoCollection<Document> collection = m_database.getCollection(tableName);

        // All keys go to the server in one query, and only KEY and VALUE are projected.
        FindIterable<Document> iterable = collection.find(Filters.in("KEY", tilesList)).projection(Projections.fields(Projections.include("KEY", "VALUE")));

        Iterator<Document> iterator = iterable.iterator();
        while(iterator.hasNext()){
            Document doc = iterator.next();

            // The stored key must be a 64-bit integer for getLong.
            long key = doc.getLong("KEY");

            Binary bin = doc.get("VALUE", Binary.class);
            if(bin == null)
                continue;
            byte[] tileData = bin.getData();

            TileIndex index = new TileIndex();
            // The decoded z is the key level used in the query, not a pyramid level ID, so it is
            // remapped below.
            Pyramid.keyToZXYV3(key, index);
            // Map the key level back to the first pyramid level with a fine enough resolution
            double colCount = Math.pow(2.0, index.z);
            double resH = Math.abs((this.mPyramid.ToX - this.mPyramid.FromX) / (colCount * this.mPyramid.TileSizeX));
            for(int i=0; i<this.mPyramid.m_listLevelID.size(); i++)
            {
                int curIndex = this.mPyramid.m_listLevelID.get(i);
                double res = this.mPyramid.m_listResolution.get(i);
                if(res <= resH)
                {
                    index.z = curIndex;
                    break;
                }
            }

            // The map is keyed by the remapped index, so the caller sees pyramid level IDs again.
            ret.put(index, tileData);
        }
        return ret;
    }

    public Map<TileIndex, Boolean> writeTiles(Map<TileIndex, byte[]> tiles) {
        return null;
    }

    /**
     * The pyramid and tile size are assigned only late in a successful constructor, so this tells
     * whether lookup and blob decoding finished.
     */
    public boolean isValid() {
        return m_database != null && mPyramid != null && mTileSize != null;
    }

    /**
     * Shared by both constructors and readTiles, which opens the per-dataset tile collection
     * through it.
     */
    MongoDatabase m_database;
}
