/*
 * Lists the four corners where a pyramid's origin can sit, each with a fixed integer code.
 * Pyramid.originLocation picks one by comparing its origin with its far corner. fromInt and toEnum
 * map a code back to its constant by linear search and return null for any code that matches none.
 */
package com.solmevex.kqgiscore.data.tile;

import com.solmevex.kqgiscore.base.EnumInterface;

/**
 * 金字塔原点位置
 *
 */
public enum PyramidOriginLocation implements EnumInterface<PyramidOriginLocation> {
    eNorthWest(0),  //左上
    eNorthEast(1),  //右上
    eSouthWest(2),  //左下
    eSouthEast(3);  //右下

    public int m_iValue = 0;
    PyramidOriginLocation(int iVal)
    {
        m_iValue = iVal;
    }
    public int valueOf()
    {
        return m_iValue;
    }

    public static PyramidOriginLocation fromInt(int value)
    {
        PyramidOriginLocation[] values = PyramidOriginLocation.values();
        for(PyramidOriginLocation e : values)
        {
            if(e.m_iValue == value)
                return e;
        }
        return null;
    }

    @Override
    public PyramidOriginLocation toEnum(int v) {
        for(PyramidOriginLocation e : PyramidOriginLocation.values()){
            if(v == e.m_iValue) return e;
        }
        return null;
    }
}
