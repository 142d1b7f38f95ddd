/*
 * Builds an MBTiles file in SQLite, with metadata giving bounds, resolution, WKT and, optionally,
 * origin, plus a tiles table, then opens it through an Mbtiles data source. Reads take XYZ rows
 * and look up the flipped TMS row, 2^z - 1 - y. Gzipped tile data is answered unpacked. When the H
 * and T columns exist, tiles are chosen by height, time or both. Vector datasets also read
 * style.json, resource.json and metadata.json from the same folder.
 */
package com.solmevex.kqgiscore.data;

import com.solmevex.kqgiscore.KQTestData;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.base.TileIndexHT;
import com.solmevex.kqgiscore.data.Common.KQCommonDBDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MbtilesTest {
    /**
     * Makes dir/tiles.mbtiles with the metadata of a 1024 square pyramid (origin kept unless
     * withOrigin is false) and a tiles table, with H and T columns when withHT; answers the
     * source opened on it.
     */
    static IDataSource mbtiles(Path dir, boolean withOrigin, boolean withHT, Object[]... tiles) throws Exception {
        // The name is fixed, so each test needs its own TempDir.
        String file = dir.resolve("tiles.mbtiles").toString();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            KQTestData.execute(conn, "create table metadata (name text, value text)");
            KQTestData.execute(conn, "create table tiles (zoom_level int, tile_column int, tile_row int, tile_data blob"
                    + (withHT ? ", H double, T int)" : ")"));
            // A level 0 resolution of 4 gives 2 at level 1, as the first test checks.
            KQTestData.execute(conn, "insert into metadata values ('bounds', '0,0,1024,1024'), ('kq_resolution', '4'), ('kq_WKT', 'PROJCS[\"x\"]')");
            if (withOrigin) {
                // The origin (0, 1024) is the top-left corner of the bounds.
                KQTestData.execute(conn, "insert into metadata values ('kq_origin', '0,1024')");
            }
            for (Object[] tile : tiles) {
                // One placeholder per value: six values give "?, " five times plus "?".
                KQTestData.execute(conn, "insert into tiles values (" + "?, ".repeat(tile.length - 1) + "?)", tile);
            }
        }
        return new KQCommonDBDataSource("dbtype:Mbtiles,filepath:" + file).mDataSource;
    }

    @Test
    void rasterTileIsUnpackedFromGzipAndRowTurnedToTms(@TempDir Path dir) throws Exception {
        // The tile is stored gzipped; the reader must answer the unpacked bytes.
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
            gzip.write(new byte[]{7, 8, 9});
        }
        // XYZ row 0 at level 2 is TMS row 3
        IDataSource source = mbtiles(dir, true, false, new Object[]{2, 1, 3, packed.toByteArray()}, new Object[]{2, 1, 0, new byte[]{1}});
        RasterTileDataset raster = source.openRasterTileDataset("tiles");

        // XYZ y 0 at level 2 is TMS row 2^2 - 1 - 0 = 3, the packed row; y 3 is row 0, whose plain
        // bytes come back as stored.
        assertArrayEquals(new byte[]{7, 8, 9}, raster.readTile(new TileIndex(2, 1, 0)));
        assertArrayEquals(new byte[]{1}, raster.readTile(new TileIndex(2, 1, 3)));
        // Column 2 has no row at level 2.
        assertNull(raster.readTile(new TileIndex(2, 2, 0)));
        assertEquals(2.0, raster.getPyramid().getListResolution().get(1));
        assertFalse(raster.hasH());
    }

    @Test
    void tilesAreChosenByHeightAndTime(@TempDir Path dir) throws Exception {
        // Three rows of the same cell (level 1, column 0, row 1) that differ only in H and T.
        IDataSource source = mbtiles(dir, true, true,
                new Object[]{1, 0, 1, new byte[]{1}, 10.5, 7},
                new Object[]{1, 0, 1, new byte[]{2}, 20.0, 8},
                new Object[]{1, 0, 1, new byte[]{3}, 30.0, 9});
        RasterTileDataset raster = source.openRasterTileDataset("tiles");
        assertTrue(raster.hasH() && raster.hasT());

        // y 0 at level 1 is TMS row 1; height 10.5 with time 7 matches the first row, while 10.5
        // with time 8 matches none and answers null.
        assertArrayEquals(new byte[]{1}, raster.readTileHT(new TileIndexHT(1, 0, 0, 10.5, 7)));
        assertNull(raster.readTileHT(new TileIndexHT(1, 0, 0, 10.5, 8)));

        // With hasHT both h and t select the row; with only hasH, h alone; with only hasT, t
        // alone, and time 7 is held only by the first row.
        TileIndex byHT = new TileIndex(1, 0, 0);
        byHT.hasHT = true;
        byHT.h = 20.0;
        byHT.t = 8;
        assertArrayEquals(new byte[]{2}, raster.readTile(byHT));
        TileIndex byH = new TileIndex(1, 0, 0);
        byH.hasH = true;
        byH.h = 30.0;
        assertArrayEquals(new byte[]{3}, raster.readTile(byH));
        TileIndex byT = new TileIndex(1, 0, 0);
        byT.hasT = true;
        byT.t = 7;
        assertArrayEquals(new byte[]{1}, raster.readTile(byT));
    }

    @Test
    void vectorReadsTilesAndTheSideFiles(@TempDir Path dir) throws Exception {
        // The three side files sit beside tiles.mbtiles and give the style, the resource and the
        // extend data.
        Files.writeString(dir.resolve("style.json"), KQTestData.STYLE);
        Files.writeString(dir.resolve("resource.json"), "{\"r\":1}");
        Files.writeString(dir.resolve("metadata.json"), "{\"m\":1}");
        IDataSource source = mbtiles(dir, true, false, new Object[]{1, 1, 0, new byte[]{5, 6}});
        VectorTileDataset vector = source.openVectorTileDataset("tiles");

        // y 1 at level 1 is TMS row 2^1 - 1 - 1 = 0, the stored row.
        assertArrayEquals(new byte[]{5, 6}, vector.readTile(new TileIndex(1, 1, 1)));
        assertEquals(KQTestData.STYLE, vector.getStyle());
        assertEquals("{\"r\":1}", new String(vector.getResource()));
        assertEquals("{\"m\":1}", vector.getExtendData());
    }

    @Test
    void metadataWithoutOriginStillOpens(@TempDir Path dir) throws Exception {
        // Without kq_origin both kinds still open and flip the row: y 1 at level 1 finds stored
        // row 0.
        IDataSource source = mbtiles(dir, false, false, new Object[]{1, 0, 0, new byte[]{4}});
        assertArrayEquals(new byte[]{4}, source.openRasterTileDataset("tiles").readTile(new TileIndex(1, 0, 1)));
        assertArrayEquals(new byte[]{4}, source.openVectorTileDataset("tiles").readTile(new TileIndex(1, 0, 1)));
    }
}
