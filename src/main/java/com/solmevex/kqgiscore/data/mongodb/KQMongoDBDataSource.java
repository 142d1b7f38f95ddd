/*
 * Connects to a MongoDB database named in a connection URI and answers catalog, dataset and
 * file-content queries from its collections. The constructor builds the client straight from the
 * URI, or, when the URI carries a password, from a SCRAM-SHA-1 credential and the first host; it
 * then sets m_isLinked from a ping. tiledCatalogs, tiledDatasets and getContent return empty or
 * null results unless m_isLinked is true. The open methods pass the database handle to the Mongo
 * dataset classes and return null when construction throws or the dataset is invalid. getContent
 * finds its document by a 64-bit FNV-1a hash of the file name.
 */
package com.solmevex.kqgiscore.data.mongodb;

import com.solmevex.kqgiscore.base.Logger;
import com.solmevex.kqgiscore.base.Pair;
import com.solmevex.kqgiscore.data.IDataSource;
import com.solmevex.kqgiscore.data.RasterTileDataset;
import com.solmevex.kqgiscore.data.VectorTileDataset;
import com.solmevex.kqgiscore.data.tile.TiledDatasetTileType;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.Binary;

/**
 * Data source backed by a MongoDB database.
 */
public class KQMongoDBDataSource implements IDataSource {

    MongoClientURI m_uri ;
    MongoClient m_mongoClient;
    String m_databaseName;
    MongoDatabase m_database;
    /**
     * Set only by the constructor; it gates tiledCatalogs, tiledDatasets and getContent.
     */
    boolean  m_isLinked = false;
    /**
     * Returns true only when a ping command returns normally. It returns false when there is no
     * client or when the command throws a RuntimeException.
     */
    boolean isLinked()
    {
        if (m_mongoClient == null) return false;
        MongoDatabase database = m_mongoClient.getDatabase("m_databaseName");
        if (database == null) return false;
        try
        {
            database.runCommand(new Document("ping","1"));
            return true;
        }
        catch(RuntimeException e)
        {
            return false;
        }

    }
    /**
     * Drops the database handle and closes the client; finalize calls it.
     */
    void clear()
    {
        m_database = null;
        m_mongoClient.close();
    }
    @Override
    protected void finalize() {
        clear();
    }

    public KQMongoDBDataSource(String url)
    {
        // These are the 64-bit FNV-1a offset basis, the FNV prime, and 2^64 - 1, which masks each
        // product back to 64 bits. BigInteger holds them because the basis and the mask exceed
        // Long.MAX_VALUE.
        String sFNVOffsetBasis = "14695981039346656037";
        mFNVOffsetBasis = new BigInteger(sFNVOffsetBasis);

        String sFNVPrime = "1099511628211";
        mFNVPrime = new BigInteger(sFNVPrime);

        String sMaxValue = "18446744073709551615";
        mMaxValue = new BigInteger(sMaxValue);
        {
            m_uri = new MongoClientURI(url);
            String userName  = m_uri.getUsername();
            char[] password = m_uri.getPassword();
            String sURL = m_uri.getURI();
            m_databaseName = m_uri.getDatabase();
            List<String> hosts = m_uri.getHosts();
            // Without a password, the client is built directly from the URI.
            if(password == null || password.length == 0) {
                m_uri = new MongoClientURI(url);
                MongoClientSettings settings = MongoClientSettings.builder()
                        .applyConnectionString(new ConnectionString(url))
                        .build();
                m_mongoClient = new MongoClient(m_uri);
                m_databaseName = m_uri.getDatabase();
                m_database = m_mongoClient.getDatabase(m_databaseName);
                m_isLinked = isLinked();
            }else
            {
                // 需要设置验证用户名，密码
                List<MongoCredential> credentials = new ArrayList<>();
                // The credential source is the URI's authSource, else its database, else admin.
                MongoCredential  mongoCredential = MongoCredential.createScramSha1Credential(userName,m_uri.getCredentials().getSource(), password);
                credentials.add(mongoCredential);
                // Only the first host is used, and it must be written host:port. So
                // localhost:27017 connects, while a bare localhost or an empty host list returns
                // here with m_isLinked false and no client.
                List<ServerAddress> adds = new ArrayList<>();
                if (hosts.size() == 0)
                {
                    m_isLinked = false;
                    return;
                }
                String host = hosts.get(0);
                String[] serverip = host.split(":");
                if (serverip.length != 2)
                {
                    m_isLinked = false;
                    return;
                }
                // A non-numeric port makes Integer.valueOf throw NumberFormatException out of the
                // constructor.
                adds.add(new ServerAddress(serverip[0], Integer.valueOf(serverip[1]) ));
                m_mongoClient = new MongoClient(adds, credentials);
                m_database = m_mongoClient.getDatabase(m_databaseName);

                m_isLinked = isLinked();
            }
        }

    }

    @Override
    public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets() {
        // An empty catalog name means no PARENTDATASET filter, so every tiled dataset is listed.
        return tiledDatasets("");
    }

    @Override
    public List<String>  tiledCatalogs()
    {
        List<String> list = new ArrayList<>();
        // Empty while not linked, as tiledDatasets is.
        if (m_isLinked == false) return list;
        MongoCollection<Document> collectionCatalog = m_database.getCollection("KANQDB_SPATIAL_DATASETS");
        // Only NAME is projected; a document without NAME adds null to the list.
        FindIterable<Document> results  = collectionCatalog.find().projection(Projections.fields(Projections.include("NAME")));
        for (Iterator<Document> iterator = results.iterator(); iterator.hasNext();)
        {
            Document doc = iterator.next();
            String name = doc.getString("NAME");
            list.add(name);
        }
        return list;
    }

    /**
     * Returns null, after logging at debug level, when the dataset constructor throws a
     * RuntimeException or the dataset reports itself invalid. The database handle is passed
     * whether linked or not.
     */
    @Override
    public VectorTileDataset openVectorTileDataset(String datasetName) {
        try {
            VectorTileDataset dataset = new KQMongoDBVectorTileDataset(m_database, datasetName);
            if (dataset.isValid()) return  dataset;
        }catch (RuntimeException e)
        {
            Logger.logger.debug(e.getMessage());
        }
        return null;
    }

    /**
     * Follows the same null-on-failure rule as openVectorTileDataset, but for raster datasets.
     */
    @Override
    public RasterTileDataset openRasterTileDataset(String datasetName) {
        try {
            RasterTileDataset dataset = new KQMongoDBRasterTileDataset(m_database, datasetName);
            if (dataset.isValid()) return  dataset;
        }catch (RuntimeException e)
        {
            Logger.logger.debug(e.getMessage());
        }
        return null;
    }

    @Override
    public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets(String tiledCatalogName) {
        Map<Pair<String, String>, TiledDatasetTileType> ret = new HashMap<Pair<String, String>, TiledDatasetTileType>();
        // Returns an empty map while not linked.
        if (m_isLinked == false) return ret;
        String catalogID = "";
        // A null or empty catalog name skips the catalog lookup and leaves catalogID empty, which
        // later selects every document.
        if (tiledCatalogName != null && !tiledCatalogName.isEmpty())
        {
            // 先找到目录的ID
            MongoCollection<Document> collectionCatalog = m_database.getCollection("KANQDB_SPATIAL_DATASETS");
            FindIterable<Document> results  = collectionCatalog.find(Filters.eq("NAME", tiledCatalogName))
                    .projection(Projections.fields(Projections.include("DATASET_ID")));
            // A name that matches no catalog lists no dataset.
            Document catalog = results.first();
            if (catalog == null) {
                return ret;
            }
            catalogID = catalog.getString("DATASET_ID");
        }
        String collectionName = "KANQDB_TILEDDATASETS";
        MongoCollection<Document> collection = m_database.getCollection(collectionName);
        assert   collection != null;
        if (collection == null)
        {
            return ret;
        }

        Document query = null;
        if (catalogID.isEmpty() == false)
        {
            query = new Document("PARENTDATASET",catalogID);
        }
        else
            query = new Document();
        FindIterable<Document> results  = collection.find(query)
                .projection(Projections.fields(Projections.include("DATASET_ID", "NAME", "PARENTDATASET", "DATASETSPETYPE")));
        for (Iterator<Document> iterator = results.iterator(); iterator.hasNext();)
        {
            Document doc = iterator.next();
            String name = doc.getString("NAME");
            String DATASET_ID = doc.getString("DATASET_ID");
            // DATASETSPETYPE must be stored as an integer, because Document.getInteger casts the
            // value and throws ClassCastException for other types.
            TiledDatasetTileType dt = TiledDatasetTileType.fromInt(doc.getInteger("DATASETSPETYPE"));
            // The key is (DATASET_ID, NAME); a later document with the same pair replaces the
            // earlier entry's tile type.
            Pair<String,String> pair = new Pair<String,String>(DATASET_ID,name);
            ret.put(pair,dt);
        }
        return ret;

    }
    @Override
    public VectorTileDataset openVectorTileDatasetByID(String datasetID) {
        VectorTileDataset dataset = null;
        try {
            // The ID overloads take the ID first and the database second, the reverse of the name
            // overloads.
            dataset = new KQMongoDBVectorTileDataset(datasetID,m_database);
            if (dataset.isValid()) return  dataset;
        }catch (RuntimeException e)
        {
            Logger.logger.debug(e.getMessage());
        }
        return null;
    }

    @Override
    public RasterTileDataset openRasterTileDatasetByID(String datasetID)
    {
        RasterTileDataset dataset = null;
        try {
            dataset = new KQMongoDBRasterTileDataset(datasetID,m_database);
            if (dataset.isValid()) return  dataset;
        }catch (RuntimeException e)
        {
            Logger.logger.debug(e.getMessage());
        }
        return null;
    }
    BigInteger mFNVOffsetBasis ;
    BigInteger mFNVPrime ;
    BigInteger mMaxValue ;
    @Override
    public byte[] getContent(String collectionName, String fileName)
    {
        byte[] content = null;
        // Returns null while not linked, and also when no document has the hashed KEY.
        if (m_isLinked == false) return content;
        MongoCollection<Document> collection = m_database.getCollection(collectionName);
        // 64-bit FNV-1a hash of the file name is the lookup key
        BigInteger hashVal= mFNVOffsetBasis;

        char[] charArray = fileName.toCharArray();
        int charSize =   charArray.length;
        // Each UTF-16 char value is XORed in whole, not byte by byte, so é adds 233 in one step.
        // The mask after each multiply keeps hashVal below 2^64.
        for (int i = 0; i < charArray.length; i++) {
            int numericValue = charArray[i];
            String sNumericValue = String.valueOf(numericValue);
            BigInteger bigIntegerValue = new BigInteger(sNumericValue);
            hashVal = hashVal.xor(bigIntegerValue);
            hashVal = hashVal.multiply(mFNVPrime);
            hashVal = hashVal.and(mMaxValue);
        }
        // longValue keeps the low 64 bits as a signed long, so hashes at or above 2^63 become
        // negative. For instance, the basis 14695981039346656037 becomes -3750763034362895579. KEY
        // must be stored as that signed value to match.
        long longValue = hashVal.longValue();
        FindIterable<Document> results = collection.find(Filters.eq("KEY", longValue))
                .limit(1);
        // limit(1) reads at most one document, and that document gives null content if it has no
        // KANQDB_CONTENT binary.
        for (Iterator<Document> iterator = results.iterator(); iterator.hasNext();)
        {
            Document doc = iterator.next();
            Binary bin = doc.get("KANQDB_CONTENT", Binary.class);
            if (bin == null) continue;
            content = bin.getData();
        }
        return content;
    }



}
