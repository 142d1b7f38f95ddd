/*
 * Extends a tile index (level z, column x, row y) with two more key parts, h and t, so tiles at
 * the same position but with different h or t count as different keys in hash maps.
 */
package com.solmevex.kqgiscore.base;

public class TileIndexHT extends TileIndex {
    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative one.
     */
    public double h = Double.MIN_VALUE;
    public long t = Long.MIN_VALUE;
    public TileIndexHT() {
    }

    public TileIndexHT(int z, int i, int j, double h, long t) {
        this.z = z;
        this.x = i;
        this.y = j;
        this.h = h;
        this.t = t;
    }
    @Override
    public int hashCode() {
        // %f rounds h to six decimals, so h values 1.0000001 and 1.0000002 both format as 1.000000
        // and share a hash, while equals still tells them apart.
        String str = String.format("%d/%d/%d/%f/%d", z, x, y, h, t);
        return str.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TileIndexHT tileIndex = (TileIndexHT) o;
        return z == tileIndex.z && x == tileIndex.x && y == tileIndex.y && h ==  tileIndex.h && t == tileIndex.t;
    }

    @Override
    public String toString() {
        return "TileIndexHT{" +
                "z=" + z +
                ", x=" + x +
                ", y=" + y +
                ", h=" + h +
                ", t=" + t +
                '}';
    }

}
