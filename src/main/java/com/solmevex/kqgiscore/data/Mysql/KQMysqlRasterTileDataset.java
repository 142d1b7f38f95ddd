/*
 * Loads a raster tile dataset's metadata from the tiled-datasets table joined with spatial
 * references, looked up by dataset ID or by name. It decodes the stored PYRAMID blob into a tile
 * pyramid and a tile size. readTiles then fetches tile bytes from a per-dataset table whose name
 * comes from the dataset ID, using keys built and parsed by Pyramid. The connection is shared with
 * the data source that created it, and nothing here closes it.
 */
package com.solmevex.kqgiscore.data.Mysql;

import com.solmevex.kqgiscore.base.Logger;
import com.solmevex.kqgiscore.base.PointF;
import com.solmevex.kqgiscore.base.Rectd;
import com.solmevex.kqgiscore.base.Sizei;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.data.RasterTileDataset;
import com.solmevex.kqgiscore.data.tile.Pyramid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KQMysqlRasterTileDataset extends RasterTileDataset
{
    Connection mConnection;

    /**
     * Matches on DATASET_ID; each returned row overwrites the fields, so with several rows the
     * last one wins and with none the pyramid and tile size stay null.
     */
    KQMysqlRasterTileDataset( String datasetID, Connection conn ) throws RuntimeException{
        mStrDatasetID = datasetID;
        mConnection = conn;

        String sql = "SELECT  crs.SPATIALREFERENCE," +
                "ds.MINX,ds.MINY,ds.MAXX,ds.MAXY," +
                "ds.PYRAMID,ds.NAME,ds.STYLE,ds.RESOURCE,ds.EXTENDDATA " +
                "FROM KANQDB_TILEDDATASETS  ds, KANQDB_SPATIAL_REFERENCES crs   WHERE ds.SRID = crs.SRID and ds.DATASET_ID=?";

        try (PreparedStatement stmt = mConnection.prepareStatement( sql ))
        {
            stmt.setString(1, mStrDatasetID);
            ResultSet resultSet = stmt.executeQuery();
            //结果集只有一个记录，进行断言就行
            while( resultSet.next() )
            {
                mStrCRS = resultSet.getString( 1 );
                mMapExtent = new Rectd(resultSet.getDouble( 2 ),
                        resultSet.getDouble( 3 ),
                        resultSet.getDouble( 4 ),
                        resultSet.getDouble( 5 ));

                byte[] PYRAMIDBlob = resultSet.getBytes( 6 );
                mStrName = resultSet.getString( 7 );

                // Copies the blob into a little-endian buffer; put leaves the position at the end,
                // so it is rewound to 0 or the first getInt would underflow.
                ByteBuffer bytes = ByteBuffer.allocate(PYRAMIDBlob.length);
                bytes.order(ByteOrder.LITTLE_ENDIAN);
                bytes.put(PYRAMIDBlob);
                bytes.position(0);

                // Blob layout, all little-endian: int type, int levelCount, levelCount int levels,
                // levelCount double resolutions, then six doubles (originX, originY, minX, minY,
                // maxX, maxY) and an int tile size. That is 60 + 12*levelCount bytes, so 3 levels
                // need 96. A shorter blob throws BufferUnderflowException, which is not caught
                // here.
                int type = bytes.getInt();
                int levelCount = bytes.getInt();
                List<Integer> levels = new ArrayList<>();
                for( int i=0; i<levelCount; i++ )
                {
                    int level = bytes.getInt();
                    levels.add(level);
                }
                List<Double> resolutions = new ArrayList<>();
                for( int i=0; i<levelCount; i++ )
                {
                    double res = bytes.getDouble();
                    resolutions.add(res);
                }

                double originX= bytes.getDouble();
                double originY = bytes.getDouble();

                double minX = bytes.getDouble();
                double minY = bytes.getDouble();

                double maxX = bytes.getDouble();
                double maxY = bytes.getDouble();

                int tileSize = bytes.getInt();
                mTileSize = new Sizei(tileSize,tileSize);
                // The pyramid's extent comes from the MINX..MAXY columns held in mMapExtent, not
                // from the min/max values stored in the blob.
                mPyramid = Pyramid.create( levels, resolutions, new PointF(originX, originY), mMapExtent, tileSize );
            }
            resultSet.close();
            stmt.close();
        }catch (SQLException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Same decoding as the ID constructor, but it matches NAME and takes DATASET_ID from the row;
     * readTiles needs that ID for its table name.
     */
    KQMysqlRasterTileDataset( Connection conn, String datasetName ) throws RuntimeException
    {
        mConnection = conn;
        mStrName = datasetName;

        String sql = "SELECT  crs.SPATIALREFERENCE," +
                "ds.MINX,ds.MINY,ds.MAXX,ds.MAXY," +
                "ds.PYRAMID,DATASET_ID,ds.STYLE,ds.RESOURCE,ds.EXTENDDATA " +
                "FROM KANQDB_TILEDDATASETS  ds, KANQDB_SPATIAL_REFERENCES crs   WHERE ds.SRID = crs.SRID and NAME=?";

        try (PreparedStatement stmt = mConnection.prepareStatement( sql ))
        {
            stmt.setString(1, datasetName);
            ResultSet resultSet = stmt.executeQuery();

            //需要确保结果集有且只有一条数据
            while( resultSet.next() )
            {
                mStrCRS = resultSet.getString( 1 );
                mMapExtent = new Rectd(resultSet.getDouble( 2 ),
                        resultSet.getDouble( 3 ),
                        resultSet.getDouble( 4 ),
                        resultSet.getDouble( 5 ));

                byte[] PYRAMIDBlob = resultSet.getBytes( 6 );
                mStrDatasetID = resultSet.getString( 7 );


                ByteBuffer bytes = ByteBuffer.allocate(PYRAMIDBlob.length);
                bytes.order(ByteOrder.LITTLE_ENDIAN);
                bytes.put(PYRAMIDBlob);
                bytes.position(0);

                int type = bytes.getInt();
                int levelCount = bytes.getInt();
                List<Integer> levels = new ArrayList<>();
                for( int i=0; i<levelCount; i++ )
                {
                    int level = bytes.getInt();
                    levels.add(level);
                }
                List<Double> resolutions = new ArrayList<>();
                for( int i=0; i<levelCount; i++ )
                {
                    double res = bytes.getDouble();
                    resolutions.add(res);
                }

                double originX= bytes.getDouble();
                double originY = bytes.getDouble();

                double minX = bytes.getDouble();
                double minY = bytes.getDouble();

                double maxX = bytes.getDouble();
                double maxY = bytes.getDouble();

                int tileSize = bytes.getInt();
                mTileSize = new Sizei(tileSize,tileSize);
                mPyramid = Pyramid.create( levels, resolutions, new PointF(originX, originY), mMapExtent, tileSize );
            }
            resultSet.close();
            stmt.close();
        }catch(SQLException e)
        {
            throw new RuntimeException( e );
        }
    }

    @Override
    public Map<TileIndex, byte[]> readTiles(List<TileIndex> tiles)
    {
        Map<TileIndex, byte[]> ret = new HashMap<>();
        if( tiles==null )
            return ret;
        // Tile table name is "T_" plus the dataset ID with '-' turned into '_' and braces dropped,
        // e.g. ID "{a1-b2}" gives "T_a1_b2"; replaceAll takes a regex, hence the escaped "{".
        String tableName = String.format("T_%s",this.mStrDatasetID);
        tableName = tableName.replaceAll("-","_" );
        tableName = tableName.replaceAll("\\{","");
        tableName = tableName.replaceAll("}","");

        StringBuffer keyList = new StringBuffer(  );
        for( int i=0; i<tiles.size(); i++ )
        {
            TileIndex index = tiles.get(i);
            // Keys come from Pyramid.tileIndexToKey called with (z, y, x). Each key is quoted and
            // joined by commas, so two tiles give 'k1','k2' with no trailing comma.
            String key = Pyramid.tileIndexToKey(index.z, index.y,index.x);
            keyList.append('\'');
            keyList.append(key);
            keyList.append('\'');
            if( i!=tiles.size()-1 )
            {
                keyList.append(',');
            }
            // Every requested index is first mapped to null, so a tile with no row in the table is
            // still reported, with null data.
            ret.put(index, null);
        }
        String sqlFormat = "select `KEY`,VALUE from %s where `KEY` in (%s)";
        String sql = String.format( sqlFormat, tableName, keyList );
        try (Statement stmt = mConnection.createStatement())
        {
            ResultSet resultSet = stmt.executeQuery( sql );

            while( resultSet.next() )
            {
                String key = resultSet.getString(1);
                byte[] tileData = resultSet.getBytes(2);
                // The index is rebuilt from the returned key; its entry replaces the null
                // placeholder only if it equals the requested TileIndex.
                int level = Pyramid.keyToLevel(key);
                int col = Pyramid.keyToCol( key );
                int row = Pyramid.keyToRow( key );
                TileIndex index = new TileIndex(level,col,row);
                ret.put( index, tileData );
            }
            resultSet.close();
            stmt.close();
            return ret;
        }catch(SQLException e){
            Logger.logger.error(e.getMessage());
            return new HashMap<>();
        }
    }

    @Override
    public Map<TileIndex, Boolean> writeTiles(Map<TileIndex, byte[]> tiles)
    {
        return null;
    }

    @Override
    public boolean isValid()
    {
        // Pyramid and tile size are set only inside a constructor's row loop, so this is false
        // after a lookup that found nothing.
        return mConnection!=null && mPyramid!=null && mTileSize!=null;
    }
}
