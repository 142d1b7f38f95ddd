/*
 * Exposes a bundle directory as a vector tile dataset. It builds CRS, extent, tile size and
 * pyramid from the bundle metadata exactly as the raster variant does. It also loads the resource,
 * style and extended metadata from the same base path. Tile reads are passed straight to
 * ArcBundleUtils.
 */
package com.solmevex.kqgiscore.data.bundle;

import com.solmevex.kqgiscore.base.Sizei;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.data.VectorTileDataset;
import com.solmevex.kqgiscore.data.tile.Pyramid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KQBundleVectorTileDataset extends VectorTileDataset {
    String m_basePath;

    /**
     * When getMetaInfo returns null, nothing is loaded and isValid is false. A non-numeric level
     * ID throws NumberFormatException.
     */
    KQBundleVectorTileDataset(String basePath) throws RuntimeException{
        m_basePath = basePath;
        BundleTilesMetaInfo metaInfo = ArcBundleUtils.getMetaInfo(basePath);
        if (null!=metaInfo){
            mStrCRS = metaInfo.m_strCRS;
            mMapExtent = metaInfo.m_oBindingBox;
            // Sizei receives the row count first, then the column count, and the pyramid below
            // uses the row count alone as its tile size.
            mTileSize = new Sizei(metaInfo.m_nRows,metaInfo.m_nCols);
            List<Integer> levels = new ArrayList<>();
            List<Double> resolutions = new ArrayList<>();
            for (int i=0;i<metaInfo.m_listLODInfos.size();++i){
                BundleTilesMetaInfo.LODInfo info = metaInfo.m_listLODInfos.get(i);
                levels.add(Integer.valueOf(info.m_strID));
                resolutions.add(info.m_dResolution);
            }
            mPyramid = Pyramid.create(levels,resolutions,metaInfo.m_oOrigin,mMapExtent,metaInfo.m_nRows);
            // These three lookups run only when metadata was found, so an invalid dataset also
            // leaves resource, style and extended data unset.
            mResource = ArcBundleUtils.getResource(basePath);
            mStrStyle = ArcBundleUtils.getStyle(basePath);
            mStrMetaInfo = ArcBundleUtils.getExtendData(basePath);
        }
    }

    @Override
    public boolean isValid() {
        return null != mPyramid && null != mTileSize;
    }

    @Override
    public Map<TileIndex, byte[]> readTiles(List<TileIndex> tiles) {
        // The result is whatever ArcBundleUtils returns for these indices from the base path.
        Map<TileIndex, byte[]> ret = ArcBundleUtils.getTiles(m_basePath,tiles);
        return ret;
    }

    @Override
    public Map<TileIndex, Boolean> writeTiles(Map<TileIndex, byte[]> tiles) {
        assert false;
        return null;
    }
}
