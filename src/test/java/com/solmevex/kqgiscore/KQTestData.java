/*
 * Builds the KQ tables in whatever JDBC store a test opens, then checks what an IDataSource reads
 * back from them. create() drops every table first, makes the catalog, spatial reference, dataset,
 * tile and file tables, and fills them with the constants above, so the results are known in
 * advance. checkStore() asserts those expected results: the catalog and dataset listings, both
 * tiles, the append style names, and null for unknown names and IDs. The store tests call create()
 * on a fresh connection, open a source on the same file and then pass it to checkStore(), so the
 * two must stay in step.
 */
package com.solmevex.kqgiscore;

import com.solmevex.kqgiscore.base.Pair;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.data.IDataSource;
import com.solmevex.kqgiscore.data.RasterTileDataset;
import com.solmevex.kqgiscore.data.VectorTileDataset;
import com.solmevex.kqgiscore.data.tile.Pyramid;
import com.solmevex.kqgiscore.data.tile.TiledDatasetTileType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Makes the KQ tables of a spatial database (two catalogs, a raster and a vector dataset with one
 * tile each, a file) and checks what a data source reads back from them.
 */
public final class KQTestData {
    /**
     * RASTER and VECTOR belong to this catalog and OTHER to "{cat-02}", so tiledDatasets("CAT1")
     * must answer exactly the first two.
     */
    public static final String CATALOG_ID = "{cat-01}";
    public static final String RASTER_ID = "{ab-01}";
    public static final String RASTER = "roads";
    public static final String VECTOR_ID = "{ab-02}";
    public static final String VECTOR = "parcels";
    public static final String OTHER_ID = "{ab-03}";
    public static final String OTHER = "rivers";
    /**
     * Written both into the references table and into every dataset row.
     */
    public static final String SRID = "3857";
    /**
     * checkStore, and the bundle, GeoPackage and Mbtiles tests, expect the append style names for
     * this style to be just "night".
     */
    public static final String STYLE = "{\"metadata\":{\"appendstyle_night\":{\"layers\":[]}}}";
    /**
     * create() makes this table with path and content columns; the name is passed to getContent
     * and used as dataset_name by the file storage test.
     */
    public static final String FILES_TABLE = "KQ_FILEPATHS";
    public static final String FILE_PATH = "sprites/a.json";
    public static final byte[] FILE_CONTENT = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
    /**
     * The two tiles differ in both content and length, so a reader that opens the wrong tile table
     * fails the array checks.
     */
    public static final byte[] RASTER_TILE = {1, 2, 3};
    public static final byte[] VECTOR_TILE = {4, 5, 6, 7};
    /** The stored tile of both datasets: z 1, x 0, y 1. */
    public static final TileIndex STORED = new TileIndex(1, 0, 1);

    /**
     * drop() removes these in order; the two tile table names must match the loop in create().
     */
    private static final String[] TABLES = {"KANQDB_SPATIAL_DATASETS", "KANQDB_SPATIAL_REFERENCES",
            "KANQDB_TILEDDATASETS", "T_ab_01", "T_ab_02", FILES_TABLE};

    /**
     * Holds only static helpers and is never instantiated.
     */
    private KQTestData() {
    }

    /**
     * Levels 0 to 2 over a 1024 square with its origin at the top left: resolutions 4, 2 and 1,
     * 256 pixel tiles, so level z has 2^z columns.
     */
    public static byte[] pyramidBlob() {
        // 4 + 4 header ints, 3 level ints, 3 resolution doubles, 2 origin doubles, 4 extent
        // doubles and 1 tile-size int give 96 bytes; the put order below is the layout.
        ByteBuffer bytes = ByteBuffer.allocate(4 + 4 + 3 * 4 + 3 * 8 + 2 * 8 + 4 * 8 + 4);
        bytes.order(ByteOrder.LITTLE_ENDIAN);
        // The second int, 3, agrees with the three level IDs and the three resolutions written
        // next, so change them together.
        bytes.putInt(0).putInt(3);
        bytes.putInt(0).putInt(1).putInt(2);
        bytes.putDouble(4).putDouble(2).putDouble(1);
        // The origin (0, 1024) is the top-left corner of the 1024 square.
        bytes.putDouble(0).putDouble(1024);
        bytes.putDouble(0).putDouble(0).putDouble(1024).putDouble(1024);
        // With 256 pixel tiles, level 2 at resolution 1 spans 1024 / 256 = 4 columns, which is
        // 2^2; level 0 at resolution 4 spans exactly 1.
        bytes.putInt(256);
        return bytes.array();
    }

    /**
     * Makes the tables anew. blobType is the binary column type of the store; key and value are
     * the KEY and VALUE column names as the store must see them in DDL (quoted where needed).
     */
    public static void create(Connection conn, String blobType, String key, String value) throws SQLException {
        // Dropping first lets create() run again on a database left over from an earlier run.
        drop(conn);
        execute(conn, "create table KANQDB_SPATIAL_DATASETS (DATASET_ID varchar(64), NAME varchar(64))");
        execute(conn, "create table KANQDB_SPATIAL_REFERENCES (SRID varchar(16), SPATIALREFERENCE varchar(512))");
        // DATASETSPETYPE 0 is read back as Raster and 1 as Vector; the inserts below rely on that
        // mapping.
        execute(conn, "create table KANQDB_TILEDDATASETS (DATASET_ID varchar(64), NAME varchar(64), DATASETSPETYPE int,"
                + " PARENTDATASET varchar(64), SRID varchar(16), MINX double precision, MINY double precision,"
                + " MAXX double precision, MAXY double precision, PYRAMID " + blobType + ", STYLE " + blobType
                + ", RESOURCE " + blobType + ", EXTENDDATA " + blobType + ")");
        // Only the key and value column names vary per store; the tile key is text and the tile
        // bytes go into the blob column.
        for (String table : new String[]{"T_ab_01", "T_ab_02"}) {
            execute(conn, "create table " + table + " (" + key + " varchar(32), " + value + " " + blobType + ")");
        }
        execute(conn, "create table " + FILES_TABLE + " (KANQDB_PATH varchar(256), KANQDB_CONTENT " + blobType + ")");
        // checkStore sorts the catalog names, so the insert order here does not matter.
        execute(conn, "insert into KANQDB_SPATIAL_DATASETS values (?, ?)", CATALOG_ID, "CAT1");
        execute(conn, "insert into KANQDB_SPATIAL_DATASETS values (?, ?)", "{cat-02}", "CAT2");
        execute(conn, "insert into KANQDB_SPATIAL_REFERENCES values (?, ?)", SRID, "PROJCS[\"WGS 84 / Pseudo-Mercator\"]");
        String dataset = "insert into KANQDB_TILEDDATASETS values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        byte[] style = STYLE.getBytes(StandardCharsets.UTF_8);
        byte[] resource = "{}".getBytes(StandardCharsets.UTF_8);
        // OTHER is a raster in the second catalog with no tile table, so tiledDatasets() counts 3
        // while tiledDatasets("CAT1") counts 2.
        execute(conn, dataset, RASTER_ID, RASTER, 0, CATALOG_ID, SRID, 0.0, 0.0, 1024.0, 1024.0, pyramidBlob(), style, resource, resource);
        execute(conn, dataset, VECTOR_ID, VECTOR, 1, CATALOG_ID, SRID, 0.0, 0.0, 1024.0, 1024.0, pyramidBlob(), style, resource, resource);
        execute(conn, dataset, OTHER_ID, OTHER, 0, "{cat-02}", SRID, 0.0, 0.0, 1024.0, 1024.0, pyramidBlob(), style, resource, resource);
        // The key is built from z, y and x in that order; readTile(new TileIndex(z, x, y)) in
        // checkStore must find this row.
        String tileKey = Pyramid.tileIndexToKey(STORED.z, STORED.y, STORED.x);
        execute(conn, "insert into T_ab_01 values (?, ?)", tileKey, RASTER_TILE);
        execute(conn, "insert into T_ab_02 values (?, ?)", tileKey, VECTOR_TILE);
        // Read back by getContent and by the sde file storage test.
        execute(conn, "insert into " + FILES_TABLE + " values (?, ?)", FILE_PATH, FILE_CONTENT);
    }

    /**
     * "if exists" lets this run on an empty database and after a half-finished create().
     */
    public static void drop(Connection conn) throws SQLException {
        for (String table : TABLES) {
            execute(conn, "drop table if exists " + table);
        }
    }

    /** Runs one statement with its values bound as parameters. */
    public static void execute(Connection conn, String sql, Object... values) throws SQLException {
        // try-with-resources closes the statement even when binding or executing throws; JDBC
        // parameter indexes start at 1.
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; ++i) {
                stmt.setObject(i + 1, values[i]);
            }
            // Also used for DDL, which has no row count; the result is ignored.
            stmt.executeUpdate();
        }
    }

    /** A setting from a system property, else from the environment, else the default. */
    public static String setting(String name, String defaultValue) {
        // getenv is always evaluated and serves as the property default, so a system property wins
        // over the environment, and only when neither is set is defaultValue used.
        String value = System.getProperty(name, System.getenv(name));
        return value == null ? defaultValue : value;
    }

    /**
     * What every KQ store must answer for the data that create() makes; vectorByName where the
     * store's vector dataset can be opened by name.
     */
    public static void checkStore(IDataSource source, boolean vectorByName) {
        // The TreeSet sorts the names and drops duplicates, so the order tiledCatalogs answers in
        // does not matter.
        assertEquals(List.of("CAT1", "CAT2"), List.copyOf(new TreeSet<>(source.tiledCatalogs())));
        // Map equality compares Pair keys on both ID and name, so a wrong name fails even when the
        // ID is right.
        assertEquals(Map.of(new Pair<>(RASTER_ID, RASTER), TiledDatasetTileType.Raster,
                        new Pair<>(VECTOR_ID, VECTOR), TiledDatasetTileType.Vector),
                source.tiledDatasets("CAT1"));
        // An unknown catalog answers an empty map, not null.
        assertEquals(Map.of(), source.tiledDatasets("NO SUCH"));

        RasterTileDataset raster = source.openRasterTileDatasetByID(RASTER_ID);
        assertEquals(RASTER, raster.getName());
        // A fresh TileIndex is used, so the lookup depends on equality on z, x and y alone.
        assertArrayEquals(RASTER_TILE, raster.readTile(new TileIndex(STORED.z, STORED.x, STORED.y)));
        // No row exists at z 1, x 1, y 1, so the read must answer null.
        assertNull(raster.readTile(new TileIndex(1, 1, 1)));

        VectorTileDataset vector = source.openVectorTileDatasetByID(VECTOR_ID);
        assertEquals(VECTOR, vector.getName());
        assertArrayEquals(VECTOR_TILE, vector.readTile(new TileIndex(STORED.z, STORED.x, STORED.y)));
        assertEquals(List.of("night"), vector.getAppendStyleNames());

        // Counts the datasets of both catalogs, including OTHER.
        assertEquals(3, source.tiledDatasets().size());
        RasterTileDataset rasterByName = source.openRasterTileDataset(RASTER);
        assertEquals(RASTER, rasterByName.getName());
        assertArrayEquals(RASTER_TILE, rasterByName.readTile(new TileIndex(STORED.z, STORED.x, STORED.y)));
        // Only stores that can open the vector dataset by name run this part.
        if (vectorByName) {
            VectorTileDataset byName = source.openVectorTileDataset(VECTOR);
            assertEquals(VECTOR, byName.getName());
            assertArrayEquals(VECTOR_TILE, byName.readTile(new TileIndex(STORED.z, STORED.x, STORED.y)));
        }
        // An unknown name answers null rather than throwing.
        assertNull(source.openRasterTileDataset("no such"));

        assertNull(source.openRasterTileDatasetByID("{no-such}"));
        assertNull(source.openVectorTileDatasetByID("{no-such}"));
    }
}
