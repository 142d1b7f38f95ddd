/*
 * Loads one tiled vector dataset's description from the KANQDB_TILEDDATASETS and
 * KANQDB_SPATIAL_REFERENCES tables over JDBC, looked up either by dataset ID or by name, and
 * serves its tiles from a table of its own. Each constructor runs one prepared query and copies
 * the CRS, name, style, resource, metadata and parent ID into inherited fields. It then decodes
 * the pyramid blob into levels, resolutions, origin, extent and tile size to build the Pyramid.
 * readTiles turns each TileIndex into an 18-character hex key, queries the dataset's table for
 * those keys and maps the returned blobs back by decoding each key. The connection is kept for
 * every later read, and isValid requires it, the pyramid and the tile size.
 */
package com.solmevex.kqgiscore.data.kqdb;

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

public class KQDBVectorTileDataset extends VectorTileDataset {
    /**
     * Looks the dataset up by DATASET_ID. If several rows match, each one overwrites the fields
     * and the last wins. If none match, this constructor assigns no pyramid or tile size. SQL and
     * encoding errors are rethrown wrapped in RuntimeException.
     */
    KQDBVectorTileDataset(String datasetID,Connection conn) throws RuntimeException {
        mConnection = conn;
        mStrDatasetID = datasetID;
        String sql = "SELECT  crs.SPATIALREFERENCE,ds.MINX,ds.MINY,ds.MAXX,ds.MAXY,ds.PYRAMID,ds.NAME,ds.STYLE,ds.RESOURCE,ds.EXTENDDATA,ds.PARENTDATASET FROM KANQDB_TILEDDATASETS  ds, KANQDB_SPATIAL_REFERENCES crs   WHERE ds.SRID = crs.SRID and ds.DATASET_ID=?";
        try (PreparedStatement stmt = mConnection.prepareStatement(sql)) {
            stmt.setString(1, datasetID);
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                mStrCRS = resultSet.getString(1);
                // This extent from the MINX..MAXY columns is only a starting value; it is
                // overwritten below by the extent stored in the pyramid blob.
                mMapExtent = new Rectd(resultSet.getDouble(2),resultSet.getDouble(3),resultSet.getDouble(4),resultSet.getDouble(5));
                byte[] PYRAMIDBlob = resultSet.getBytes(6);
                mStrName = resultSet.getString(7);
                // A null STYLE or EXTENDDATA column leaves the style or extend data null.
                mStrStyle = decode(resultSet.getBytes(8),"UTF-8");
                mResource = resultSet.getBytes(9);
                mStrMetaInfo = decode(resultSet.getBytes(10),"UTF-8");
                mStrParentID = resultSet.getString(11);
                // The blob is read little-endian in this order: one skipped int, an int level
                // count n, n int levels, n double resolutions, origin x and y, min x, min y, max
                // x, max y, and an int tile size. That is 60 + 12n bytes, e.g. 96 bytes for 3
                // levels. A shorter blob throws BufferUnderflowException.
                ByteBuffer bytes = ByteBuffer.allocate(PYRAMIDBlob.length);
                bytes.order(ByteOrder.LITTLE_ENDIAN);
                bytes.put(PYRAMIDBlob);
                // Rewinds after put so that reading starts at the first byte.
                bytes.position(0);
                int levelVal;
                // leading int of the pyramid blob is skipped
                levelVal = bytes.getInt();
                int levelCount = bytes.getInt();
                List<Integer> levels = new ArrayList<>();
                for (int i = 0; i < levelCount; i ++)
                {
                    levelVal = bytes.getInt();
                    levels.add(levelVal);
                }
                List<Double> resolutions = new ArrayList<>();
                double res;
                for (int i = 0; i < levelCount; i ++)
                {
                    res = bytes.getDouble();
                    resolutions.add(res);
                }
                double originX = bytes.getDouble();
                double originY = bytes.getDouble();
                double minX = bytes.getDouble();
                double minY = bytes.getDouble();
                double maxX = bytes.getDouble();
                double maxY = bytes.getDouble();
                // Overwrites the column extent in place, so the extent passed to Pyramid.create is
                // the one from the blob.
                mMapExtent.set(minX,minY,maxX,maxY);
                int tileSize = bytes.getInt();
                // Tiles are square: one int gives both width and height.
                mTileSize = new Sizei(tileSize,tileSize);
                mPyramid = Pyramid.create(levels, resolutions, new PointF(originX, originY), mMapExtent, tileSize);
            }
        }catch(SQLException e){
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Decodes the same way as the ID constructor, but matches on NAME and reads DATASET_ID from
     * column 7 instead of the name; readTiles needs that ID to find the tile table.
     */
    KQDBVectorTileDataset(Connection conn,String datasetName) throws RuntimeException {
        mConnection = conn;
        mStrName = datasetName;
        String sql = "SELECT  crs.SPATIALREFERENCE,ds.MINX,ds.MINY,ds.MAXX,ds.MAXY,ds.PYRAMID,DATASET_ID,ds.STYLE,ds.RESOURCE,ds.EXTENDDATA,ds.PARENTDATASET FROM KANQDB_TILEDDATASETS  ds, KANQDB_SPATIAL_REFERENCES crs   WHERE ds.SRID = crs.SRID and NAME=?";
        try (PreparedStatement stmt = mConnection.prepareStatement(sql)) {
            stmt.setString(1, datasetName);
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                mStrCRS = resultSet.getString(1);
                mMapExtent = new Rectd(resultSet.getDouble(2),resultSet.getDouble(3),resultSet.getDouble(4),resultSet.getDouble(5));
                byte[] PYRAMIDBlob = resultSet.getBytes(6);
                mStrDatasetID = resultSet.getString(7);
                mStrStyle = decode(resultSet.getBytes(8),"UTF-8");
                mResource = resultSet.getBytes(9);
                mStrMetaInfo = decode(resultSet.getBytes(10),"UTF-8");
                mStrParentID = resultSet.getString(11);
                ByteBuffer bytes = ByteBuffer.allocate(PYRAMIDBlob.length);
                bytes.order(ByteOrder.LITTLE_ENDIAN);
                bytes.put(PYRAMIDBlob);
                bytes.position(0);
                int levelVal;
                // leading int of the pyramid blob is skipped
                levelVal = bytes.getInt();
                int levelCount = bytes.getInt();
                List<Integer> levels = new ArrayList<>();
                for (int i = 0; i < levelCount; i ++)
                {
                    levelVal = bytes.getInt();
                    levels.add(levelVal);
                }
                List<Double> resolutions = new ArrayList<>();
                double res;
                for (int i = 0; i < levelCount; i ++)
                {
                    res = bytes.getDouble();
                    resolutions.add(res);
                }
                double originX = bytes.getDouble();
                double originY = bytes.getDouble();
                double minX = bytes.getDouble();
                double minY = bytes.getDouble();
                double maxX = bytes.getDouble();
                double maxY = bytes.getDouble();
                mMapExtent.set(minX,minY,maxX,maxY);

                int tileSize = bytes.getInt();
                mTileSize = new Sizei(tileSize,tileSize);
                mPyramid = Pyramid.create(levels, resolutions, new PointF(originX, originY), mMapExtent, tileSize);
            }
        }catch(SQLException e){
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    void clear()
    {
    }
    @Override
    protected void finalize() {
        clear();
    }
    @Override
    public boolean isValid() {
        return this.mConnection != null &&
                mPyramid != null &&
                mTileSize != null;
    }

    Connection mConnection;

    /**
     * The key is the level as 2 hex digits, then the row and the column as 8 each, lowercase and
     * zero padded. Example: level 5, row 10, column 3 gives 05 + 0000000a + 00000003 =
     * 050000000a00000003. A level above 255 takes more than two digits and shifts the fixed
     * positions that the keyTo methods read.
     */
    static String tileIndexToKey(int  nLevel,int nRow,int nCol)
    {
        String level = String.format("%02x", nLevel);
        String row = String.format("%08x", nRow);
        String col = String.format("%08x", nCol);
        String key = String.format("%s%s%s",level,row,col);
        return key;
    }

    /**
     * Parses the first two key characters as hex, so the key 050000000a00000003 gives level 5.
     */
    static int keyToLevel(String strKey)
    {
        String strLevel =  strKey.substring(0,2);
        return Integer.decode("0x" + strLevel);
    }
    /**
     * Characters 2 to 9 hold the row. Integer.decode accepts at most 0x7fffffff, so a negative
     * row, formatted as ffffffff for -1, does not parse back.
     */
    static int keyToRow(String strKey)
    {
        String str = strKey.substring(2,10);
        return Integer.decode("0x" + str);
    }

    /**
     * Characters 10 to 17 hold the column, parsed the same way as the row.
     */
    static int keyToCol(String strKey)
    {
        String str = strKey.substring(10,18);
        return Integer.decode("0x" + str);
    }

    @Override
    public Map<TileIndex, byte[]> readTiles(List<TileIndex> tiles) {
        // Every requested index is first put with a null value. Each row found is then put under
        // the index rebuilt from its KEY, so requested tiles missing from the table stay null.
        Map<TileIndex, byte[]> ret =   new HashMap<TileIndex, byte[]>();
        if(tiles == null) return ret;
        // The table name is T_ plus the dataset ID, with hyphens turned into underscores and
        // braces removed; replaceAll takes a regex, hence the escaped brace. Example: ID {ab-cd}
        // gives T_ab_cd.
        String tableName = String.format("T_%s", mStrDatasetID);
        tableName = tableName.replaceAll("-","_");
        tableName = tableName.replaceAll("\\{","");
        tableName = tableName.replaceAll("}","");
        // Builds the quoted, comma-separated IN list, such as
        // '050000000a00000003','050000000a00000004'.
        StringBuffer keyList = new StringBuffer();
        for (int i = 0; i < tiles.size(); i++) {
            TileIndex index = tiles.get(i);
            String key = tileIndexToKey(index.z,index.y,index.x);
            keyList.append('\'');
            keyList.append(key);
            keyList.append('\'');
            if (i != tiles.size() - 1)
                keyList.append(',');
            ret.put(index,null);
        }

        String sqlFormat = "select KEY,VALUE from %s where KEY in (%s)";
        String sql = String.format(sqlFormat,tableName,keyList);
        try (Statement stmt = mConnection.createStatement()) {
            ResultSet resultSet = stmt.executeQuery(sql);
            while (resultSet.next()) {
                String key = resultSet.getString(1);
                byte[] tileData = resultSet.getBytes(2);
                int level =  keyToLevel(key);
                int col = keyToCol(key);
                int row = keyToRow(key);
                TileIndex index = new TileIndex(level,col,row);
                ret.put(index, tileData);
            }
        }catch(SQLException e){
            // On a SQL error the message is logged and an empty map is returned, without the null
            // placeholders.
            Logger.logger.error(e.getMessage());
            return new HashMap<TileIndex, byte[]> ();
        }
        return ret;
    };

    @Override
    public Map<TileIndex, Boolean> writeTiles(Map<TileIndex, byte[]> tiles) {
        // With assertions enabled this throws AssertionError; otherwise it writes nothing and
        // returns null.
        assert false;
        return null;
    };
}
