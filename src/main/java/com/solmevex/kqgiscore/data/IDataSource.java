/*
 * Data source that lists tiled catalogs and tiled datasets, the datasets keyed by a pair of
 * strings and mapped to their tile type. It opens vector or raster tile datasets by name or by ID,
 * and returns a file's raw bytes from a named dataset; FileStorageUtil uses only getContent.
 */
package com.solmevex.kqgiscore.data;

import com.solmevex.kqgiscore.base.Pair;
import com.solmevex.kqgiscore.data.tile.TiledDatasetTileType;

import java.util.List;
import java.util.Map;

public interface IDataSource extends IObject {
    Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets(String catalogName);
    Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets();
    List<String> tiledCatalogs();
    VectorTileDataset openVectorTileDataset(String name);
    RasterTileDataset openRasterTileDataset(String name);
    VectorTileDataset openVectorTileDatasetByID(String name);
    RasterTileDataset openRasterTileDatasetByID(String name);
    byte[] getContent(String datasetName, String fileName);
}
