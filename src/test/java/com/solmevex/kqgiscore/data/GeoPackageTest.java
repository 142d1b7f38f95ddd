/*
 * Builds a small GeoPackage in SQLite with one raster and one vector tile table, then reads it
 * through a GeoPackage data source. gpkg_contents names each table, its data type and its
 * identifier; gpkg_tile_matrix and gpkg_tile_matrix_set give the levels, extent and SRS;
 * gpkg_spatial_ref_sys gives the CRS text; and gpkg_tile_extend holds the vector table's style,
 * resource and extend data. Datasets are listed by table name and identifier and opened by
 * identifier, and tiles are looked up by zoom level, column and row.
 */
package com.solmevex.kqgiscore.data;

import com.solmevex.kqgiscore.KQTestData;
import com.solmevex.kqgiscore.base.Pair;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.data.Common.KQCommonDBDataSource;
import com.solmevex.kqgiscore.data.tile.TiledDatasetTileType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class GeoPackageTest {
    @Test
    void opensRasterAndVectorByIdentifierAndReadsTiles(@TempDir Path dir) throws Exception {
        String file = dir.resolve("tiles.gpkg").toString();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            // data_type "tiles" is reported as Raster and "vector" as Vector in the listing below.
            KQTestData.execute(conn, "create table gpkg_contents (table_name text, data_type text, identifier text)");
            KQTestData.execute(conn, "create table gpkg_tile_matrix (table_name text, zoom_level int, tile_width int, tile_height int, pixel_x_size double)");
            KQTestData.execute(conn, "create table gpkg_tile_matrix_set (table_name text, min_x double, min_y double, max_x double, max_y double, srs_id int)");
            KQTestData.execute(conn, "create table gpkg_spatial_ref_sys (srs_id int, definition text)");
            // Only roads_vt gets a row here, so only the vector dataset has a style, resource and
            // extend data.
            KQTestData.execute(conn, "create table gpkg_tile_extend (table_name text, style blob, resource blob, extenddata blob)");
            // Both tables use 3857, so getSpatialCRS answers the second definition.
            KQTestData.execute(conn, "insert into gpkg_spatial_ref_sys values (4326, 'GEOGCS[\"WGS 84\"]'), (3857, 'PROJCS[\"WGS 84 / Pseudo-Mercator\"]')");
            // Each row holds the table name, data type, identifier and the bytes of its one tile.
            Object[][] tables = {{"imagery", "tiles", "Imagery", new byte[]{1, 2}}, {"roads_vt", "vector", "Roads", new byte[]{3}}};
            for (Object[] table : tables) {
                KQTestData.execute(conn, "create table " + table[0] + " (zoom_level int, tile_column int, tile_row int, tile_data blob)");
                KQTestData.execute(conn, "insert into gpkg_contents values (?, ?, ?)", table[0], table[1], table[2]);
                // Two zoom levels, 0 and 1, with the pixel size halving from one to the next.
                KQTestData.execute(conn, "insert into gpkg_tile_matrix values (?, 0, 256, 256, 156543.03392804097)", table[0]);
                KQTestData.execute(conn, "insert into gpkg_tile_matrix values (?, 1, 256, 256, 78271.51696402048)", table[0]);
                // The extent is the square of about ±20037508.34 in SRS 3857.
                KQTestData.execute(conn, "insert into gpkg_tile_matrix_set values (?, -20037508.342789244, -20037508.342789244, 20037508.342789244, 20037508.342789244, 3857)", table[0]);
                // Each table stores one tile at zoom 1, column 1, row 0.
                KQTestData.execute(conn, "insert into " + table[0] + " values (1, 1, 0, ?)", table[3]);
            }
            KQTestData.execute(conn, "insert into gpkg_tile_extend values ('roads_vt', ?, ?, ?)",
                    KQTestData.STYLE.getBytes(StandardCharsets.UTF_8), new byte[]{9}, "{\"v\":2}".getBytes(StandardCharsets.UTF_8));
        }
        IDataSource source = new KQCommonDBDataSource("dbtype:GeoPackage,filepath:" + file).mDataSource;

        // Keys pair the table name with the identifier.
        assertEquals(Map.of(new Pair<>("imagery", "Imagery"), TiledDatasetTileType.Raster, new Pair<>("roads_vt", "Roads"), TiledDatasetTileType.Vector),
                source.tiledDatasets());

        // Opened by identifier, not by table name.
        RasterTileDataset raster = source.openRasterTileDataset("Imagery");
        assertEquals(List.of(0, 1), raster.getPyramid().getListLevelID());
        assertEquals("PROJCS[\"WGS 84 / Pseudo-Mercator\"]", raster.getSpatialCRS());
        // TileIndex(1, 1, 0) finds the row stored at column 1, row 0, so x is the column and y the
        // row with no flip; a flipped row would be 2^1 - 1 - 0 = 1, which is absent.
        assertArrayEquals(new byte[]{1, 2}, raster.readTile(new TileIndex(1, 1, 0)));
        assertNull(raster.readTile(new TileIndex(1, 0, 0)));

        VectorTileDataset vector = source.openVectorTileDataset("Roads");
        assertArrayEquals(new byte[]{3}, vector.readTile(new TileIndex(1, 1, 0)));
        assertEquals("PROJCS[\"WGS 84 / Pseudo-Mercator\"]", vector.getSpatialCRS());
        // Style and extend data come back as text and the resource as raw bytes.
        assertEquals(KQTestData.STYLE, vector.getStyle());
        assertArrayEquals(new byte[]{9}, vector.getResource());
        assertEquals("{\"v\":2}", vector.getExtendData());
        assertEquals(List.of("night"), vector.getAppendStyleNames());

        // The identifier of the vector table does not open as a raster.
        assertNull(source.openRasterTileDataset("Roads"));
        assertNull(source.openVectorTileDataset("Unknown"));
    }
}
