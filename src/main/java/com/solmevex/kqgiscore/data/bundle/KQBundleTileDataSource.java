/*
 * Serves datasets from a single bundle base path. The catalog and ID-based lookups always answer
 * with empty collections or null. The two open-by-name methods ignore the name and build a new
 * bundle dataset from the stored path. They log any RuntimeException at debug level and return
 * null instead.
 */
package com.solmevex.kqgiscore.data.bundle;

import com.solmevex.kqgiscore.base.Logger;
import com.solmevex.kqgiscore.base.Pair;
import com.solmevex.kqgiscore.data.IDataSource;
import com.solmevex.kqgiscore.data.RasterTileDataset;
import com.solmevex.kqgiscore.data.VectorTileDataset;
import com.solmevex.kqgiscore.data.tile.TiledDatasetTileType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KQBundleTileDataSource implements IDataSource {

    String m_basePath;
    Connection mConnection;

    public KQBundleTileDataSource(String basePath) throws RuntimeException {
        // Only stores the path. Reading the bundle is deferred until a dataset is opened.
        m_basePath = basePath;
    }
    @Override
    public List<String> tiledCatalogs() {
        List<String> list = new ArrayList<>();
        return list;
    }

    @Override
    public VectorTileDataset openVectorTileDatasetByID(String datasetID) {
        return null;
    }

    @Override
    public RasterTileDataset openRasterTileDatasetByID(String datasetID) {
        return null;
    }

    @Override
    public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets() {
        // An empty catalog name stands for all catalogs, which here is still an empty map.
        return this.tiledDatasets("");
    }

    @Override
    public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets(String tiledCatalogName) {
        Map<Pair<String, String>, TiledDatasetTileType> ret = new HashMap<>();
        return ret;
    }

    @Override
    public VectorTileDataset openVectorTileDataset(String datasetName) {
        VectorTileDataset dataset = null;
        try {
            // Each call builds a new dataset and reads the metadata again. Unlike the database
            // source, the result is not checked with isValid, so a bundle without metadata comes
            // back non-null but invalid.
            dataset = new KQBundleVectorTileDataset(m_basePath);
        }catch (RuntimeException e){
            Logger.logger.debug(e.getMessage());
            dataset = null;
        }
        return dataset;
    }

    @Override
    public RasterTileDataset openRasterTileDataset(String datasetName) {
        RasterTileDataset dataset = null;
        try {
            // Same as the vector case: the name is ignored, and an invalid dataset is still
            // returned rather than null.
            dataset = new KQBundleRasterTileDataset(m_basePath);
        }catch (RuntimeException e){
            Logger.logger.debug(e.getMessage());
            dataset = null;
        }
        return dataset;
    }


    @Override
    public byte[] getContent(String collectionName, String fileName) {
        return null;
    }
}
