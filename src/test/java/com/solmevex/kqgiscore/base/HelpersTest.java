package com.solmevex.kqgiscore.base;

import com.solmevex.kqgiscore.data.DatasetType;
import com.solmevex.kqgiscore.data.tile.PyramidOriginLocation;
import com.solmevex.kqgiscore.data.tile.TiledDatasetTileType;
import com.solmevex.kqgiscore.data.tile.WellknownPyramid;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class HelpersTest {
    @Test
    void enumsAreFoundByTheirCodesNotTheirOrdinals() {
        assertEquals(TiledDatasetTileType.UnKnown, TiledDatasetTileType.fromInt(100));
        assertNull(TiledDatasetTileType.fromInt(4));
        assertEquals(DatasetType.Dataset_TiledDataset, DatasetType.fromInt(19));
        assertEquals(DatasetType.Dataset_All, DatasetType.fromInt(10000));
        assertNull(DatasetType.fromInt(16));
        assertEquals(WellknownPyramid.e180DegreePyramid, WellknownPyramid.fromInt(1));
        assertNull(PyramidOriginLocation.fromInt(4));
    }

    @Test
    void hilbertCurveVisitsTheCellsInOrder() {
        assertEquals(List.of(0L, 1L, 2L, 3L), List.of(KQHilbertCurve.code(2, 0, 0), KQHilbertCurve.code(2, 0, 1),
                KQHilbertCurve.code(2, 1, 1), KQHilbertCurve.code(2, 1, 0)));
        Pair<Integer, Integer> xy = new Pair<>(0, 0);
        KQHilbertCurve.decode(16, KQHilbertCurve.code(16, 9, 4), xy);
        assertEquals(new Pair<>(9, 4), xy);
    }
}
