/*
 * Creates the KQ tables in a SQLite file, opens a KQSpatialDB source on it, and runs the shared
 * checkStore checks plus the store's own behaviour: catalog names matched without regard to case,
 * file content read from the files table, and a vector dataset whose style and extend data are
 * null.
 */
package com.solmevex.kqgiscore.data;

import com.solmevex.kqgiscore.KQTestData;
import com.solmevex.kqgiscore.data.Common.KQCommonDBDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class KQSpatialDBTest {
    @Test
    void readsCatalogsDatasetsTilesAndFiles(@TempDir Path dir) throws Exception {
        // a path that holds a key word ("database") is still the file path
        String file = dir.resolve("database.db").toString();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            // SQLite takes "blob" and the plain KEY and VALUE column names.
            KQTestData.create(conn, "blob", "KEY", "VALUE");
        }
        IDataSource source = new KQCommonDBDataSource("dbtype:KQSpatialDB,filepath:" + file).mDataSource;

        // true because this store also opens the vector dataset by name.
        KQTestData.checkStore(source, true);
        // Catalog lookup ignores case, so "cat1" answers the same map as "CAT1".
        assertEquals(source.tiledDatasets("CAT1"), source.tiledDatasets("cat1"));
        assertArrayEquals(KQTestData.FILE_CONTENT, source.getContent(KQTestData.FILES_TABLE, KQTestData.FILE_PATH));
        // A path with no row answers null.
        assertNull(source.getContent(KQTestData.FILES_TABLE, "missing.json"));

        // a vector dataset without style or extend data still opens
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            // The change is made through a new connection after the source is opened; opening the
            // dataset afterwards must see it.
            KQTestData.execute(conn, "update KANQDB_TILEDDATASETS set STYLE = null, EXTENDDATA = null where DATASET_ID = ?", KQTestData.VECTOR_ID);
        }
        // With no style the append style names are an empty list, not null.
        assertEquals(List.of(), source.openVectorTileDatasetByID(KQTestData.VECTOR_ID).getAppendStyleNames());
    }
}
