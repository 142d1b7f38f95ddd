/*
 * Loads one raster tile dataset's metadata from the tiled-dataset and spatial-reference tables
 * over a shared JDBC connection, then reads its tiles from a per-dataset table. Either
 * constructor, by dataset ID or by name, runs a joined query and decodes the little-endian pyramid
 * blob into levels, resolutions, origin and tile size before building the Pyramid. isValid reports
 * whether that load found a row. readTiles relies on the dataset ID the constructor set to name
 * the table T_<id>, fetches all requested tiles in one query by their string keys, and returns
 * them keyed by tile index.
 */
package com.solmevex.kqgiscore.data.DaMeng;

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

public class KQDMRasterTileDataset extends RasterTileDataset {

    /**
     * Connection supplied by the data source that created this dataset; it is not closed here.
     */
    Connection mConnection;
    KQDMRasterTileDataset(String datasetID,Connection conn) throws RuntimeException{

        this.mStrDatasetID = datasetID;
        this.mConnection = conn;
        // The join on SRID attaches the CRS text to the dataset row, so a dataset whose SRID has
        // no spatial-reference row is not found.
        String sql = "SELECT " +
                " crs.SPATIALREFERENCE," +
                "ds.MINX,ds.MINY,ds.MAXX,ds.MAXY,ds.PYRAMID,ds.NAME,ds.STYLE,ds.RESOURCE,ds.EXTENDDATA FROM KANQDB_TILEDDATASETS " +
                " ds, KANQDB_SPATIAL_REFERENCES crs " +
                "  WHERE ds.SRID = crs.SRID " +
                "and ds.DATASET_ID=?";

        try (PreparedStatement stmt = mConnection.prepareStatement(sql)) {
            stmt.setString(1, mStrDatasetID);
            ResultSet resultSet = stmt.executeQuery();
            // If several rows match, each overwrites the fields and the last one wins; with none,
            // the pyramid stays null and isValid is false.
            while (resultSet.next()) {
                this.mStrCRS = resultSet.getString(1);
                //extent
                this.mMapExtent = new Rectd(resultSet.getDouble(2),resultSet.getDouble(3),resultSet.getDouble(4),resultSet.getDouble(5));
                byte[] pyramidBlob = resultSet.getBytes(6);
                this.mStrName = resultSet.getString(7);
                // Copying the blob into a buffer lets it be read in little-endian order; put
                // leaves the position at the end, so it is rewound before reading.
                ByteBuffer bytes = ByteBuffer.allocate(pyramidBlob.length);
                bytes.order(ByteOrder.LITTLE_ENDIAN);
                bytes.put(pyramidBlob);
                bytes.position(0);
                // Blob layout: type, level count, that many int levels, that many double
                // resolutions, origin X and Y, four bounds, then tile size. That is 60 + 12 ×
                // levelCount bytes, e.g. 96 for 3 levels; a shorter blob throws
                // BufferUnderflowException.
                int type = bytes.getInt();
                int levelCount = bytes.getInt();
                List<Integer> levels = new ArrayList<>();
                for (int i = 0; i < levelCount; ++i) {
                    int level = bytes.getInt();
                    levels.add(level);
                }

                List<Double> resolutions = new ArrayList<>();
                for (int i = 0; i < levelCount; ++i) {
                    double res = bytes.getDouble();
                    resolutions.add(res);
                }
                double originX = bytes.getDouble();
                double originY = bytes.getDouble();
                // The blob's bounds are read to move the buffer on to the tile size; the pyramid
                // is built with the extent from the MINX..MAXY columns.
                double minX = bytes.getDouble();
                double minY = bytes.getDouble();
                double maxX = bytes.getDouble();
                double maxY = bytes.getDouble();

                int tileSize = bytes.getInt();

                // Tiles are square, so the one stored size gives both width and height.
                this.mTileSize = new Sizei(tileSize, tileSize);
                this.mPyramid =  Pyramid.create(levels, resolutions, new PointF(originX, originY), mMapExtent, tileSize);
            }

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Same load as the ID constructor, but the row is matched on NAME as given, and column 7
     * supplies the dataset ID instead of the name.
     */
    KQDMRasterTileDataset(Connection conn, String datasetName) throws RuntimeException {

        this.mConnection = conn;
        this.mStrName = datasetName;
        String sql = "SELECT " +
                " crs.SPATIALREFERENCE," +
                "ds.MINX,ds.MINY,ds.MAXX,ds.MAXY,ds.PYRAMID,DATASET_ID,ds.STYLE,ds.RESOURCE,ds.EXTENDDATA FROM KANQDB_TILEDDATASETS " +
                " ds, KANQDB_SPATIAL_REFERENCES crs " +
                "  WHERE ds.SRID = crs.SRID " +
                "and NAME=?";

        try (PreparedStatement stmt = mConnection.prepareStatement(sql)) {
            stmt.setString(1, datasetName);
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                this.mStrCRS = resultSet.getString(1);
                //extent
                this.mMapExtent = new Rectd(resultSet.getDouble(2),resultSet.getDouble(3),resultSet.getDouble(4),resultSet.getDouble(5));
                byte[] pyramidBlob = resultSet.getBytes(6);
                // readTiles builds its table name from this ID.
                this.mStrDatasetID = resultSet.getString(7);

                ByteBuffer bytes = ByteBuffer.allocate(pyramidBlob.length);
                bytes.order(ByteOrder.LITTLE_ENDIAN);
                bytes.put(pyramidBlob);
                bytes.position(0);
                int type = bytes.getInt();
                int levelCount = bytes.getInt();
                List<Integer> levels = new ArrayList<>();
                for (int i = 0; i < levelCount; ++i) {
                    int level = bytes.getInt();
                    levels.add(level);
                }

                List<Double> resolutions = new ArrayList<>();
                for (int i = 0; i < levelCount; ++i) {
                    double res = bytes.getDouble();
                    resolutions.add(res);
                }
                double originX = bytes.getDouble();
                double originY = bytes.getDouble();
                double minX = bytes.getDouble();
                double minY = bytes.getDouble();
                double maxX = bytes.getDouble();
                double maxY = bytes.getDouble();


                int tileSize = bytes.getInt();

                this.mTileSize = new Sizei(tileSize, tileSize);
                this.mPyramid =  Pyramid.create(levels, resolutions, new PointF(originX, originY), mMapExtent, tileSize);
            }
        }  catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
    @Override
    public Map<TileIndex, byte[]> readTiles(List<TileIndex> tiles) {
        Map<TileIndex,byte[]> ret = new HashMap<>();
        // A null list yields an empty map rather than an exception.
        if (tiles == null) {
            return ret;
        }
        // Example: ID "{ab-12}" gives "T_{ab-12}", then "T_{ab_12}", and after brace removal
        // "T_ab_12".
        String tableName = String.format("T_%s",mStrDatasetID);
        tableName = tableName.replaceAll("-","_");
        tableName = tableName.replaceAll("\\{","");
        tableName = tableName.replaceAll("}","");
        // The table name is spliced into the SQL text, so a name with anything but letters, digits
        // and underscores returns an empty map without querying.
        if (!tableName.matches("\\w+")) {
            return new HashMap<>();
        }
        StringBuffer keyList = new StringBuffer();
        for (int i = 0; i < tiles.size(); ++i) {
            TileIndex index = tiles.get(i);
            String key = Pyramid.tileIndexToKey(index.z,index.y,index.x);
            // Each key is quoted and the keys are comma-separated to form the IN list, e.g.
            // 'k1','k2'.
            keyList.append('\'');
            keyList.append(key);
            keyList.append('\'');
            if (i!=tiles.size()-1) {
                keyList.append(',');
            }

            // Every requested index starts with a null value, so a tile that has no row in the
            // table still appears in the result, with null data.
            ret.put(index,null);
        }

        String sqlFormat = "select KEY,VALUE from %s where KEY in (%s)";
        String sql = String.format(sqlFormat,tableName,keyList);
        try (Statement stmt = mConnection.createStatement()) {
            ResultSet resultSet = stmt.executeQuery(sql);
            while (resultSet.next()) {
                String key = resultSet.getString(1);
                byte[] tileData = resultSet.getBytes(2);
                // Found rows are keyed by the index decoded back from the KEY column, not by the
                // requested object.
                int level = Pyramid.keyToLevel(key);
                int col = Pyramid.keyToCol(key);
                int row = Pyramid.keyToRow(key);
                TileIndex index = new TileIndex(level,col,row);
                ret.put(index,tileData);
            }
            return ret;
        } catch (SQLException e) {
            Logger.logger.error(e.getMessage());
            // On a database error the placeholders are dropped too, and an empty map is returned.
            return new HashMap<>();

        }
    }
    @Override
    public Map<TileIndex, Boolean> writeTiles(Map<TileIndex, byte[]> tiles) {
        return null;
    }
    @Override
    public boolean isValid() {
        // True only after a matching row was parsed, because the constructors set the pyramid and
        // tile size only inside the row loop.
        return mConnection != null && mPyramid != null && mTileSize != null;
    }
}
