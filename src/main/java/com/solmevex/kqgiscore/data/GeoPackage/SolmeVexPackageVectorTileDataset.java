/*
 * Reads one vector tile layer from the GeoPackage connection that the data source owns. The
 * constructor first resolves the layer identifier to its tile table and loads style, resource and
 * metadata from gpkg_tile_extend. It then reads zoom levels, tile size and pixel sizes from
 * gpkg_tile_matrix, and the extent and srs_id from gpkg_tile_matrix_set. From these it sets the
 * inherited CRS, tile size, extent and pyramid. readTiles later fetches tile blobs from the
 * resolved table by zoom, column and row.
 */
package com.solmevex.kqgiscore.data.GeoPackage;

import com.solmevex.kqgiscore.base.Logger;
import com.solmevex.kqgiscore.base.PointF;
import com.solmevex.kqgiscore.base.Rectd;
import com.solmevex.kqgiscore.base.Sizei;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.data.VectorTileDataset;
import com.solmevex.kqgiscore.data.tile.Pyramid;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SolmeVexPackageVectorTileDataset extends VectorTileDataset {
    SolmeVexPackageVectorTileDataset(Connection conn, String datasetName)throws RuntimeException
    {
        mConnection=conn;
        // The identifier is bound as a parameter, and only the first matching table_name among
        // 'vector' rows is kept.
        String sqlFormat="select table_name from  gpkg_contents where data_type='vector' and identifier=? limit 1";
        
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
        // NullPointerException, which the data source turns into a null dataset. An empty name
        // returns early, leaving isValid false.
        if(m_strDatasetID.isEmpty())
            return;

        // style, resources and metadata of the vector tiles
        sqlFormat="select style,resource,extenddata from  gpkg_tile_extend where table_name=?";
        
        PreparedStatement statement0;
        statement0 = null;
        try {
            statement0 = mConnection.prepareStatement(sqlFormat);
            statement0.setString(1,m_strDatasetID);
            ResultSet resultSet=statement0.executeQuery();
            // The last row read wins, and with no row the three fields are left as they were.
            while (resultSet.next())
            {
                // Style and metadata are decoded as UTF-8 text, while the resource blob is kept as
                // raw bytes. The catch below compiles only because decode declares
                // UnsupportedEncodingException.
                mStrStyle=  decode(resultSet.getBytes(1),"UTF-8");
                mResource=  resultSet.getBytes(2);
                mStrMetaInfo=decode(resultSet.getBytes(3),"UTF-8");
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        List<Integer> levels=new ArrayList<Integer>();
        // 512 applies only when gpkg_tile_matrix has no row; otherwise the last row read fixes one
        // tile size for every level.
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
                // levels and listResolution are filled in step, so entry i of each comes from the
                // same row. Only pixel_x_size is used as the resolution.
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
            // limit 1 yields at most one row, and without one srid stays null, but the branch
            // below needs srid non-null.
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
        // The format string has no placeholder, so sql equals sqlFormat and the first spatial
        // reference row becomes the fallback CRS.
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
        // srid 4326 or 4490 gives origin (-180, 90), and 3857 gives the fixed pair below. Any
        // other srid starts at the extent's top-left, so min_x 0 and max_y 800 give (0, 800). Only
        // tileWidth is passed to the pyramid.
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


    }
    @Override
    public  boolean isValid() {
        // False after the early return for an empty table name, because neither pyramid nor tile
        // size was set.
        return mConnection!=null&&mPyramid!=null&&mTileSize!=null;
    }
    @Override
    public Map<TileIndex, byte[]> readTiles(List<TileIndex> tiles) {
        Map<TileIndex, byte[]> ret = new HashMap<TileIndex, byte[]>();
        if(tiles==null)
            return ret;
        for (int i = 0; i < tiles.size(); i++) {
            TileIndex index = tiles.get(i);
            // The table name is quoted and formatted into the text because SQL cannot bind
            // identifiers; the tile coordinates are bound.
            String sqlFormat="select tile_data from %s where zoom_level= ? and tile_column= ? and tile_row= ?";
            String sql=String.format(sqlFormat,quoteIdentifier(m_strDatasetID));
            try (PreparedStatement statement= mConnection.prepareStatement(sql)) {
                // z, x and y map to zoom_level, tile_column and tile_row with no conversion.
                statement.setObject(1,index.z);
                statement.setObject(2,index.x);
                statement.setObject(3,index.y);
                ResultSet resultSet=statement.executeQuery();
                // Tiles with no row are absent from the map, and a repeated index overwrites its
                // earlier entry.
                while (resultSet.next()) {
                    byte[] tileData=resultSet.getBytes(1);
                    ret.put(index,tileData);
                }
            } catch (SQLException e) {
                // Any failed query throws away the tiles already read and returns an empty map.
                Logger.logger.error(e.getMessage());
                return new HashMap<>();
            }

        }
        return ret;
    }

    private static String quoteIdentifier(String name) {
        // Doubles each embedded double quote and wraps the name, so a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public Map<TileIndex, Boolean> writeTiles(Map<TileIndex, byte[]> tiles) {
        // Throws AssertionError when assertions are enabled; otherwise returns null without
        // writing.
        assert false;
        return null;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Fields
    ///////////////////////////////////////////////////////////////////////////////////////////////
    Connection  mConnection;
    /**
     * The gpkg_contents table_name resolved in the constructor, which is the table readTiles
     * queries.
     */
    String m_strDatasetID;
}
