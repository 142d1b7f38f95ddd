/*
 * Loads one vector tiled dataset's metadata by DATASET_ID from KANQDB_TILEDDATASETS, including
 * style, resource bytes, meta info and parent ID, and reads its tiles from a per-dataset key/value
 * table. The constructor decodes the little-endian PYRAMID blob into a Pyramid and a square tile
 * size. readTiles turns each TileIndex into an 18-character hex key with the static helpers at the
 * end, and parses returned keys back with their inverses. Callers check isValid after
 * construction, because an unknown ID leaves the pyramid unset without throwing.
 */
package com.solmevex.kqgiscore.data.Oracle;

import com.solmevex.kqgiscore.base.Logger;
import com.solmevex.kqgiscore.base.PointF;
import com.solmevex.kqgiscore.base.Rectd;
import com.solmevex.kqgiscore.base.Sizei;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.data.VectorTileDataset;
import com.solmevex.kqgiscore.data.tile.Pyramid;

import java.io.UnsupportedEncodingException;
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

public class KQOracleVectorTileDataset extends VectorTileDataset {
    Connection mConnection;

    /**
     * Any SQLException or unsupported charset is rethrown as RuntimeException. If several rows
     * match, the last one's values are kept.
     */
    KQOracleVectorTileDataset(String datasetID, Connection conn) throws RuntimeException {
        mConnection = conn;
        mStrDatasetID = datasetID;

        String sql = "SELECT  crs.SPATIALREFERENCE,ds.MINX,ds.MINY,ds.MAXX,ds.MAXY,ds.PYRAMID,ds.\"NAME\",ds.STYLE,ds.\"RESOURCE\",ds.EXTENDDATA,ds.PARENTDATASET " +
                "FROM KANQDB_TILEDDATASETS  ds, KANQDB_SPATIAL_REFERENCES crs " +
                "  WHERE ds.SRID = crs.SRID and ds.DATASET_ID=?";

        try (PreparedStatement stmt = mConnection.prepareStatement(sql)) {
            stmt.setString(1, datasetID);
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                mStrCRS = resultSet.getString(1);
                mMapExtent = new Rectd(resultSet.getDouble(2), resultSet.getDouble(3), resultSet.getDouble(4), resultSet.getDouble(5));
                byte[] PYRAMIDBlob = resultSet.getBytes(6);
                mStrName = resultSet.getString(7);
                // STYLE and EXTENDDATA are read as bytes and passed to decode with UTF-8 to become
                // strings, while RESOURCE is kept as raw bytes.
                mStrStyle = decode(resultSet.getBytes(8), "UTF-8");
                mResource = resultSet.getBytes(9);
                mStrMetaInfo = decode(resultSet.getBytes(10), "UTF-8");
                mStrParentID = resultSet.getString(11);

                // The blob holds version, level count n, n int levels, n double resolutions,
                // origin X and Y, four extent doubles and the tile size, all little-endian: 60 +
                // 12n bytes.
                ByteBuffer bytes = ByteBuffer.allocate(PYRAMIDBlob.length);
                bytes.order(ByteOrder.LITTLE_ENDIAN);
                bytes.put(PYRAMIDBlob);
                bytes.position(0);
                int mTileVersion = bytes.getInt();
                int levelCount = bytes.getInt();
                List<Integer> levels = new ArrayList<>();
                for (int i = 0; i < levelCount; i++) {
                    int level = bytes.getInt();
                    levels.add(level);
                }

                List<Double> resolutions = new ArrayList<>();
                for (int i = 0; i < levelCount; i++) {
                    double res = bytes.getDouble();
                    resolutions.add(res);
                }
                double originX = bytes.getDouble();
                double originY = bytes.getDouble();
                double minX = bytes.getDouble();
                double minY = bytes.getDouble();
                double maxX = bytes.getDouble();
                double maxY = bytes.getDouble();
                // The extent stored in the blob replaces the one built from the columns above
                // before the pyramid is created, so Pyramid.create sees the blob's extent.
                mMapExtent.set(minX, minY, maxX, maxY);
                int tileSize = bytes.getInt();

                mTileSize = new Sizei(tileSize, tileSize);
                mPyramid = Pyramid.create(levels, resolutions, new PointF(originX, originY), mMapExtent, tileSize);
            }

            resultSet.close();
            stmt.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return;
    }

    /**
     * Every requested index gets an entry, null until a row with its key is found. A null list and
     * an SQL error both yield an empty map.
     */
    @Override
    public Map<TileIndex, byte[]> readTiles(List<TileIndex> tiles) {
        Map<TileIndex, byte[]> ret = new HashMap<>();
        if (tiles == null) {
            return ret;
        }

        // The table name is T_ plus the ID with '-' replaced by '_' and braces removed; for
        // example, {ab-cd} gives T_ab_cd.
        String tableName = String.format("T_%s", mStrDatasetID);
        tableName = tableName.replaceAll("-", "_").replaceAll("\\{", "").replaceAll("}", "");

        StringBuffer keyList = new StringBuffer();
        for (int i = 0; i < tiles.size(); i++) {
            TileIndex index = tiles.get(i);
            // index.y fills the row slot of the key and index.x the column slot.
            String key = tileIndexToKey(index.z, index.y, index.x);
            keyList.append('\'');
            keyList.append(key);
            keyList.append('\'');
            if (i != tiles.size() - 1) {
                keyList.append(',');
            }

            ret.put(index, null);
        }

        String sqlFormat = "select KEY,VALUE from %s where KEY in (%s)";
        String sql = String.format(sqlFormat, tableName, keyList);

        try (Statement stmt = mConnection.createStatement()) {
            ResultSet resultSet = stmt.executeQuery(sql);
            while (resultSet.next()) {
                String key = resultSet.getString(1);
                byte[] tileData = resultSet.getBytes(2);
                int level = keyToLevel(key);
                int col = keyToCol(key);
                int row = keyToRow(key);

                TileIndex index = new TileIndex(level, col, row);
                ret.put(index, tileData);
            }

            resultSet.close();
            stmt.close();
        } catch (SQLException e) {
            Logger.logger.error(e.getMessage());
            return new HashMap<>();
        }

        return ret;
    }

    @Override
    public Map<TileIndex, Boolean> writeTiles(Map<TileIndex, byte[]> tiles) {
        return null;
    }

    @Override
    public boolean isValid() {
        return mConnection != null && mPyramid != null && mTileSize != null;
    }

    /**
     * Builds the key as two hex digits of level, then eight of row, then eight of column,
     * zero-padded and lowercase. Example: level 3, row 5, column 10 gives 03000000050000000a. The
     * parsers below use fixed offsets, which line up only while the level fits in two hex digits
     * (0–255).
     */
    static String tileIndexToKey(int nLevel, int nRow, int nCol) {
        String level = String.format("%02x", nLevel);
        String row = String.format("%08x", nRow);
        String col = String.format("%08x", nCol);
        String key = String.format("%s%s%s", level, row, col);
        return key;
    }

    /**
     * Reads characters 0–1 as hex, so the example key 03000000050000000a gives 3.
     */
    static int keyToLevel(String strKey) {
        String strLevel = strKey.substring(0, 2);
        return Integer.decode("0x" + strLevel);
    }

    /**
     * Reads characters 2–9, so the example key gives row 5. Integer.decode rejects values above
     * 0x7fffffff, so a key made from a negative row throws NumberFormatException.
     */
    static int keyToRow(String strKey) {
        String str = strKey.substring(2, 10);
        return Integer.decode("0x" + str);
    }

    /**
     * Reads characters 10–17, so the example key gives column 10. A key shorter than 18 characters
     * throws StringIndexOutOfBoundsException.
     */
    static int keyToCol(String strKey) {
        String str = strKey.substring(10, 18);
        return Integer.decode("0x" + str);
    }
}
