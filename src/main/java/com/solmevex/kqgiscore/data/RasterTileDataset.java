/*
 * Base for raster tile datasets. It holds descriptive fields that subclasses fill in, and turns
 * single-tile reads and writes into one-element calls to readTiles, writeTiles and readTilesHT,
 * which come from subclasses. The HT read path addresses tiles with the extra h and t keys of
 * TileIndexHT, and hasH and hasT report the flags for them. Removal, validity, index creation and
 * connection info get fixed answers here.
 */
package com.solmevex.kqgiscore.data;

import com.solmevex.kqgiscore.base.Rectd;
import com.solmevex.kqgiscore.base.Sizei;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.base.TileIndexHT;
import com.solmevex.kqgiscore.data.tile.Pyramid;
import com.solmevex.kqgiscore.data.tile.TiledDatasetTileType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract public class RasterTileDataset implements ITileDataset {
    protected String mStrDatasetID;
    protected String mStrName;
    protected Rectd mMapExtent;
    protected String mStrCRS;
    protected Sizei mTileSize;
    protected Pyramid mPyramid;
    protected String mStrParentID = "";
    /**
     * Both start false; nothing in this class sets them.
     */
    protected boolean mhasH = false, mhasT = false;


    public DatasetType getType(){return DatasetType.Dataset_TiledDataset;};
    public String getParentID()
    {
        return mStrParentID;

    }
    public String getName()
    {
        return mStrName;
    }

    public boolean remove() {
        return false;
    }

    public boolean isValid() {
        return false;
    }

    public String getConnectionInfo() {
        return null;
    }

    public Rectd getExtent() {
        return mMapExtent;
    }

    public String getSpatialCRS() {
        return mStrCRS;
    }

    public TiledDatasetTileType getTileDatasetType() {
        return TiledDatasetTileType.Raster;
    }

    /**
     * Returns null for a null index, for an empty result map, or when the map has no entry for
     * this key. The lookup matches keys through TileIndex's equals and hashCode.
     */
    public byte[] readTile(TileIndex tileIndex) {
        if (tileIndex == null) {
            return null;
        }
        List<TileIndex> tiles = new ArrayList<TileIndex>();
        tiles.add(tileIndex);
        Map<TileIndex, byte[]> res = readTiles(tiles);
        if (res.size() == 0) {
            return null;
        }
        return res.get(tileIndex);
    }

    /**
     * With the readTilesHT below, which answers with an empty map, this returns null for every
     * index unless readTilesHT is overridden.
     */
    public byte[] readTileHT(TileIndexHT tileIndex) {
        if (tileIndex == null) {
            return null;
        }

        List<TileIndexHT> tiles = new ArrayList<TileIndexHT>();
        tiles.add(tileIndex);
        Map<TileIndexHT, byte[]> res = readTilesHT(tiles);
        if (res.size() == 0) {
            return null;
        }
        return res.get(tileIndex);
    }

    /**
     * Returns false for a null index or when writeTiles reports nothing; otherwise returns the
     * flag writeTiles recorded for this index.
     */
    public boolean writeTile(TileIndex tileIndex, byte[] tileData) {
        if (tileIndex == null) {
            return false;
        }
        Map<TileIndex, byte[]> tiles = new HashMap<TileIndex, byte[]>();
        tiles.put(tileIndex, tileData);
        Map<TileIndex, Boolean> res = writeTiles(tiles);
        if (res.size() == 0) {
            return false;
        }
        return res.get(tileIndex);
    }

    public boolean createIndexes() {
        return false;
    }

    public Sizei getTileSize() {
        return mTileSize;
    }

    public Pyramid getPyramid() {
        return mPyramid;
    }
    public boolean hasH() {
        return mhasH;
    }
    public boolean hasT() {
        return mhasT;
    }

    /**
     * Default answer: an empty map, whatever the input.
     */
    public Map<TileIndexHT, byte[]> readTilesHT( List<TileIndexHT> tiles){
        Map<TileIndexHT, byte[]> maptiles = new HashMap<TileIndexHT, byte[]>();
        return maptiles;
    }
}
