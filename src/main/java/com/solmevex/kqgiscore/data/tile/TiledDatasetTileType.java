/*
 * Lists the kinds of content a tiled dataset can hold, each with a fixed integer code. fromInt and
 * toEnum turn a code back into its constant by linear search and return null for any unmatched
 * code.
 */
package com.solmevex.kqgiscore.data.tile;

import com.solmevex.kqgiscore.base.EnumInterface;

public enum TiledDatasetTileType implements EnumInterface<TiledDatasetTileType>{
    Raster(0),
    Vector(1),
    Scene(2),
    Elevation(3),
    /**
     * The unknown kind uses 100, not 4, so the codes are not contiguous and cannot be used as
     * indexes into values().
     */
    UnKnown(100),
    ;

    public int m_iValue = 0;

    TiledDatasetTileType(int iVal)
    {
        m_iValue = iVal;
    }

    public int valueOf()
    {
        return m_iValue;
    }

    public static TiledDatasetTileType fromInt(int value)
    {
        TiledDatasetTileType[] values = TiledDatasetTileType.values();
        for(TiledDatasetTileType e : values)
        {
            if(e.m_iValue == value)
                return e;
        }
        return null;
    }

    @Override
    public TiledDatasetTileType toEnum(int v) {
        for(TiledDatasetTileType e : TiledDatasetTileType.values()){
            if(v == e.m_iValue) return e;
        }
        return null;
    }
}
