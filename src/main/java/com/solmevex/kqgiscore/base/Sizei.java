/*
 * Mutable integer width and height pair with public fields. Equality and hashCode both use exact
 * integer comparison, so equal sizes always hash alike.
 */
package com.solmevex.kqgiscore.base;

public class Sizei  extends KQObject {
	public int m_width;
	public int m_height;

	@Override
			public String toString() {
				return "KQSizei [m_width=" + m_width + ", m_height=" + m_height
				+ "]";
			}
	
	@Override
	public boolean equals(Object obj) { 
		if(this == obj) { 
			return true; 
		}
		if(!(obj instanceof Sizei)) { 
			return false; 
		}
		
		Sizei size = (Sizei) obj;
		// Exact integer match on both dimensions; hashCode below agrees with it.
		return this.m_width == size.m_width
				&& this.m_height == size.m_height;
	} 

	@Override
	public int hashCode() {
		// For example, 2 by 3 hashes to 31*2+3 = 65; large widths overflow and wrap silently.
		return 31 * m_width + m_height;
	}
	
	/**
	 * Both dimensions default to 0.
	 */
	public Sizei() {}
	
	public Sizei(int cx, int cy) {
		this.m_width = cx;
		this.m_height = cy;
	}
	
	public int width() {
		return this.m_width;
	}
	
	public int heigh() {
		return this.m_height;
	}
	
	public void set(int w, int h) {
		this.m_width = w;
		this.m_height = h;
	}
	public void setWidth(int w) {
		this.m_width = w;
	}
	
	public void setHeight(int h) {
		this.m_height = h;
	}
}
