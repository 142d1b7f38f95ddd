/*
 * Opens a GeoPackage file as a SQLite database over JDBC and exposes its tile and vector layers as
 * datasets. The constructor opens one Connection. tiledDatasets queries that connection directly,
 * and each openVectorTileDataset or openRasterTileDataset call hands it to a new dataset object.
 * The connection must therefore be open before any of them runs. spatialReferenceOf is a shared
 * helper that both dataset classes call to pick their CRS text.
 */
package com.solmevex.kqgiscore.data.GeoPackage;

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

public class SolmeVexPackageDataSource implements IDataSource {


    @Override
    public List<String> tiledCatalogs() {
        List<String> list=new ArrayList<String>();
        return list;
    }
    @Override
    public VectorTileDataset openVectorTileDatasetByID(String datasetID) {
        return null;
    }
    @Override
    public RasterTileDataset openRasterTileDatasetByID(String datasetID) {
        return null;
    }

    @Override
    public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets() {
        Map<Pair<String, String>, TiledDatasetTileType>  ret=new HashMap<Pair<String, String>, TiledDatasetTileType> ();
        // The table's data_type gives the type: 'vector' is Vector, 'tiles' is Raster.
        try (PreparedStatement typeStatement = mConnection.prepareStatement("select data_type from  gpkg_contents where table_name=?")) {
            String sql="select table_name,identifier from  gpkg_contents where data_type='tiles' or data_type='vector'";

            Statement statement = mConnection.createStatement();
            ResultSet resultSet=statement.executeQuery(sql);
            while (resultSet.next())
            {
                // Column 1 is table_name and column 2 is identifier, whatever the local names say.
                // So each key is (table_name, identifier), and the type lookup below matches on
                // table_name.
                String identifier=resultSet.getString(1);
                String table_name=resultSet.getString(2);

                // dt becomes 1 only when the lookup finds a row whose data_type is exactly
                // 'vector'. A 'tiles' row or no row at all leaves it 0.
                int dt=0;
                typeStatement.setString(1,identifier);
                ResultSet typeSet=typeStatement.executeQuery();
                if (typeSet.next() && "vector".equals(typeSet.getString(1)))
                    dt=1;
                Pair<String,String> pair=new Pair<>(identifier,table_name);

                ret.put(pair, TiledDatasetTileType.fromInt(dt));
            }
            return ret;
        } catch (SQLException e) {
            Logger.logger.error(e.getMessage());
            return ret;
        }
    }
    @Override
    public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets(String tiledCatalogName) {
        Map<Pair<String, String>, TiledDatasetTileType>  ret=new HashMap<Pair<String, String>, TiledDatasetTileType> ();
        return ret;
    }
    @Override
    public VectorTileDataset openVectorTileDataset(String datasetName) {
        VectorTileDataset dataset = null;
        // An identifier with no 'vector' row leaves the dataset's table name null, so its
        // constructor throws NullPointerException. That exception, or a wrapped SQLException, is
        // logged at debug level and becomes a null return.
        try {
            dataset = new SolmeVexPackageVectorTileDataset(mConnection,datasetName);
        }catch (RuntimeException runtimeException)
        {
            Logger.logger.debug(runtimeException.getMessage());
            dataset = null;
        }
        return dataset;
    }
    @Override
    public RasterTileDataset openRasterTileDataset(String datasetName) {
        RasterTileDataset dataset = null;
        try {
            // Behaves like openVectorTileDataset but matches 'tiles' rows, so callers must check
            // for null.
            dataset = new SolmeVexPackageRasterTileDataset(mConnection,datasetName);
        }catch (RuntimeException runtimeException)
        {
            Logger.logger.debug(runtimeException.getMessage());
            dataset = null;
        }
        return dataset;
    }
    @Override
    public byte[] getContent(String collectionName, String fileName) {
        return null;
    }

    public SolmeVexPackageDataSource(String dbFilePath)throws RuntimeException
    {
        // A driver that fails to load is only logged here; it surfaces at getConnection below, as
        // an SQLException wrapped in RuntimeException.
        try {
            // load the SQLite JDBC driver
            Class.forName("org.sqlite.JDBC");
            Logger.logger.debug("\u52a0\u8f7dSQLITE\u9a71\u52a8\u6210\u529f!");
        } catch (Exception e) {
            Logger.logger.error("\u83b7\u53d6\u9a71\u52a8\u5931\u8d25:" + e.getMessage());
        }
        // dbFilePath must be non-null and is trimmed, so " map.gpkg " yields jdbc:sqlite:map.gpkg.
        String connStr="jdbc:sqlite:"+dbFilePath.trim();

        try {
            mConnection = DriverManager.getConnection(connStr);
        } catch (SQLException e) {

            throw new RuntimeException(e);
        }
    }
    /**
     * The definition of srs_id srid in gpkg_spatial_ref_sys, or null where the table holds none;
     * the raster and vector datasets take their CRS from it.
     */
    static String spatialReferenceOf(Connection conn, String srid) throws RuntimeException
    {
        String definition=null;
        try (PreparedStatement statement = conn.prepareStatement("select definition from  gpkg_spatial_ref_sys where srs_id=?")) {
            statement.setString(1,srid);
            ResultSet resultSet=statement.executeQuery();
            // If several rows share the srs_id, the last one read wins.
            while (resultSet.next())
            {
                definition=resultSet.getString(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return definition;
    }
///////////////////////////////////////////////////////////////////////////////////////////////
/// Fields
///////////////////////////////////////////////////////////////////////////////////////////////
    Connection  mConnection;
}
