/*
 * Opens one JDBC connection to a PostgreSQL database when it is constructed, and uses it to serve
 * tiled-dataset metadata and dataset objects. The connection in mConnection is handed to every
 * raster or vector dataset this source opens, so those datasets run their queries on the same
 * connection. tiledDatasets first resolves a catalog name to its DATASET_ID in
 * KANQDB_SPATIAL_DATASETS, then lists rows of KANQDB_TILEDDATASETS, filtered by PARENTDATASET when
 * a catalog was found. The open methods construct a dataset and return it only when its isValid
 * check passes; otherwise they return null.
 */
package com.solmevex.kqgiscore.data.Postgresql;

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

public class KQPgDataSource implements IDataSource {
    /**
     * Set once in the constructor and never reopened here; it is shared with every dataset object
     * the open methods create.
     */
    Connection mConnection;
    String m_url;
    String m_userName;
    String m_password;

    /**
     * A failed driver load is only logged, and construction goes on to getConnection. A failure
     * there is rethrown as a RuntimeException wrapping the SQLException, so a constructed instance
     * holds the connection that getConnection returned.
     */
    public KQPgDataSource(String url, String userName, String passwd) throws RuntimeException {
        m_url = url;
        m_userName = userName;
        m_password = passwd;
        try {
            Class.forName("org.postgresql.Driver");
            Logger.logger.debug("加载postgresql驱动成功!");
        } catch (Exception e) {
            Logger.logger.error("获取驱动失败:" + e.getMessage());
        }
        try {
            mConnection = DriverManager.getConnection(m_url, m_userName, m_password);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets(String tiledCatalogName) {
        Map<Pair<String, String>, TiledDatasetTileType> ret = new HashMap<>();
        if (tiledCatalogName != null) {
            tiledCatalogName = tiledCatalogName.toUpperCase();
        }
        String catalogID = "";
        try {


            String sql;
            if (tiledCatalogName != null && !tiledCatalogName.isEmpty()) {
                sql = "select DATASET_ID from KANQDB_SPATIAL_DATASETS where NAME=?";
                PreparedStatement stmt = mConnection.prepareStatement(sql);
                stmt.setString(1, tiledCatalogName);
                ResultSet resultSet = stmt.executeQuery();
                // If several catalogs share the name, only the first returned row's ID is used.
                if (resultSet.next()) {
                    catalogID = resultSet.getString(1);
                }
                resultSet.close();
                stmt.close();
                // A name that matches no catalog lists no dataset.
                if (catalogID.isEmpty()) {
                    return ret;
                }
            }
            sql = "select DATASET_ID,NAME,DATASETSPETYPE from KANQDB_TILEDDATASETS";
            // The placeholder is appended and bound under the same condition, so the statement's
            // parameter count matches the values set.
            if (!catalogID.isEmpty()) {
                sql += " where PARENTDATASET=?";
            }
            System.out.print("catalogID :" + catalogID + "\n");
            PreparedStatement stmt = mConnection.prepareStatement(sql);
            if (!catalogID.isEmpty()) {
                stmt.setString(1, catalogID);
            }
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                String DATASET_ID = resultSet.getString(1);
                String name = resultSet.getString(2);
                int dt = resultSet.getInt(3);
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
    public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets() {
        // The empty string takes the same path as null: no catalog lookup, and all tiled datasets
        // are listed.
        return tiledDatasets("");
    }

    @Override
    public List<String> tiledCatalogs() {
        // Collects every NAME in KANQDB_SPATIAL_DATASETS in result order. On SQLException it logs
        // the error and returns the names read before the failure.
        List<String> list = new ArrayList<String>();
        String sql = "select NAME from KANQDB_SPATIAL_DATASETS";
        try (Statement stmt = mConnection.createStatement()) {
            ResultSet resultSet = stmt.executeQuery(sql);
            while (resultSet.next()) {
                String name = resultSet.getString(1);
                list.add(name);
            }

            return list;

        } catch (SQLException e) {
            Logger.logger.error(e.getMessage());
        }
        return list;
    }

    @Override
    public VectorTileDataset openVectorTileDataset(String datasetName) {
        return null;
    }

    @Override
    public RasterTileDataset openRasterTileDataset(String datasetName) {
        try {
            // The argument order picks the constructor: with the connection first, datasetName is
            // matched against the NAME column. A RuntimeException from the constructor is logged
            // at debug level and, like a dataset that fails isValid, yields null.
            RasterTileDataset dataset = new KQPgRasterTileDataset(mConnection, datasetName);
            if (dataset.isValid()) {
                return dataset;
            }
        } catch (RuntimeException e) {
            Logger.logger.debug(e.getMessage());
        }
        return null;
    }

    @Override
    public VectorTileDataset openVectorTileDatasetByID(String datasetID) {
        VectorTileDataset dataset = null;

        try {
            // With the ID first and the connection second, the DATASET_ID lookup is used. When no
            // row matches, the constructor sets no pyramid or tile size, and isValid then fails.
            dataset = new KQPgVectorTileDataset(datasetID, mConnection);
            if (dataset.isValid()) {
                return dataset;
            }else
                return null;
            
        } catch (RuntimeException e) {
            Logger.logger.debug(e.getMessage());            
        }
        return null;
    }

    @Override
    public RasterTileDataset openRasterTileDatasetByID(String datasetID) {
        RasterTileDataset dataset = null;

        try {
            // This is the raster counterpart of the ID lookup above, with the same null result on
            // no match or on a wrapped SQLException.
            dataset = new KQPgRasterTileDataset(datasetID, mConnection);
            if (dataset.isValid()) {
                return dataset;
            }else
                return null;
        } catch (RuntimeException e) {
            Logger.logger.debug(e.getMessage());
        }

        return null;
    }

    @Override
    public byte[] getContent(String collectionName, String fileName) {
        return new byte[0];
    }


}
