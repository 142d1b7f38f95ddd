/*
 * Checks small base helpers: enum lookup by numeric code, the order and round trip of the Hilbert
 * curve, long powers, and the ray test, point union and hash keys of Rectd and Sizei.
 */
package com.solmevex.kqgiscore.base;

import com.solmevex.kqgiscore.data.DatasetType;
import com.solmevex.kqgiscore.data.tile.PyramidOriginLocation;
import com.solmevex.kqgiscore.data.tile.TiledDatasetTileType;
import com.solmevex.kqgiscore.data.tile.WellknownPyramid;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HelpersTest {
    @Test
    void enumsAreFoundByTheirCodesNotTheirOrdinals() {
        // fromInt maps by each constant's code: 100 answers UnKnown, while 4 matches no code and
        // answers null even though an ordinal 4 may exist.
        assertEquals(TiledDatasetTileType.UnKnown, TiledDatasetTileType.fromInt(100));
        assertNull(TiledDatasetTileType.fromInt(4));
        // 19 and 10000 are codes of existing constants; 16 is not a code, so the result is null.
        assertEquals(DatasetType.Dataset_TiledDataset, DatasetType.fromInt(19));
        assertEquals(DatasetType.Dataset_All, DatasetType.fromInt(10000));
        assertNull(DatasetType.fromInt(16));
        assertEquals(WellknownPyramid.e180DegreePyramid, WellknownPyramid.fromInt(1));
        assertNull(PyramidOriginLocation.fromInt(4));
    }

    @Test
    void hilbertCurveVisitsTheCellsInOrder() {
        // On an order-2 grid the cells (0,0), (0,1), (1,1) and (1,0) get codes 0, 1, 2 and 3, a
        // U-shaped walk.
        assertEquals(List.of(0L, 1L, 2L, 3L), List.of(KQHilbertCurve.code(2, 0, 0), KQHilbertCurve.code(2, 0, 1),
                KQHilbertCurve.code(2, 1, 1), KQHilbertCurve.code(2, 1, 0)));
        // decode writes its result into the Pair passed in; the starting (0, 0) is overwritten.
        Pair<Integer, Integer> xy = new Pair<>(0, 0);
        KQHilbertCurve.decode(16, KQHilbertCurve.code(16, 9, 4), xy);
        // Works because Pair equality compares both parts.
        assertEquals(new Pair<>(9, 4), xy);
    }

    @Test
    void powersThatFitALong() {
        // 2^32 exceeds int, so pow must compute in long; 10^16 also fits in a long.
        assertEquals(1L << 32, KQMath.pow(2, 32));
        assertEquals(10_000_000_000_000_000L, KQMath.pow(10, 16));
    }

    @Test
    void rectangleRaysPointsAndKeys() {
        Rectd rect = new Rectd(0, 0, 10, 10);
        // from above, sloping down across the top edge; and the same ray pointing away
        assertFalse(rect.disjointRayLine(5, 20, 0.1, -1));
        assertTrue(rect.disjointRayLine(5, 20, 0.1, 1));

        // An empty Rectd united with one point becomes the degenerate rectangle at that point.
        Rectd empty = new Rectd();
        empty.union(5, 7);
        assertEquals(new Rectd(5, 7, 5, 7), empty);

        // A HashSet lookup with a new but equal object needs hashCode to agree with equals.
        assertTrue(new HashSet<>(List.of(new Rectd(1, 2, 3, 4))).contains(new Rectd(1, 2, 3, 4)));
        assertTrue(new HashSet<>(List.of(new Sizei(256, 512))).contains(new Sizei(256, 512)));
    }
}
