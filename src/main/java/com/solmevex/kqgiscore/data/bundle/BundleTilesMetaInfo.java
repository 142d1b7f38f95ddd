/*
 * Holds the tiling metadata of a bundle cache: coordinate system, tile origin, tile width and
 * height, DPI, levels of detail, bounding box, storage and tile formats, packet size and a
 * validity flag. Every field is public and mutable, and the bundle datasets read the fields
 * directly to build their extent, tile size and pyramid. The constructors only assign values and
 * never check or derive anything.
 */
package com.solmevex.kqgiscore.data.bundle;

import com.solmevex.kqgiscore.base.PointF;
import com.solmevex.kqgiscore.base.Rectd;

import java.util.ArrayList;
import java.util.List;

public class BundleTilesMetaInfo {

    /**
     * One level of detail. The bundle datasets parse m_strID with Integer.valueOf as the level
     * number, so a non-numeric ID makes their construction throw.
     */
    public static class LODInfo {
        public String  m_strID;
        public double  m_dScale = 1;
        public double  m_dResolution = 0;
    };
    public String m_strCRS = "";
    public PointF m_oOrigin = new PointF();
    public int    m_nCols = 256;
    public int    m_nRows = 256;
    public int    m_nDPI = 96;
    public List<LODInfo> m_listLODInfos = new ArrayList<>();
    public Rectd   m_oBindingBox =new Rectd();
    public String m_strStorageFormat = "esriMapCacheStorageModeCompactV2";
    public String m_strCacheTileFormat = "";
    public int m_nPacketSize = 128;
    public boolean m_bValid = false;

    public BundleTilesMetaInfo() {
    }

    /**
     * Assigns each argument directly, so the list, origin and box are shared with the caller
     * rather than copied.
     */
    public BundleTilesMetaInfo(String strCRS,
                            PointF oOrigin,
                            int nCols,
                            int nRows,
                            int nDPI,
                            List<LODInfo> listLODInfos,
                            Rectd oBindingBox,
                            String strStorageFormat,
                            String strCacheTileFormat,
                            int nPacketSize,
                            boolean bValid) {
        m_strCRS = strCRS;
        m_oOrigin = oOrigin;
        m_nCols = nCols;
        m_nRows = nRows;
        m_nDPI = nDPI;
        m_listLODInfos = listLODInfos;
        m_oBindingBox = oBindingBox;
        m_strStorageFormat = strStorageFormat;
        m_strCacheTileFormat = strCacheTileFormat;
        m_nPacketSize = nPacketSize;
        m_bValid = bValid;
    }
    public BundleTilesMetaInfo(String strCRS, PointF oOrigin, List<LODInfo> listLODInfos, Rectd oBindingBox) {
        // Fills in packet size 128, tile format MIXED, storage mode compact V2, 256 by 256 tiles
        // and 96 DPI.
        this(strCRS,oOrigin,listLODInfos,oBindingBox,128,"MIXED","esriMapCacheStorageModeCompactV2",256,256,96);
    }
    public BundleTilesMetaInfo(String strCRS, PointF oOrigin, List<LODInfo> listLODInfos, Rectd oBindingBox,int dpi) {
        this(strCRS,oOrigin,listLODInfos,oBindingBox,128,"MIXED","esriMapCacheStorageModeCompactV2",256,256,dpi);
    }
    /**
     * Always sets m_bValid to true. The version argument becomes m_strStorageFormat, and the tile
     * format comes before it here, the reverse of the eleven-argument constructor.
     */
    public BundleTilesMetaInfo( String strCRS,
                                PointF oOrigin,
                                List<LODInfo> listLODInfos,
                                Rectd oBindingBox,
                                int nPacketSize,
                                String cacheTileFormat,
                                String version,
                                int cols,
                                int rows,
                                int dpi) {
        m_strCRS = strCRS;
        m_oOrigin = oOrigin;
        m_listLODInfos = listLODInfos;
        m_nCols = cols;
        m_nRows = rows;
        m_nDPI = dpi;
        m_oBindingBox = oBindingBox;
        m_strStorageFormat = version;
        m_bValid = true;
        m_strCacheTileFormat = cacheTileFormat;
        m_nPacketSize = nPacketSize;
    }
}
