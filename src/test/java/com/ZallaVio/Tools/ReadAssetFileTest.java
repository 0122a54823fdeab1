/*
 * Checks ReadAssetFile against packaged assets and against an expansion file built at test time as
 * a zip archive. A missing asset, a missing entry and a missing archive all come back as an empty
 * array, not null and not an exception.
 */
package com.ZallaVio.Tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ZallaVio.TestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReadAssetFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ReadAssetFile reader = new ReadAssetFile();

    @Before
    public void setUp() {
        // Each test launches the app first, so the reader runs with a live activity as it would
        // under Unity.
        TestSupport.launch();
    }

    @Test
    public void assetsAreFoundAndLoaded() {
        assertTrue(reader.IsExist("hello.txt"));
        assertFalse(reader.IsExist("nope.txt"));
        assertEquals("hello\n", new String(reader.Load("hello.txt"), StandardCharsets.UTF_8));
        assertEquals(0, reader.Load("nope.txt").length);
    }

    @Test
    public void expansionFileEntriesAreLoaded() throws Exception {
        File obb = folder.newFile("main.1.obb");
        // Large enough that the inflater hands it out over several reads.
        byte[] big = new byte[100000];
        // The fixed seed gives the large entry the same bytes on every run.
        new Random(1).nextBytes(big);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // Entries are stored under assets/ while LoadFromObb is given only the bare name, so
            // the reader adds that prefix itself.
            zip.putNextEntry(new ZipEntry("assets/x.txt"));
            zip.write("expansion".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/big.bin"));
            zip.write(big);
        }

        assertArrayEquals("expansion".getBytes(StandardCharsets.UTF_8), reader.LoadFromObb(obb.getPath(), "x.txt"));
        // The byte-for-byte match shows the reader keeps reading until the entry ends rather than
        // stopping after the first chunk.
        assertArrayEquals(big, reader.LoadFromObb(obb.getPath(), "big.bin"));
        assertEquals(0, reader.LoadFromObb(obb.getPath(), "y.txt").length);
        // A fresh reader given a path that does not exist still returns an empty array.
        assertEquals(0, new ReadAssetFile().LoadFromObb(new File(folder.getRoot(), "none.obb").getPath(), "x.txt").length);
    }
}
