/*
 * Exposes a bundle directory as a raster tile dataset. The constructor reads the metadata once
 * through ArcBundleUtils and turns it into CRS, extent, tile size and a pyramid. Tile reads are
 * passed straight to ArcBundleUtils with the same base path.
 */
package com.solmevex.kqgiscore.data.bundle;

import com.solmevex.kqgiscore.base.Sizei;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.data.RasterTileDataset;
import com.solmevex.kqgiscore.data.tile.Pyramid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KQBundleRasterTileDataset extends RasterTileDataset {
    String m_basePath;

    /**
     * If getMetaInfo returns null, every field stays unset and isValid reports false. A
     * non-numeric level ID throws NumberFormatException, which the data source catches.
     */
    KQBundleRasterTileDataset(String basePath) throws RuntimeException{
        m_basePath = basePath;
        BundleTilesMetaInfo metaInfo = ArcBundleUtils.getMetaInfo(basePath);
        if (null!=metaInfo){
            mStrCRS = metaInfo.m_strCRS;
            mMapExtent = metaInfo.m_oBindingBox;
            // Sizei receives the row count first, then the column count.
            mTileSize = new Sizei(metaInfo.m_nRows,metaInfo.m_nCols);
            List<Integer> levels = new ArrayList<>();
            List<Double> resolutions = new ArrayList<>();
            for (int i=0;i<metaInfo.m_listLODInfos.size();++i){
                BundleTilesMetaInfo.LODInfo info = metaInfo.m_listLODInfos.get(i);
                levels.add(Integer.valueOf(info.m_strID));
                resolutions.add(info.m_dResolution);
            }
            // The pyramid gets the row count as its tile size, so a non-square tile uses only its
            // height here.
            mPyramid = Pyramid.create(levels,resolutions,metaInfo.m_oOrigin,mMapExtent,metaInfo.m_nRows);
        }
    }


    @Override
    public boolean isValid() {
        return null != mPyramid && null != mTileSize;
    }

    @Override
    public Map<TileIndex, byte[]> readTiles(List<TileIndex> tiles) {
        Map<TileIndex, byte[]> ret = ArcBundleUtils.getTiles(m_basePath,tiles);
        return ret;
    }

    @Override
    public Map<TileIndex, Boolean> writeTiles(Map<TileIndex, byte[]> tiles) {
        assert false;
        return null;
    }
}
