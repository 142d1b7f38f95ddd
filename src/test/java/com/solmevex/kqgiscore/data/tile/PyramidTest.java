package com.solmevex.kqgiscore.data.tile;

import com.solmevex.kqgiscore.base.PointF;
import com.solmevex.kqgiscore.base.Rectd;
import com.solmevex.kqgiscore.base.Sizei;
import com.solmevex.kqgiscore.base.TileIndex;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PyramidTest {
    static final double HALF = 20037508.342789244;
    static final double RES0 = 156543.03392804097;

    static Pyramid webMercator() {
        return Pyramid.create(WellknownPyramid.eWebMercatorPyramid, 0, 3, new Rectd(-HALF, -HALF, HALF, HALF), 256);
    }

    @Test
    void wellKnownModels() {
        Pyramid mercator = webMercator();
        assertEquals(List.of(0, 1, 2, 3), mercator.getListLevelID());
        assertEquals(RES0, mercator.getListResolution().get(0), 1e-6);
        assertEquals(RES0 / 8, mercator.resolutionX(3), 1e-6);
        assertEquals(1, mercator.directionX(2));
        assertEquals(-1, mercator.directionY(2));

        Pyramid degrees = Pyramid.create(WellknownPyramid.e180DegreePyramid, -1, 1, new Rectd(-180, -90, 180, 90), 256);
        assertEquals(List.of(-1, 0, 1), degrees.getListLevelID());
        assertEquals(List.of(360.0 / 256, 180.0 / 256, 90.0 / 256), degrees.getListResolution());
        assertEquals(new Rectd(-180, -90, 0, 90), degrees.tileExtent(0, 0, 0));
    }

    @Test
    void pointToTileAndPixel() {
        Pyramid pyramid = webMercator();
        TileIndex index = new TileIndex();
        Sizei pixel = new Sizei();
        assertTrue(pyramid.tileIndex(2, 5000000, -5000000, index, pixel));
        assertEquals(new TileIndex(2, 2, 2), index);
        assertEquals(new Sizei(127, 128), pixel);
        // a point on the tile's origin row lies in its last pixel row
        assertTrue(pyramid.tileIndex(2, 5000000, 0, index, pixel));
        assertEquals(new TileIndex(2, 2, 2), index);
        assertEquals(new Sizei(127, 255), pixel);
    }

    @Test
    void tileExtentsAndRanges() {
        Pyramid pyramid = webMercator();
        // a later pyramid with other tiles leaves this one as it was
        Pyramid.create(WellknownPyramid.e180DegreePyramid, 0, 1, new Rectd(-180, -90, 180, 90), 512);
        Rectd tile = pyramid.tileExtent(1, 0, 1);
        assertEquals(new Rectd(0, 0, HALF, HALF), tile);
        assertEquals(new Rectd(-HALF, -HALF, HALF, HALF), pyramid.tileExtentRange(1, 0, 0, 1, 1));

        TileIndex from = new TileIndex(), to = new TileIndex();
        assertTrue(pyramid.tileIndexRange(new Rectd(-10000000, -10000000, 10000000, 10000000), 2, from, to));
        assertEquals(new TileIndex(2, 1, 1), from);
        assertEquals(new TileIndex(2, 2, 2), to);
        // a rectangle lying exactly on one tile's borders covers that tile alone
        assertTrue(pyramid.tileIndexRange(pyramid.tileExtent(2, 1, 2), 2, from, to));
        assertEquals(new TileIndex(2, 2, 1), from);
        assertEquals(new TileIndex(2, 2, 1), to);
    }

    @Test
    void originsAwayFromZero() {
        assertEquals(PyramidOriginLocation.eNorthWest, webMercator().originLocation());

        // origin at the top left of a projected extent, east and north of zero
        Pyramid projected = Pyramid.create(List.of(0), List.of(1.0), new PointF(1000, 2024), new Rectd(1000, 1000, 2024, 2024), 256);
        assertEquals(new Rectd(1000, 1768, 1256, 2024), projected.tileExtent(0, 0, 0));
        assertEquals(1, projected.directionX(0));

        // origin at the top right: rows still count down from it
        Pyramid northEast = Pyramid.create(List.of(0), List.of(4.0), new PointF(1024, 1024), new Rectd(0, 0, 1024, 1024), 256);
        assertEquals(PyramidOriginLocation.eNorthEast, northEast.originLocation());
        TileIndex index = new TileIndex();
        assertTrue(northEast.tileIndex(0, 1000, 1000, index, null));
        assertEquals(new TileIndex(0, 0, 0), index);
    }

    @Test
    void levelsForAResolution() {
        Pyramid pyramid = webMercator();
        assertEquals(1, pyramid.bestLevel(70000));
        assertEquals(3, pyramid.bestLevel(1));
        assertEquals(1.5, pyramid.preciseLevel(RES0 / 2 / Math.sqrt(2)), 1e-9);
        assertEquals(0, pyramid.preciseLevel(RES0 * 4));
        assertEquals(3, pyramid.preciseLevel(1));
        assertEquals(1, pyramid.bestTopLevel(15000000));
    }

    @Test
    void tileKeysAndTheirInverses() {
        String key = Pyramid.tileIndexToKey(3, 5, 10);
        assertEquals("03000000050000000a", key);
        assertEquals(3, Pyramid.keyToLevel(key));
        assertEquals(5, Pyramid.keyToRow(key));
        assertEquals(10, Pyramid.keyToCol(key));

        for (TileIndex tile : List.of(new TileIndex(0, 0, 0), new TileIndex(3, 5, 2), new TileIndex(12, 4000, 1234))) {
            long code = Pyramid.tileIndexToKeyV3(tile.z, tile.x, tile.y);
            assertEquals(tile.z, Pyramid.keyToLevelV3(code));
            TileIndex back = new TileIndex();
            Pyramid.keyToZXYV3(code, back);
            assertEquals(tile, back);
        }
        assertEquals(3L << 58, Pyramid.tileIndexToKeyV3(3, 0, 0));
    }
}
