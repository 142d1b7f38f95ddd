/*
 * Reads files through FileStorageUtil, configured by a JSON string whose "type" selects a plain
 * folder or an sde store. Each answer starts with a status: "0:" followed by the bytes on success,
 * "1" on failure. The fileSystem test checks that ".." paths cannot leave the folder; the sde test
 * reads the file row that KQTestData writes into SQLite.
 */
package com.solmevex.kqgiscore.data;

import com.solmevex.kqgiscore.KQTestData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileStorageUtilTest {
    /**
     * Decodes the answer with the platform charset, which is enough for the ASCII content here.
     */
    static String read(String json, String fileName) throws Exception {
        return new String(new FileStorageUtil(json).commonReadFile(fileName));
    }

    @Test
    void fileSystemReadsInsideTheFolderOnly(@TempDir Path dir) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("files/sprites"));
        Files.writeString(folder.resolve("a.json"), "{\"a\":1}");
        Files.writeString(dir.resolve("secret.txt"), "secret");
        // conn is the files folder, so secret.txt sits one level above it.
        String json = "{\"type\":\"fileSystem\",\"conn\":\"" + dir.resolve("files") + "\"}";

        assertEquals("0:{\"a\":1}", read(json, "sprites/a.json"));
        // Both a direct "../" and a descent followed by two "../" escape the folder and must
        // answer status 1.
        assertTrue(read(json, "../secret.txt").startsWith("1"));
        assertTrue(read(json, "sprites/../../secret.txt").startsWith("1"));
    }

    @Test
    void sdeReadsAStoredFileFromAKQSpatialDB(@TempDir Path dir) throws Exception {
        String file = dir.resolve("kq.db").toString();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            // SQLite takes "blob" and the plain KEY and VALUE column names.
            KQTestData.create(conn, "blob", "KEY", "VALUE");
        }
        // dataset_name selects the table that holds the files.
        String json = "{\"type\":\"sde\",\"conn\":{\"connecttype\":\"KQSpatialDB\",\"filepath\":\"" + file
                + "\",\"dataset_name\":\"" + KQTestData.FILES_TABLE + "\"}}";

        byte[] content = new FileStorageUtil(json).commonReadFile(KQTestData.FILE_PATH);
        // The status "0:" is joined straight to the stored bytes.
        assertArrayEquals(("0:" + new String(KQTestData.FILE_CONTENT)).getBytes(), content);
        assertTrue(read(json, "missing.json").startsWith("1"));
    }

    @Test
    void unknownTypeAnswersTheMessage() throws Exception {
        // An unknown type answers exactly this text.
        assertEquals("1:unknow datasource", read("{\"type\":\"ftp\",\"conn\":\"x\"}", "a.json"));
        // An sde connection of an unknown connecttype fails as well.
        assertTrue(read("{\"type\":\"sde\",\"conn\":{\"connecttype\":\"Other\"}}", "a.json").startsWith("1"));
    }
}
