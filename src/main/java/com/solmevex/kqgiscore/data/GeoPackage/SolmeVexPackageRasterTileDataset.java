/*
 * Reads one tiled raster layer from the GeoPackage connection that the data source owns. The
 * constructor first resolves the layer identifier to its tile table. It then reads zoom levels,
 * tile size and pixel sizes from gpkg_tile_matrix, and the extent and srs_id from
 * gpkg_tile_matrix_set. It takes CRS text from gpkg_spatial_ref_sys and sets the inherited tile
 * size, extent, CRS and pyramid from these. readTiles fetches tile blobs from the resolved table
 * by zoom, column and row, and isValid reports whether construction reached the pyramid.
 */
package com.solmevex.kqgiscore.data.GeoPackage;

import com.solmevex.kqgiscore.base.Logger;
import com.solmevex.kqgiscore.base.PointF;
import com.solmevex.kqgiscore.base.Rectd;
import com.solmevex.kqgiscore.base.Sizei;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.data.RasterTileDataset;
import com.solmevex.kqgiscore.data.tile.Pyramid;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SolmeVexPackageRasterTileDataset extends RasterTileDataset {
    SolmeVexPackageRasterTileDataset(Connection conn, String datasetName)throws RuntimeException
    {
        mConnection=conn;
        // The identifier is bound as a parameter, and only the first matching table_name is used.
        String sqlFormat="select table_name from  gpkg_contents where data_type='tiles' and identifier=? limit 1";
        String sql;
        PreparedStatement statement;
        statement = null;
        try {
            statement = mConnection.prepareStatement(sqlFormat);
            statement.setString(1,datasetName);
            ResultSet resultSet=statement.executeQuery();
            while (resultSet.next())
            {
                m_strDatasetID=resultSet.getString(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // With no matching row m_strDatasetID is still null and this call throws
        // NullPointerException. An empty table_name returns early with no pyramid, so isValid is
        // false.
        if(m_strDatasetID.isEmpty())
            return;
        List<Integer> levels=new ArrayList<Integer>();
        // 512 is used only when gpkg_tile_matrix has no row for the table; otherwise the last row
        // read sets the size for the whole dataset.
        int tileWidth=512;
        int tileHeight=512;
        List<Double> listResolution=new ArrayList<Double>();
        sqlFormat="select zoom_level,tile_width,tile_height,pixel_x_size from  gpkg_tile_matrix where table_name=?";
        PreparedStatement statement1;
        statement1 = null;
        try {
            statement1 = mConnection.prepareStatement(sqlFormat);
            statement1.setString(1,m_strDatasetID);
            ResultSet resultSet=statement1.executeQuery();
            while (resultSet.next())
            {
                // levels and listResolution grow in step, so entry i of each belongs to the same
                // row. Only pixel_x_size is kept as the resolution.
                int level=resultSet.getInt(1);
                levels.add(level);
                tileWidth=resultSet.getInt(2);
                tileHeight=resultSet.getInt(3);
                double pixel=resultSet.getDouble(4);
                listResolution.add(pixel);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        mTileSize=new Sizei(tileWidth,tileHeight);

        String srid=null;
        sqlFormat="select min_x,min_y,max_x,max_y,srs_id from  gpkg_tile_matrix_set where table_name=? limit 1";
        PreparedStatement statement2;
        statement2 = null;
        try {
            statement2 = mConnection.prepareStatement(sqlFormat);
            statement2.setString(1,m_strDatasetID);
            ResultSet resultSet=statement2.executeQuery();
            // limit 1 gives at most one row. Without a row, mMapExtent keeps its prior value and
            // srid stays null, but the branch below needs srid non-null.
            while (resultSet.next())
            {
                mMapExtent=new Rectd(resultSet.getDouble(1),resultSet.getDouble(2),
                        resultSet.getDouble(3),resultSet.getDouble(4));
                srid=resultSet.getString(5);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        sqlFormat="select definition from  gpkg_spatial_ref_sys  limit 1";
        // The format string has no placeholder, so sql equals sqlFormat, and the first row of
        // gpkg_spatial_ref_sys becomes the fallback CRS.
        sql=String.format(sqlFormat,m_strDatasetID);
        Statement statement3;
        statement3 = null;
        try {
            statement3 = mConnection.createStatement();
            ResultSet resultSet=statement3.executeQuery(sql);
            while (resultSet.next())
            {
                mStrCRS=resultSet.getString(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // The definition of the dataset's own srs_id, where the table holds one, replaces the first
        // row's.
        String definition=SolmeVexPackageDataSource.spatialReferenceOf(mConnection,srid);
        if(definition!=null)
            mStrCRS=definition;
        // The origin is chosen by srid: 4326 and 4490 use (-180, 90), and 3857 uses the fixed pair
        // below. Any other srid uses the extent's top-left corner, so min_x 100 and max_y 50 give
        // (100, 50). Only tileWidth reaches the pyramid; tileHeight goes only into mTileSize.
        if(srid.equals("4326") || srid.equals("4490")) {
            mPyramid= Pyramid.create(levels,listResolution,new PointF(-180,90),
                                     mMapExtent,tileWidth);
        }else if(srid.equals("3857")) {
            mPyramid= Pyramid.create(levels,listResolution,new PointF(-2.0037508342789244E07,2.0037508342789244E07),
                                     mMapExtent,tileWidth);
        }else {
            mPyramid= Pyramid.create(levels,listResolution,new PointF(mMapExtent.m_minX,mMapExtent.m_maxY),
                                     mMapExtent,tileWidth);
        }
        return;
    }
    @Override
    public  boolean isValid() {
        // False after the early return for an empty table name, since that path sets neither
        // pyramid nor tile size.
        return mConnection!=null&&mPyramid!=null&&mTileSize!=null;
    }
    @Override
    public Map<TileIndex, byte[]> readTiles(List<TileIndex> tiles) {
        Map<TileIndex, byte[]> ret = new HashMap<TileIndex, byte[]>();
        if(tiles==null)
            return ret;
        for (int i = 0; i < tiles.size(); i++) {
            TileIndex index = tiles.get(i);
            // A table name cannot be a bound parameter, so it is quoted and spliced in, while
            // zoom, column and row are bound.
            String sqlFormat="select tile_data from %s where zoom_level= ? and tile_column= ? and tile_row= ?";
            String sql=String.format(sqlFormat,quoteIdentifier(m_strDatasetID));
            try (PreparedStatement statement= mConnection.prepareStatement(sql)) {
                // z, x and y go to zoom_level, tile_column and tile_row unchanged; setObject lets
                // the driver pick each SQL type from the value.
                statement.setObject(1,index.z);
                statement.setObject(2,index.x);
                statement.setObject(3,index.y);
                ResultSet resultSet=statement.executeQuery();
                // A tile with no row is simply absent from the result. Repeated indices or
                // duplicate rows overwrite the same key.
                while (resultSet.next()) {
                    byte[] tileData=resultSet.getBytes(1);
                    ret.put(index,tileData);
                }
            } catch (SQLException e) {
                // One failed query discards every tile already read and returns an empty map.
                Logger.logger.error(e.getMessage());
                return new HashMap<>();
            }

        }
        return ret;
    }

    private static String quoteIdentifier(String name) {
        // Embedded double quotes are doubled and the whole name wrapped, so my"tiles becomes
        // "my""tiles".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public Map<TileIndex, Boolean> writeTiles(Map<TileIndex, byte[]> tiles) {
        // With assertions enabled this throws AssertionError; otherwise it returns null and
        // nothing is stored.
        assert false;
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Fields
    ///////////////////////////////////////////////////////////////////////////////////////////////
    Connection  mConnection;
    /**
     * Holds the gpkg_contents table_name, not the identifier passed in; readTiles reads tiles from
     * this table.
     */
    String m_strDatasetID;
}
