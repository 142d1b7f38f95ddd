/*
 * Opens one JDBC connection to a MariaDB/MySQL database in the constructor, then serves catalog
 * listings and tile datasets from it. The catalog queries read the spatial-datasets and
 * tiled-datasets tables directly. The open methods pass the shared connection to the raster or
 * vector dataset classes, which load their own metadata. Every dataset opened here uses this same
 * Connection object. Query failures are logged and become empty or partial results, or null
 * datasets, instead of being thrown.
 */
package com.solmevex.kqgiscore.data.Mysql;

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

public class KQMysqlDataSource implements IDataSource
{
    /**
     * Opened once in the constructor and passed by reference to every dataset this source opens.
     */
    Connection mConnection;
    String m_url;
    String m_userName;
    String m_password;

    public KQMysqlDataSource(String url, String userName, String passwd) throws RuntimeException
    {
        try
        {
            // Loads the MariaDB JDBC driver by class name; if that fails the error is only logged
            // and the connection attempt below still runs.
            Class.forName("org.mariadb.jdbc.Driver");
            Logger.logger.debug("加载mysql驱动成功!");
        }catch(Exception e)
        {
            Logger.logger.error( "获取驱动失败:" + e.getMessage() );
        }
        this.m_url = url;
        this.m_userName = userName;
        this.m_password  = passwd;

        //数据库的链接
        try
        {
            // A connection failure is rethrown unchecked, so construction fails instead of leaving
            // mConnection null.
            mConnection = DriverManager.getConnection( m_url , m_userName , m_password);
        }catch (SQLException e){
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets(String tiledCatalogName)
    {
        Map<Pair<String, String>, TiledDatasetTileType> ret = new HashMap<>();
        // The name is upper-cased before the lookup, so a catalog given as "roads" is matched
        // against NAME as "ROADS".
        if( tiledCatalogName!=null )
            tiledCatalogName = tiledCatalogName.toUpperCase();
        String catalogID = "";
        try{
            // A null or empty catalog name leaves catalogID empty and lists every tiled dataset
            // unfiltered; one not found lists none.
            if( tiledCatalogName!=null && !tiledCatalogName.isEmpty() )
            {
                String sql = "select DATASET_ID from KANQDB_SPATIAL_DATASETS where NAME=?";
                PreparedStatement stmt = mConnection.prepareStatement( sql );
                stmt.setString(1, tiledCatalogName);
                ResultSet resultSet = stmt.executeQuery();
                //结果集只有一个记录，进行断言就行
                if( resultSet.next() )
                {
                    catalogID = resultSet.getString(1);
                }
                resultSet.close();
                stmt.close();
                if( catalogID.isEmpty() )
                    return ret;
            }


            // Second step: list tiled datasets, limited to children of the catalog found above
            // when there is one.
            String sql = "select DATASET_ID,NAME,DATASETSPETYPE from KANQDB_TILEDDATASETS";
            if( !catalogID.isEmpty() )
            {
                sql += String.format(" where PARENTDATASET='%s'",catalogID);
            }
            Statement stmt = mConnection.createStatement();
            ResultSet resultSet = stmt.executeQuery( sql );
            while( resultSet.next() )
            {
                String DATASET_ID = resultSet.getString(1);
                String name = resultSet.getString(2);
                int dt = resultSet.getInt(3);
                // Each entry is keyed by the (DATASET_ID, NAME) pair; the integer DATASETSPETYPE
                // column is mapped to a tile type by TiledDatasetTileType.fromInt.
                Pair<String, String> pair= new Pair<>(DATASET_ID,name);
                ret.put(pair, TiledDatasetTileType.fromInt(dt));
            }
            resultSet.close();
            stmt.close();
            return ret;
        }catch (SQLException e){
            Logger.logger.error(e.getMessage());
            return ret;
        }
    }

    @Override
    public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets()
    {
        // An empty name takes the unfiltered branch of the overload and lists every tiled dataset.
        return tiledDatasets("");
    }

    @Override
    public List<String> tiledCatalogs()
    {
        List<String> list = new ArrayList<>();
        String sql = "select NAME from KANQDB_SPATIAL_DATASETS";
        // Try-with-resources closes the statement, and under JDBC that also closes its result set.
        try (Statement stmt = mConnection.createStatement())
        {
            ResultSet resultSet = stmt.executeQuery( sql );
            while( resultSet.next() )
            {
                String name = resultSet.getString( 1 );
                list.add(name);
            }
            return list;
        }catch (SQLException e){
            // Names read before the error are still returned.
            Logger.logger.error(e.getMessage());
            return list;
        }
    }

    @Override
    public VectorTileDataset openVectorTileDataset(String datasetName)
    {
        VectorTileDataset dataset = null;
        try {
            // The (connection, name) argument order selects the constructor that looks the dataset
            // up by NAME; the ID variants below use the reverse order.
            dataset = new KQMysqlVectorTileDataset( mConnection, datasetName );
        }catch(RuntimeException e){
            Logger.logger.debug(e.getMessage());
            return null;
        }
        // A constructor that matched no row leaves its pyramid unset, so isValid is false and the
        // caller gets null.
        if( dataset.isValid() )
            return dataset;
        return null;
    }

    @Override
    public RasterTileDataset openRasterTileDataset(String datasetName)
    {
        RasterTileDataset dataset = null;
        try{
            dataset = new KQMysqlRasterTileDataset( mConnection, datasetName );
        }catch(RuntimeException e){
            Logger.logger.debug(e.getMessage());
            return null;
        }
        if( dataset.isValid() )
            return dataset;
        return null;
    }

    @Override
    public VectorTileDataset openVectorTileDatasetByID(String datasetID)
    {
        VectorTileDataset dataset = null;
        try {
            // The (datasetID, connection) order selects the constructor that matches DATASET_ID.
            dataset = new KQMysqlVectorTileDataset( datasetID, mConnection );
        }catch(RuntimeException e){
            Logger.logger.debug(e.getMessage());
            return null;
        }

        if( dataset.isValid() )
        {
            return dataset;
        }
        return null;
    }

    @Override
    public RasterTileDataset openRasterTileDatasetByID(String datasetID)
    {
        RasterTileDataset dataset = null;
        try{
            dataset = new KQMysqlRasterTileDataset( datasetID, mConnection );
        }catch(RuntimeException e){
            Logger.logger.debug(e.getMessage());
            return null;
        }
        if( dataset.isValid() )
            return dataset;
        return null;
    }

    @Override
    public byte[] getContent(String collectionName, String fileName)
    {
        return new byte[0];
    }
}
