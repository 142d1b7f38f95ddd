/*
 * Lists the predefined pyramid models that Pyramid.create and wellknownPyramid branch on: Web
 * Mercator, in metres with one level-0 tile, and the 180-degree model, in degrees from level -1.
 * fromInt and toEnum return null for any code that matches neither.
 */
package com.solmevex.kqgiscore.data.tile;

import com.solmevex.kqgiscore.base.EnumInterface;

/**
 * 已知金字塔模型
 *
 */
public enum WellknownPyramid implements EnumInterface<WellknownPyramid> {
    eWebMercatorPyramid(0),                   //球形墨卡托
    e180DegreePyramid(1);                     //180度

    public int m_iValue = 0;
    WellknownPyramid(int iVal)
    {
        m_iValue = iVal;
    }
    public int valueOf()
    {
        return m_iValue;
    }

    public static WellknownPyramid fromInt(int value)
    {
        WellknownPyramid[] values = WellknownPyramid.values();
        for(WellknownPyramid e : values)
        {
            if(e.m_iValue == value)
                return e;
        }
        return null;
    }

    @Override
    public WellknownPyramid toEnum(int v) {
        for(WellknownPyramid e : WellknownPyramid.values()){
            if(v == e.m_iValue) return e;
        }
        return null;
    }
}
