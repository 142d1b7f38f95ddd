/*
 * Tiled dataset addressed by TileIndex. It reads and writes single tiles or batches, where batch
 * results come back as maps keyed by tile index, and reports tile size, pyramid and parent ID.
 */
package com.solmevex.kqgiscore.data;

import com.solmevex.kqgiscore.base.Sizei;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.data.tile.Pyramid;
import com.solmevex.kqgiscore.data.tile.TiledDatasetTileType;

import java.util.List;
import java.util.Map;

public interface ITileDataset extends IDataset {
    TiledDatasetTileType getTileDatasetType();
    byte[] readTile(TileIndex tileIndex);
    boolean writeTile(TileIndex tileIndex, byte[] tileData);
    boolean createIndexes();

    Map<TileIndex, byte[]> readTiles(List<TileIndex> tiles);
    Map<TileIndex, Boolean> writeTiles(Map<TileIndex, byte[]> tiles);

    Sizei getTileSize();
    Pyramid getPyramid();
    String getParentID();
}
