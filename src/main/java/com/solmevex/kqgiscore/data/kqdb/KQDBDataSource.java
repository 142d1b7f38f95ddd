/*
 * Opens one SQLite database through JDBC and serves its tiled datasets. The single Connection is
 * opened in the constructor and handed to every dataset this source creates. Catalogs are rows of
 * KANQDB_SPATIAL_DATASETS, and tiled datasets are rows of KANQDB_TILEDDATASETS linked to a catalog
 * through PARENTDATASET. The open methods return null whenever construction throws or the dataset
 * is invalid. Query failures are logged, and whatever was gathered so far is returned.
 */
package com.solmevex.kqgiscore.data.kqdb;

import com.solmevex.kqgiscore.base.Logger;
import com.solmevex.kqgiscore.base.Pair;
import com.solmevex.kqgiscore.data.IDataSource;
import com.solmevex.kqgiscore.data.RasterTileDataset;
import com.solmevex.kqgiscore.data.VectorTileDataset;
import com.solmevex.kqgiscore.data.tile.TiledDatasetTileType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KQDBDataSource implements IDataSource {

    /**
     * A driver that fails to load is only logged. A failed connection is rethrown as
     * RuntimeException, and a null path throws NullPointerException at trim.
     */
    public KQDBDataSource(String dbFilePath) throws RuntimeException {
        try {
            Class.forName("org.sqlite.JDBC");
            Logger.logger.debug("加载SQLITE驱动成功!");
        } catch (Exception e) {
            Logger.logger.error("获取驱动失败:" + e.getMessage());
        }
        String connStr = "jdbc:sqlite:" + dbFilePath.trim();
        // Locks on the path String object, so opening is serialised only among callers passing
        // that same instance.
        synchronized (dbFilePath) {
            try {
                mConnection = DriverManager.getConnection(connStr);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public List<String> tiledCatalogs() {
        List<String> list = new ArrayList<>();
        String sql = "select NAME from KANQDB_SPATIAL_DATASETS";
        // Closing the statement through try-with-resources also closes its result set.
        try (Statement stmt = mConnection.createStatement()) {
            ResultSet resultSet = stmt.executeQuery(sql);
            while (resultSet.next()) {
                String name = resultSet.getString(1);
                list.add(name);
            }
        } catch (SQLException e) {
            Logger.logger.error(e.getMessage());
        }
        return list;
    }

    @Override
    public VectorTileDataset openVectorTileDataset(String datasetName) {
        VectorTileDataset dataset = null;
        try {
            // This constructor order, connection then name, selects the lookup by NAME. The ID
            // variant below reverses the arguments.
            dataset = new KQDBVectorTileDataset(mConnection, datasetName);
            // A name that matches no row leaves the pyramid unset, so the dataset is invalid and
            // null is returned.
            if (!dataset.isValid()) {
                dataset = null;
            }
        } catch (RuntimeException e) {
            Logger.logger.debug(e.getMessage());
            dataset = null;
        }
        return dataset;
    }

    @Override
    public RasterTileDataset openRasterTileDataset(String datasetName) {
        RasterTileDataset dataset = null;
        try {
            dataset = new KQDBRasterTileDataset(mConnection, datasetName);
            if (!dataset.isValid()) {
                dataset = null;
            }
        } catch (RuntimeException e) {
            Logger.logger.debug(e.getMessage());
            dataset = null;
        }
        return dataset;
    }

    @Override
    public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets() {
        return tiledDatasets("");
    }

    @Override
    public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets(String tiledCatalogName) {
        Map<Pair<String, String>, TiledDatasetTileType> ret = new HashMap<>();
        if (null != tiledCatalogName) {
            // Names are matched in upper case: "roads" is looked up as "ROADS".
            tiledCatalogName = tiledCatalogName.toUpperCase();
        }
        String catalogID = "";
        try {
            // A null or empty name skips the catalog lookup, and the query below then lists every
            // tiled dataset.
            if (null != tiledCatalogName && !tiledCatalogName.isEmpty()) {
                String sql = "select DATASET_ID from KANQDB_SPATIAL_DATASETS where NAME=?";
                PreparedStatement stmt = mConnection.prepareStatement(sql);
                stmt.setString(1, tiledCatalogName);
                ResultSet resultSet = stmt.executeQuery();
                // Only the first matching catalog is used.
                while (resultSet.next()) {
                    catalogID = resultSet.getString(1);
                    break;
                }
                resultSet.close();
                stmt.close();
                // A name that matches no catalog lists no dataset.
                if (catalogID.isEmpty()) {
                    return ret;
                }
            }
            String sql = "select DATASET_ID,NAME,DATASETSPETYPE from KANQDB_TILEDDATASETS";
            // The PARENTDATASET filter and its bound parameter are added together, and only when a
            // catalog ID was found.
            if (!catalogID.isEmpty()) {
                sql = sql + " where PARENTDATASET=?";
            }
            PreparedStatement stmt = mConnection.prepareStatement(sql);
            if (!catalogID.isEmpty()) {
                stmt.setString(1, catalogID);
            }
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                String DATASET_ID = resultSet.getString(1);
                String name = resultSet.getString(2);
                int dt = resultSet.getInt(3);
                // Each key is the pair (DATASET_ID, NAME), and its value is DATASETSPETYPE
                // converted through TiledDatasetTileType.fromInt.
                Pair<String, String> pair = new Pair<>(DATASET_ID, name);
                ret.put(pair, TiledDatasetTileType.fromInt(dt));
            }
            resultSet.close();
            stmt.close();
        } catch (SQLException e) {
            Logger.logger.error(e.getMessage());
        }
        return ret;
    }

    @Override
    public VectorTileDataset openVectorTileDatasetByID(String datasetID) {
        VectorTileDataset dataset = null;
        try {
            // Same as opening by name, but the dataset is found by DATASET_ID.
            dataset = new KQDBVectorTileDataset(datasetID, mConnection);
            if (!dataset.isValid()) {
                dataset = null;
            }
        } catch (RuntimeException e) {
            Logger.logger.debug(e.getMessage());
            dataset = null;
        }
        return dataset;
    }

    @Override
    public RasterTileDataset openRasterTileDatasetByID(String datasetID) {
        RasterTileDataset dataset = null;
        try {
            dataset = new KQDBRasterTileDataset(datasetID, mConnection);
            if (!dataset.isValid()) {
                dataset = null;
            }
        } catch (RuntimeException e) {
            Logger.logger.debug(e.getMessage());
            dataset = null;
        }
        return dataset;
    }


    @Override
    public byte[] getContent(String collectionName, String fileName) {
        byte[] content = null;
        // The collection name is embedded as a quoted identifier because table names cannot be
        // bound, while the file path is bound as a parameter. The first matching row's bytes are
        // returned. No row or an SQL error gives null.
        String sql = String.format("select KANQDB_CONTENT from %s where KANQDB_PATH=?", quoteIdentifier(collectionName));
        try (PreparedStatement stmt = mConnection.prepareStatement(sql)) {
            stmt.setString(1, fileName);
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                content = resultSet.getBytes(1);
                break;
            }
        } catch (SQLException e) {
            Logger.logger.error(e.getMessage());
        }
        return content;
    }

    private static String quoteIdentifier(String name) {
        // Wraps the name in double quotes and doubles any embedded quote, so my"t becomes "my""t".
        // A null name becomes "null".
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }


    /**
     * The one connection shared with every dataset opened by this source.
     */
    Connection mConnection;
}
