/*
 * Opens one JDBC connection from a URL, user name and password, and uses it to list tiled catalogs
 * and tiled datasets from the KANQDB metadata tables and to open raster and vector tile datasets.
 * The connection is made once in the constructor and passed to every dataset this source opens, so
 * those datasets share it. Catalog names resolve to IDs through KANQDB_SPATIAL_DATASETS, and
 * dataset listings come from KANQDB_TILEDDATASETS, filtered by parent catalog ID when one is
 * given. The open methods build a dataset object, check isValid, and turn an invalid result or any
 * runtime failure into null.
 */
package com.solmevex.kqgiscore.data.DaMeng;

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

public class KQDMDataSource implements IDataSource {
    /**
     * Single connection handed to every dataset opened here; set once in the constructor and never
     * reassigned or closed in this class.
     */
    Connection mConnection;
    String m_url;

    String m_userName;

    String m_password;

    public KQDMDataSource(String url, String userName, String passwd) throws RuntimeException{
        m_url = url;
        m_userName = userName;
        m_password = passwd;
        try {  // 加载DaMeng驱动程序
            // A failed driver load is only logged; the getConnection call below then decides
            // whether construction succeeds.
            Class.forName(
                    "dm.jdbc.driver.DmDriver");
            Logger.logger.debug("加载daMeng驱动成功!");
        } catch (Exception e) {
            Logger.logger.error("获取驱动失败:"+e.getMessage());
        }
        try {
            // Any SQLException here is rethrown unchecked, so no source object is left without the
            // connection returned here.
            mConnection = DriverManager.getConnection(m_url,
                    m_userName,m_password);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }
    @Override
    public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets(String tiledCatalogName) {
        Map<Pair<String,String>, TiledDatasetTileType> ret = new HashMap<>();
        if (tiledCatalogName != null) {
            // Catalog names are matched in upper case, so "dem" and "DEM" look up the same row.
            tiledCatalogName = tiledCatalogName.toUpperCase();
        }
        // Stays empty when the name is null or empty; then every tiled dataset is listed instead of
        // one catalog's children.
        String catalogID = "";
        try {
            //1.判定数据集目录是否存在
            if (tiledCatalogName != null && !tiledCatalogName.isEmpty()) {
                String sql = "select DATASET_ID from KANQDB_SPATIAL_DATASETS where NAME=?";
                PreparedStatement stmt = mConnection.prepareStatement(sql);
                stmt.setString(1, tiledCatalogName);
                ResultSet resultSet = stmt.executeQuery();
                // Only the first matching row is used when several catalogs share the name.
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

            //2.从数据库中读取数据集信息
            String sql = "select DATASET_ID,NAME,DATASETSPETYPE from KANQDB_TILEDDATASETS";
            // The placeholder is added only when a catalog ID was found, and the bind below uses
            // the same test, so the SQL text and its parameter count stay in step.
            if (!catalogID.isEmpty()) {
                sql=sql+ " where PARENTDATASET=?";
            }
            PreparedStatement stmt = mConnection.prepareStatement(sql);
            if (!catalogID.isEmpty()) {
                stmt.setString(1, catalogID);
            }
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()){
                String datasetId = resultSet.getString(1);
                String name = resultSet.getString(2);
                int datasetType = resultSet.getInt(3);
                Pair<String,String> pair = new Pair<>(datasetId,name);
                // Each pair of dataset ID and name maps to the tile type decoded from the stored
                // integer.
                ret.put(pair, TiledDatasetTileType.fromInt(datasetType));
            }
            resultSet.close();
            stmt.close();

            return ret;
        } catch (SQLException e) {
            Logger.logger.error(e.getMessage());
            return ret;
        }
    }
    @Override
    public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets() {
        // An empty name skips the catalog lookup, so every tiled dataset is listed.
        return tiledDatasets("");
    }
    @Override
    public List<String> tiledCatalogs() {

        List<String> list = new ArrayList<>();
        String sql = "select NAME from KANQDB_SPATIAL_DATASETS";
        try (Statement stmt = mConnection.createStatement()) {
            ResultSet resultSet = stmt.executeQuery(sql);
            while (resultSet.next()){
                String name = resultSet.getString(1);
                list.add(name);
            }
            return list;
        } catch (SQLException e) {
            // Errors are logged and yield the names gathered so far.
            Logger.logger.error(e.getMessage());
            return list;
        }
    }
    @Override
    public VectorTileDataset openVectorTileDataset(String datasetName) {
        return null;
    }

    @Override
    public RasterTileDataset openRasterTileDataset(String datasetName) {
        try {
            // This constructor takes the connection first and looks the dataset up by name; the
            // ID-based one takes the ID first.
            RasterTileDataset dataset = new KQDMRasterTileDataset(mConnection,datasetName);
            // A name with no matching row leaves the pyramid unset, so isValid is false and null
            // is returned.
            if(dataset.isValid()) {
                return dataset;
            }
        }catch (RuntimeException e){
            Logger.logger.debug(e.getMessage());
        }
        return null;
    }

    @Override
    public VectorTileDataset openVectorTileDatasetByID(String datasetID) {

        VectorTileDataset dataset = null;
        try {
            // Null is returned both for an ID with no matching row and for any runtime failure
            // while loading.
            dataset = new KQDMVectorTileDataset(datasetID,mConnection);
            if(dataset.isValid()) {
                return dataset;
            }else{
                return null;
            }
        }catch (RuntimeException e){
            Logger.logger.debug(e.getMessage());
            return null;
        }
    }

    @Override
    public RasterTileDataset openRasterTileDatasetByID(String datasetID) {

        RasterTileDataset dataset = null;
        try {
            // Same contract as the vector case: an unknown ID or a loading failure gives null.
            dataset = new KQDMRasterTileDataset(datasetID,mConnection);
            if(dataset.isValid()) {
                return dataset;
            }else{
                return null;
            }
        }catch (RuntimeException e){
            Logger.logger.debug(e.getMessage());
            return null;
        }
    }

    @Override
    public byte[] getContent(String collectionName, String fileName) {
        return new byte[0];
    }
}
