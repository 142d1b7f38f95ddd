/*
 * Writes a bundle tile cache with ArcBundleUtils into a temporary folder, then reads it back both
 * through ArcBundleUtils and through a BundleTile data source. writeCache() writes the tiles, then
 * the Conf.xml, conf.cdi and style.json files that the source and checkValid need. Other tests
 * check that repeated reads and writes leave no descriptors open, that a writer waits on the
 * bundle's ".wlock" file, that an empty bundle is never overwritten, and the codes checkValid
 * answers.
 */
package com.solmevex.kqgiscore.data;

import com.solmevex.kqgiscore.KQTestData;
import com.solmevex.kqgiscore.base.PointF;
import com.solmevex.kqgiscore.base.Rectd;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.data.Common.KQCommonDBDataSource;
import com.solmevex.kqgiscore.data.bundle.ArcBundleUtils;
import com.solmevex.kqgiscore.data.bundle.BundleTilesMetaInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BundleCacheTest {
    /**
     * A and B are both at level 1; A is written twice, so reads must answer its second content.
     */
    static final TileIndex A = new TileIndex(1, 0, 1);
    static final TileIndex B = new TileIndex(1, 1, 0);

    static String writeCache(Path cache) throws Exception {
        String base = cache.toString();
        // writeTile replaces A's {1, 2, 3} with {5, 6}.
        assertTrue(ArcBundleUtils.writeTiles(base, Map.of(A, new byte[]{1, 2, 3}, B, new byte[]{4})));
        assertTrue(ArcBundleUtils.writeTile(base, A, new byte[]{5, 6}));

        List<BundleTilesMetaInfo.LODInfo> lods = new ArrayList<>();
        // Two levels with IDs "0" and "1" and resolutions 4 / 2^level, which gives 4 and 2.
        for (int level = 0; level < 2; ++level) {
            BundleTilesMetaInfo.LODInfo lod = new BundleTilesMetaInfo.LODInfo();
            lod.m_strID = Integer.toString(level);
            lod.m_dResolution = 4.0 / (1 << level);
            lods.add(lod);
        }
        Rectd extent = new Rectd(0, 0, 1024, 1024);
        // Conf.xml carries the CRS, the top-left origin, the levels and the extent that
        // getMetaInfo reads back.
        Files.writeString(cache.resolve("Conf.xml"),
                ArcBundleUtils.buildMetaInfo(new BundleTilesMetaInfo("EPSG:3857", new PointF(0, 1024), lods, extent)));
        Files.writeString(cache.resolve("conf.cdi"), ArcBundleUtils.buildBundleEnvelopeNXML("EPSG:3857", "", extent));
        // style.json supplies the "night" append style name that the vector dataset reports.
        Files.writeString(cache.resolve("style.json"), KQTestData.STYLE);
        return base;
    }

    @Test
    void writtenCacheIsReadBackAndOpenedAsRasterAndVector(@TempDir Path root) throws Exception {
        String base = writeCache(root.resolve("Layers"));

        // A answers the last bytes written to it.
        assertArrayEquals(new byte[]{5, 6}, ArcBundleUtils.getTile(base, A));
        // (1,1,1) was never written and level 0 holds nothing, so both answer false.
        assertEquals(Map.of(A, true, B, true, new TileIndex(1, 1, 1), false, new TileIndex(0, 0, 0), false),
                ArcBundleUtils.hasTiles(base, List.of(A, B, new TileIndex(1, 1, 1), new TileIndex(0, 0, 0))));
        // Writing A a second time does not add to the level 1 count.
        assertEquals(2, ArcBundleUtils.getTilesCount(base, 1));
        assertTrue(ArcBundleUtils.isBundleFileSizeMatch(ArcBundleUtils.getFullPathByTile(base, 1, 0, 0)));

        BundleTilesMetaInfo info = ArcBundleUtils.getMetaInfo(base);
        assertEquals("EPSG:3857", info.m_strCRS);
        assertEquals(new PointF(0, 1024), info.m_oOrigin);
        assertEquals(new Rectd(0, 0, 1024, 1024), info.m_oBindingBox);
        assertEquals(2.0, info.m_listLODInfos.get(1).m_dResolution);

        // The dataset name "Layers" matches the last folder of base.
        IDataSource source = new KQCommonDBDataSource("dbtype:BundleTile,filepath:" + base).mDataSource;
        RasterTileDataset raster = source.openRasterTileDataset("Layers");
        assertEquals("EPSG:3857", raster.getSpatialCRS());
        assertArrayEquals(new byte[]{4}, raster.readTile(new TileIndex(1, 1, 0)));
        // A missing bundle tile answers an empty array, not null as the database stores do.
        assertArrayEquals(new byte[0], raster.readTile(new TileIndex(1, 1, 1)));
        VectorTileDataset vector = source.openVectorTileDataset("Layers");
        // The same cache opens as both a raster and a vector dataset.
        assertArrayEquals(new byte[]{5, 6}, vector.readTile(new TileIndex(1, 0, 1)));
        assertEquals(List.of("night"), vector.getAppendStyleNames());
    }

    @Test
    void readsAndWritesLeaveNoFileOpen(@TempDir Path root) throws Exception {
        String base = writeCache(root.resolve("Layers"));
        long open;
        // /proc/self/fd lists this process's open descriptors on Linux; comparing the count before
        // and after 20 rounds shows leaks.
        try (var fds = Files.list(Path.of("/proc/self/fd"))) {
            open = fds.count();
        }
        for (int i = 0; i < 20; ++i) {
            ArcBundleUtils.writeTile(base, B, new byte[]{4});
            ArcBundleUtils.getTile(base, A);
            ArcBundleUtils.hasTile(base, A);
            ArcBundleUtils.getTilesCount(base, 1);
            ArcBundleUtils.isBundleFileSizeMatch(ArcBundleUtils.getFullPathByTile(base, 1, 0, 0));
        }
        try (var fds = Files.list(Path.of("/proc/self/fd"))) {
            // The margin of 10 allows for unrelated descriptors; leaking even one per round would
            // add at least 20.
            assertTrue(fds.count() < open + 10);
        }
    }

    @Test
    void aWriterWaitsForTheLockAnotherWriterOfThisProcessHolds(@TempDir Path cache) throws Exception {
        String base = cache.toString();
        // The lock file is the bundle path of level 1, column 0, row 0 plus ".wlock"; its parent
        // folders must exist before the channel can create it.
        Path lockFile = Path.of(ArcBundleUtils.getFullPathByTile(base, 1, 0, 0) + ".wlock");
        Files.createDirectories(lockFile.getParent());
        try (FileChannel held = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            FileLock lock = held.lock();
            // The write runs on a pool thread while this thread holds the lock.
            CompletableFuture<Boolean> write = CompletableFuture.supplyAsync(() -> ArcBundleUtils.writeTile(base, A, new byte[]{7}));
            // Gives a writer that ignored the lock time to finish, so isDone() would show it.
            Thread.sleep(300);
            assertFalse(write.isDone());
            lock.release();
            // Once the lock is released the write must finish within 10 seconds and report
            // success.
            assertTrue(write.get(10, TimeUnit.SECONDS));
        }
        // Shows the write that waited actually stored its bytes.
        assertArrayEquals(new byte[]{7}, ArcBundleUtils.getTile(base, A));
    }

    @Test
    void emptyBundleHoldsNoTilesAndIsNotOverwritten(@TempDir Path cache) {
        String base = cache.toString();
        assertTrue(ArcBundleUtils.writeEmptyBundle(base, 3, 128, 0, false));
        // The same call a second time answers false, so the existing bundle is kept.
        assertFalse(ArcBundleUtils.writeEmptyBundle(base, 3, 128, 0, false));
        // The empty bundle holds no tile here and counts 0 at level 3.
        assertFalse(ArcBundleUtils.hasTile(base, new TileIndex(3, 5, 130)));
        assertEquals(0, ArcBundleUtils.getTilesCount(base, 3));
        assertTrue(ArcBundleUtils.isBundleFileSizeMatch(ArcBundleUtils.getFullPathByGroup(base, 3, 128, 0)));
    }

    @Test
    void checkValidCodes(@TempDir Path root) throws Exception {
        // A missing folder answers -12059; a Layers/_alllayers folder with no config answers
        // -12055.
        assertEquals(-12059, ArcBundleUtils.checkValid(root.resolve("missing").toString(), false));
        Files.createDirectories(root.resolve("Layers/_alllayers"));
        assertEquals(-12055, ArcBundleUtils.checkValid(root.toString(), false));
        writeCache(root.resolve("Layers"));
        // A full cache answers 0; adding the folder Other beside Layers then answers -12052.
        assertEquals(0, ArcBundleUtils.checkValid(root.toString(), false));
        Files.createDirectories(root.resolve("Other"));
        assertEquals(-12052, ArcBundleUtils.checkValid(root.toString(), false));
    }
}
