package com.solmevex.kqgiscore.base;

/**
 * Tile index z/x/y. Results are keyed by TileIndex and looked up with a new index, so equality is
 * on z, x and y; h and t are read only when hasH, hasT or hasHT is set.
 */
public class TileIndex {
    public int z;
    public int x;
    public int y;
    public double h;
    public long t;
    public boolean hasH = false;
    public boolean hasT = false;
    public boolean hasHT = false;

    public TileIndex() {
    }

    public TileIndex(int z, int x, int y) {
        set(z, x, y);
    }

    public void set(int z, int x, int y) {
        this.z = z;
        this.x = x;
        this.y = y;
    }

    @Override
    public int hashCode() {
        // Only z, x and y feed the hash, so it agrees with equals. For z 1, x 0, y 1 it is (1 * 31
        // + 0) * 31 + 1 = 962.
        return (z * 31 + x) * 31 + y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TileIndex tileIndex = (TileIndex) o;
        // h, t and the has flags are ignored, so indices that differ only in height or time are
        // the same key.
        return z == tileIndex.z && x == tileIndex.x && y == tileIndex.y;
    }
}
