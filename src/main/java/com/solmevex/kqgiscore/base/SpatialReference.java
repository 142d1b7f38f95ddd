/*
 * Wraps a GeoTools CoordinateReferenceSystem, built from WKT or an EPSG code. A null CRS marks an
 * empty reference: most queries then return a fallback value such as -1, an empty string or
 * "Unknown CRS", and the ellipsoid accessors pass the null CRS straight to GeoTools. Parse
 * failures are logged at debug level and reported as false, never thrown.
 */
package com.solmevex.kqgiscore.base;

import org.geotools.referencing.CRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.crs.ProjectedCRS;

public class SpatialReference extends KQObject{
	/**
	 * Null until an init succeeds, which is what isEmpty reports.
	 */
	CoordinateReferenceSystem mCRS;
	SpatialReference(CoordinateReferenceSystem crs) {
		mCRS = crs;
	}
	
	public SpatialReference() {
	}
	
	public SpatialReference(String wkt) {
		init(wkt);
	}
	
	public SpatialReference(int wkid) {
		init(wkid);
	}
	
	public boolean init(String wkt) {
		try {
			// On failure the previous CRS, if any, is kept.
			mCRS = CRS.parseWKT(wkt);
		} catch (FactoryException e) {
			Logger.logger.debug(e.getMessage());
			return false;
		}
		return true;
	}
	
	public boolean init(int wkid) {
		try {
			// The number is looked up as an EPSG code, for example 4326 becomes "EPSG:4326".
			mCRS = CRS.decode("EPSG:" + wkid);
		} catch (FactoryException e) {
			Logger.logger.debug(e.getMessage());
			return false;
		}
		return true;
	}
	
	public SpatialReference(SpatialReference otherCRS) {
		if (otherCRS == null || otherCRS.mCRS == null) {
			return;
		}
		// CoordinateReferenceSystem instances are immutable and can be shared
		mCRS = otherCRS.mCRS;
	}
	
	public boolean equals(SpatialReference otherCRS) {
		if (otherCRS == null) return false;
		// Two empty references compare as unequal, even to each other.
		if (mCRS == null || otherCRS.mCRS == null) return false;
		return mCRS.equals(otherCRS.mCRS);
	}
	
	// 判断两个空间参考是否相同
	public boolean isSame(SpatialReference otherCRS) {
		return this.equals(otherCRS);
	}
	
	public double seminMajorAxis() {
		return CRS.getEllipsoid(mCRS).getSemiMajorAxis();
	}
	
	public double seminMinorAxis() {
		return CRS.getEllipsoid(mCRS).getSemiMinorAxis();
	}
	
	public double inverseFlattening() {
		return CRS.getEllipsoid(mCRS).getInverseFlattening();
	}
	
	public boolean isProjected() {
		return mCRS instanceof ProjectedCRS;
	}
	
	public boolean isGeographic() {
		return mCRS instanceof GeographicCRS;
	}
	
	public boolean isEmpty() {
		return mCRS == null;
	}
	
	public boolean isValid() {
		// Returns true for any non-empty reference because of the first operand. An empty one has
		// the name "Unknown CRS", so the second operand is false too.
		return !this.isEmpty() || !this.getName().contains("Unknown");
	}
	
	public int wkid() {
		if (mCRS == null) {
			return -1;
		}
		try {
			// Returns -1 for an empty reference or a failed lookup; the true argument asks
			// GeoTools for a full scan.
			return CRS.lookupEpsgCode(mCRS, true);
		} catch (FactoryException e) {
			return -1;
		}
	}
	
	public SpatialReference baseGeographic() {
		if (mCRS == null) {
			return null;
		} else if (this.isProjected()) {
			// A projected CRS yields its base geographic CRS, and a geographic CRS yields a new
			// wrapper around the same object. Any other kind of CRS gives null.
			return new SpatialReference(((ProjectedCRS)mCRS).getBaseCRS());
		} else if (this.isGeographic()) {
			return new SpatialReference(mCRS);
		}
		return null;
	}
	
	/**
	 * Export spatial reference to WKT
	 * @return  WKT string
	 */
	public String  asWKT() {
		if (null == mCRS) {
			return "";
		}

		return mCRS.toWKT();
	}
	
	public String getName() {
		if (mCRS == null) {
			return "Unknown CRS";
		}
		return mCRS.getName().toString();
	}
	
	@Override
	public String toString() {
		return this.asWKT();
	}
}
