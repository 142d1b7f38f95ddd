/*
 * Reads raster tiles stored in a KQDB SQLite database. Either constructor loads one dataset row
 * joined with its spatial reference, found by ID or by name. It decodes the PYRAMID blob into
 * levels, resolutions, origin and tile size, and builds the Pyramid from them. Tiles live in a
 * per-dataset table whose name is derived from the dataset ID, with KEY and VALUE columns.
 * readTiles turns each TileIndex into a key with Pyramid and turns each returned key back into a
 * TileIndex. The connection is borrowed from the data source.
 */
package com.solmevex.kqgiscore.data.kqdb;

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

public class KQDBRasterTileDataset extends RasterTileDataset {

    /**
     * A missing row leaves mPyramid unset, so isValid is false. With several rows, the last one
     * wins. SQLException is rethrown as RuntimeException.
     */
    KQDBRasterTileDataset(String datasetID, Connection conn) throws RuntimeException{
        mStrDatasetID = datasetID;
        mConnection = conn;
        String sql = "SELECT  crs.SPATIALREFERENCE,ds.MINX,ds.MINY,ds.MAXX,ds.MAXY,ds.PYRAMID,ds.NAME,ds.STYLE,ds.RESOURCE,ds.EXTENDDATA FROM KANQDB_TILEDDATASETS  ds, KANQDB_SPATIAL_REFERENCES crs " +
                "  WHERE ds.SRID = crs.SRID and ds.DATASET_ID=?";
        try (PreparedStatement stmt = mConnection.prepareStatement(sql)) {
            stmt.setString(1, mStrDatasetID);
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                mStrCRS = resultSet.getString(1);
                mMapExtent = new Rectd(resultSet.getDouble(2),resultSet.getDouble(3), resultSet.getDouble(4),resultSet.getDouble(5));
                // A SQL NULL blob makes getBytes return null, and the length access below then
                // throws NullPointerException.
                byte[] PYRAMIDBlob = resultSet.getBytes(6);

                mStrName = resultSet.getString(7);
                ByteBuffer bytes = ByteBuffer.allocate(PYRAMIDBlob.length);
                // Layout, little-endian: an ignored int, the level count, that many int levels,
                // that many double resolutions, origin x and y, four bound doubles and an int tile
                // size. With 3 levels the tile size sits at bytes 92 to 96. A shorter blob throws
                // BufferUnderflowException.
                bytes.order(ByteOrder.LITTLE_ENDIAN);
                bytes.put(PYRAMIDBlob);
                // Rewinds the buffer after the put so the reads start at byte 0.
                bytes.position(0);
                bytes.getInt();
                int levelCount = bytes.getInt();
                List<Integer> levels = new ArrayList<>();
                for (int i=0;i<levelCount;++i){
                    int level = bytes.getInt();
                    levels.add(level);
                }
                List<Double> resolutions = new ArrayList<>();
                for (int i=0;i<levelCount;++i){
                    double res = bytes.getDouble();
                    resolutions.add(res);
                }
                double originX = bytes.getDouble();
                double originY = bytes.getDouble();
                 // These four doubles are read only to advance the position to the tile size that
                 // follows them.
                 double maxx1 = bytes.getDouble();
                 double minx1 = bytes.getDouble();
                double maxy1 = bytes.getDouble();
               double miny1 =  bytes.getDouble();
                int tileSize = bytes.getInt();
                // Tiles are taken to be square, with the single stored size used for both width
                // and height.
                mTileSize = new Sizei(tileSize,tileSize);
                mPyramid = Pyramid.create(levels,resolutions,new PointF(originX,originY),mMapExtent,tileSize);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }
    /**
     * Same decoding as the ID constructor. Here the name is given, and DATASET_ID is taken from
     * column 7 of the matching row.
     */
    KQDBRasterTileDataset(Connection conn, String datasetName) throws RuntimeException{
        mConnection = conn;
        mStrName = datasetName;
        String sql = "SELECT  crs.SPATIALREFERENCE,ds.MINX,ds.MINY,ds.MAXX,ds.MAXY,ds.PYRAMID,DATASET_ID,ds.STYLE,ds.RESOURCE,ds.EXTENDDATA FROM KANQDB_TILEDDATASETS  ds, KANQDB_SPATIAL_REFERENCES crs " +
                "  WHERE ds.SRID = crs.SRID and NAME=?";
        try (PreparedStatement stmt = mConnection.prepareStatement(sql)) {
            stmt.setString(1, datasetName);
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                mStrCRS = resultSet.getString(1);
                mMapExtent = new Rectd(resultSet.getDouble(2),resultSet.getDouble(3), resultSet.getDouble(4),resultSet.getDouble(5));
                byte[] PYRAMIDBlob = resultSet.getBytes(6);
                mStrDatasetID = resultSet.getString(7);
                ByteBuffer bytes = ByteBuffer.allocate(PYRAMIDBlob.length);
                bytes.order(ByteOrder.LITTLE_ENDIAN);
                bytes.put(PYRAMIDBlob);
                bytes.position(0);
                bytes.getInt();
                int levelCount = bytes.getInt();
                List<Integer> levels = new ArrayList<>();
                for (int i=0;i<levelCount;++i){
                    int level = bytes.getInt();
                    levels.add(level);
                }
                List<Double> resolutions = new ArrayList<>();
                for (int i=0;i<levelCount;++i){
                    double res = bytes.getDouble();
                    resolutions.add(res);
                }
                double originX = bytes.getDouble();
                double originY = bytes.getDouble();
                double maxx1 = bytes.getDouble();
                double minx1 = bytes.getDouble();
                double maxy1 = bytes.getDouble();
                double miny1 =  bytes.getDouble();
                int tileSize = bytes.getInt();
                mTileSize = new Sizei(tileSize,tileSize);
                mPyramid = Pyramid.create(levels,resolutions,new PointF(originX,originY),mMapExtent,tileSize);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
     void clear(){
     }
     @Override
     protected void finalize(){
        clear();
     }
    @Override
    public boolean isValid() {
        // Requires the connection, the pyramid and the tile size, so a dataset whose row was not
        // found is invalid.
        return null != mConnection && null != mPyramid && null != mTileSize;
    }
    @Override
    public Map<TileIndex, byte[]> readTiles(List<TileIndex> tiles) {
        Map<TileIndex, byte[]> ret = new HashMap<>();
        // A null list gives an empty map without touching the database.
        if (null == tiles) return ret;

        // The table name is T_ plus the dataset ID, with dashes turned into underscores and braces
        // removed. For example, {ab-cd} gives T_ab_cd.
        String tableName = String.format("T_%s",mStrDatasetID);
        tableName = tableName.replaceAll("-","_");
        tableName = tableName.replaceAll("\\{","");
        tableName = tableName.replaceAll("}","");
        StringBuffer keyList = new StringBuffer();
        // Keys are written into the IN list as quoted literals: three tiles give 'k1','k2','k3',
        // with no comma after the last.
        for (int i=0;i<tiles.size();++i){
            TileIndex index = tiles.get(i);
            String key = Pyramid.tileIndexToKey(index.z,index.y,index.x);
            keyList.append('\'');
            keyList.append(key);
            keyList.append('\'');
            if (i!=tiles.size()-1){
                keyList.append( ',');
            }
            // Each requested index is first mapped to null, so a tile with no row stays in the
            // result with a null value.
            ret.put(index,null);
        }
        String sqlFormat = "select KEY,VALUE from %s where KEY in (%s)";
        String sql = String.format(sqlFormat,quoteIdentifier(tableName),keyList);
        try (Statement stmt = mConnection.createStatement()) {
            ResultSet resultSet = stmt.executeQuery(sql);
            while (resultSet.next()) {
                String key = resultSet.getString(1);
                 byte[] tileData = resultSet.getBytes(2);
                 int level = Pyramid.keyToLevel(key);
                 int col = Pyramid.keyToCol(key);
                 int row = Pyramid.keyToRow(key);
                 // The stored row replaces the pre-seeded null only if this rebuilt TileIndex
                 // equals the requested one. That requires keyToLevel, keyToCol and keyToRow to
                 // invert tileIndexToKey.
                 TileIndex index = new TileIndex(level,col,row);
                 ret.put(index,tileData);
            }
        } catch (SQLException e) {
            Logger.logger.error(e.getMessage());
            // On an SQL error the whole map is replaced by an empty one, dropping the pre-seeded
            // entries.
            ret = new HashMap<>();
        }
        return ret;
    }

    @Override
    public Map<TileIndex, Boolean> writeTiles(Map<TileIndex, byte[]> tiles) {
        return null;
    }

    private static String quoteIdentifier(String name) {
        // Doubles embedded quotes and wraps the name in double quotes. A null name becomes "null".
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }
    /**
     * Borrowed from the data source that created this dataset.
     */
    Connection mConnection;
}
