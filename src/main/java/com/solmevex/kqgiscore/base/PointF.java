/*
 * Mutable 2D point with public double fields. equals treats two points as the same when each
 * coordinate differs by at most 1e-6, using KQMath.equal. clone returns a new, independent point.
 */
package com.solmevex.kqgiscore.base;

public class PointF {
	public double  m_x;
	public double  m_y;
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof PointF)) return false;
		PointF pointF = (PointF) o;
		// The tolerance is absolute: (0,0) equals (0.0000005,0) but not (0.00001,0).
		return KQMath.equal(m_x, pointF.m_x) && KQMath.equal(m_y, pointF.m_y);
	}
	
	@Override
	public Object clone() {
		return new PointF(m_x, m_y);
	}
	
	@Override
	public String toString() {
		return String.format("( %f,%f )", m_x, m_y);
	}
	
	public PointF() {
	}
	
	public PointF(double x, double y) {
		this.m_x = x;
		this.m_y = y;
	}
	
	public void set(double x, double y) {
		this.m_x = x;
		this.m_y = y;
	}
	
	public double getX() {
		return m_x;
	}
	
	public double getY() {
		return m_y;
	}
}
