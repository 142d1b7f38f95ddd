package com.solmevex.kqgiscore.base;

/**
 * 基础GIS地理数据类
 */

public class BaseGis {
	/** 地球椭球体面，长半轴读数 = 6378137 */
	public static double        WGS84_EARTH_RADIUS = 6378137.0;
}

/* vim: set ts=4 sw=4 nu expandtab: */
