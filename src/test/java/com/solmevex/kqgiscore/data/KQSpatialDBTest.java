package com.solmevex.kqgiscore.data;

import com.solmevex.kqgiscore.KQTestData;
import com.solmevex.kqgiscore.data.Common.KQCommonDBDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class KQSpatialDBTest {
    @Test
    void readsCatalogsDatasetsTilesAndFiles(@TempDir Path dir) throws Exception {
        // a path that holds a key word ("database") is still the file path
        String file = dir.resolve("database.db").toString();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            KQTestData.create(conn, "blob", "KEY", "VALUE");
        }
        IDataSource source = new KQCommonDBDataSource("dbtype:KQSpatialDB,filepath:" + file).mDataSource;

        KQTestData.checkStore(source, true);
        assertEquals(source.tiledDatasets("CAT1"), source.tiledDatasets("cat1"));
        assertArrayEquals(KQTestData.FILE_CONTENT, source.getContent(KQTestData.FILES_TABLE, KQTestData.FILE_PATH));
        assertNull(source.getContent(KQTestData.FILES_TABLE, "missing.json"));
    }
}
