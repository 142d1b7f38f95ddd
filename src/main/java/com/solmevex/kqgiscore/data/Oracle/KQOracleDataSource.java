/*
 * Opens one JDBC connection to an Oracle database when constructed, and uses it to serve
 * tiled-dataset catalogs and datasets from the KANQDB_* tables. Catalog names come from
 * KANQDB_SPATIAL_DATASETS. tiledDatasets resolves a catalog name to its DATASET_ID, then lists the
 * KANQDB_TILEDDATASETS rows whose PARENTDATASET matches it. The open methods pass the same
 * Connection to KQOracleRasterTileDataset or KQOracleVectorTileDataset, which each read their own
 * metadata row, and return the dataset only when isValid accepts it. SQL failures after
 * construction are logged and turned into empty, partial or null results instead of being thrown.
 */
package com.solmevex.kqgiscore.data.Oracle;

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

public class KQOracleDataSource implements IDataSource {
    /**
     * Single connection shared with every dataset this source opens; nothing in this class
     * replaces or closes it.
     */
    Connection mConnection;
    String m_url;
    String m_userName;
    String m_password;

    /**
     * Loads the driver class by name, then connects with the given credentials. A missing driver
     * class is only logged, not thrown. Any SQLException from getConnection is rethrown wrapped in
     * RuntimeException, so construction either ends with a connection or throws.
     */
    public KQOracleDataSource(String url, String userName, String passwd) throws RuntimeException {
        m_url = url;
        m_userName = userName;
        m_password = passwd;

        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
            Logger.logger.debug("加载oracle驱动成功!");

        } catch (Exception e) {
            Logger.logger.error("获取驱动失败:" + e.getMessage());
        }

        try {
            mConnection = DriverManager.getConnection(m_url, m_userName, m_password);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }


    }

    /**
     * Maps (DATASET_ID, NAME) pairs of tiled datasets to their tile type. A non-empty catalog name
     * is upper-cased and resolved to a catalog DATASET_ID first, and then only tiled datasets
     * whose PARENTDATASET equals that ID are listed. A null or empty name lists every tiled
     * dataset. Example: "roads" becomes "ROADS"; if that row's ID is 7, the second query ends in
     * where PARENTDATASET='7'.
     */
    @Override
    public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets(String tiledCatalogName) {
        Map<Pair<String, String>, TiledDatasetTileType> ret = new HashMap<>();
        if (tiledCatalogName != null) {
            tiledCatalogName = tiledCatalogName.toUpperCase();
        }
        // Stays empty unless the lookup finds a row; the second query uses this emptiness to
        // decide whether to add the PARENTDATASET filter.
        String catalogID = "";

        try {
            if (tiledCatalogName != null && !tiledCatalogName.isEmpty()) {
                String sql = "select DATASET_ID from KANQDB_SPATIAL_DATASETS where NAME=?";
                PreparedStatement stmt = mConnection.prepareStatement(sql);
                stmt.setString(1, tiledCatalogName);
                ResultSet resultSet = stmt.executeQuery();
                // Only the first matching catalog row is used when several rows share the name.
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
            if (!catalogID.isEmpty()) {
                sql += String.format(" where PARENTDATASET='%s'", catalogID);
            }

            Statement stmt = mConnection.createStatement();
            ResultSet resultSet = stmt.executeQuery(sql);
            while (resultSet.next()) {
                String DATASET_ID = resultSet.getString(1);
                String name = resultSet.getString(2);
                // DATASETSPETYPE is read as an int and converted by TiledDatasetTileType.fromInt;
                // a NULL column reads as 0.
                int dt = resultSet.getInt(3);
                Pair<String, String> pair = new Pair<>(DATASET_ID, name);
                ret.put(pair, TiledDatasetTileType.fromInt(dt));
            }

            resultSet.close();
            stmt.close();
        } catch (SQLException e) {
            Logger.logger.error(e.getMessage());
            return ret;
        }

        return ret;
    }

    /**
     * Lists every tiled dataset, because the empty name skips both the catalog lookup and the
     * PARENTDATASET filter.
     */
    @Override
    public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets() {
        return tiledDatasets("");
    }

    /**
     * Returns the NAME of every KANQDB_SPATIAL_DATASETS row in the order the database delivers
     * them. On error it returns the names collected up to the failure.
     */
    @Override
    public List<String> tiledCatalogs() {
        List<String> list = new ArrayList<>();
        String sql = "select NAME from KANQDB_SPATIAL_DATASETS";

        try (Statement stmt = mConnection.createStatement()) {
            ResultSet resultSet = stmt.executeQuery(sql);
            while (resultSet.next()) {
                String name = resultSet.getString(1);
                list.add(name);
            }

            resultSet.close();
            stmt.close();
        } catch (SQLException e) {
            Logger.logger.error(e.getMessage());
            return list;
        }

        return list;
    }

    @Override
    public VectorTileDataset openVectorTileDataset(String datasetName) {
        return null;
    }

    /**
     * Opens a raster dataset by NAME. Returns null when no row matched (isValid is false), or when
     * the constructor threw, for example on an SQL error or a PYRAMID blob too short to decode;
     * that exception is logged.
     */
    @Override
    public RasterTileDataset openRasterTileDataset(String datasetName) {
        try {
            RasterTileDataset dataset = new KQOracleRasterTileDataset(mConnection, datasetName);
            if (dataset.isValid()) {
                return dataset;
            }
        } catch (RuntimeException e) {
            Logger.logger.error(e.getMessage());
        }
        return null;
    }

    /**
     * Same pattern, keyed by DATASET_ID, for vector datasets. An ID with no row leaves the pyramid
     * unset and yields null.
     */
    @Override
    public VectorTileDataset openVectorTileDatasetByID(String datasetID) {
        VectorTileDataset dataset = null;
        try {
            dataset = new KQOracleVectorTileDataset(datasetID, mConnection);
            if (dataset.isValid()) {
                return dataset;
            }
        } catch (RuntimeException e) {
            Logger.logger.error(e.getMessage());
            return null;
        }

        return null;
    }

    /**
     * Raster counterpart of openVectorTileDatasetByID, returning null for an unknown ID or a
     * constructor failure in the same way.
     */
    @Override
    public RasterTileDataset openRasterTileDatasetByID(String datasetID) {
        RasterTileDataset dataset = null;
        try {
            dataset = new KQOracleRasterTileDataset(datasetID, mConnection);
            if (dataset.isValid()) {
                return dataset;
            }
        } catch (RuntimeException e) {
            Logger.logger.error(e.getMessage());
            return null;
        }

        return null;
    }

    @Override
    public byte[] getContent(String collectionName, String fileName) {
        return new byte[0];
    }
}
