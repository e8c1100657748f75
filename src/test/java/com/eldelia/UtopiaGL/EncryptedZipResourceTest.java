/*
 * Builds zip files with zip4j, plain or password-encrypted, and checks that EncryptedZipResource
 * reports and reads their entries. It checks whether an entry is compressed, its length, a byte
 * range of its uncompressed data, and extraction of a single entry or a folder to disk. Entries
 * use standard zip encryption with a fixed password, and one test uses AES-256. Missing entries, a
 * zero-length entry and an entry whose name climbs out of the output folder cover the failing
 * cases. Every archive is written to a fresh temporary path.
 */
package com.eldelia.UtopiaGL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Test;

public class EncryptedZipResourceTest extends AppTest {
    /**
     * The text of the deflated entry; ranges read from it are compared with Arrays.copyOfRange
     * slices.
     */
    private static final byte[] TEXT = "The quick brown fox jumps over the lazy dog, again and again and again.".getBytes();

    private static ZipParameters parameters(String name, int compression, boolean encrypt) {
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(compression);
        // Needed for addStream: the entry comes from a stream rather than a file, so its name is
        // taken from setFileNameInZip.
        parameters.setSourceExternalStream(true);
        parameters.setFileNameInZip(name);
        if (encrypt) {
            parameters.setEncryptFiles(true);
            // Standard zip encryption with a fixed password. EncryptedZipResource must open these
            // entries with its own key, so the two have to match.
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            parameters.setPassword("eldelia-zip-key");
        }
        return parameters;
    }

    /** A zip with data/a.txt (deflated), data/b.txt (stored) and, with escape, an entry climbing out. */
    private String zip(boolean encrypt, boolean escape) throws Exception {
        // createTempFile only reserves a unique name. The empty file is then deleted, so ZipFile
        // starts a new archive at that path.
        File file = File.createTempFile("resources", ".zip");
        file.delete();
        ZipFile zip = new ZipFile(file);
        zip.addStream(new ByteArrayInputStream(TEXT), parameters("data/a.txt", Zip4jConstants.COMP_DEFLATE, encrypt));
        zip.addStream(new ByteArrayInputStream("bee".getBytes()), parameters("data/b.txt", Zip4jConstants.COMP_STORE, encrypt));
        if (escape) {
            // The .. segments in this name lead above any folder the entry is extracted into.
            zip.addStream(new ByteArrayInputStream("evil".getBytes()), parameters("data/../../evil.txt", Zip4jConstants.COMP_STORE, encrypt));
        }
        return file.getPath();
    }

    @Test
    public void encryptedEntriesAreReadWithTheEngineKey() throws Exception {
        String zip = zip(true, false);

        // Offsets count into the uncompressed data. Reading 15 bytes from offset 10 gives
        // TEXT[10..25), even though the entry is both deflated and encrypted.
        assertTrue(EncryptedZipResource.isCompressed(zip, "data/a.txt"));
        assertFalse(EncryptedZipResource.isCompressed(zip, "data/b.txt"));
        assertEquals(TEXT.length, EncryptedZipResource.getLength(zip, "data/a.txt"));
        assertArrayEquals(TEXT, EncryptedZipResource.readEncryptedFile(zip, "data/a.txt", 0, TEXT.length));
        assertArrayEquals(Arrays.copyOfRange(TEXT, 10, 25), EncryptedZipResource.readEncryptedFile(zip, "data/a.txt", 10, 15));
    }

    @Test
    public void plainZipIsReadToo() throws Exception {
        String zip = zip(false, false);

        // Plain and stored: offset 1, length 2 of "bee" gives "ee".
        assertArrayEquals("bee".getBytes(), EncryptedZipResource.readEncryptedFile(zip, "data/b.txt", 0, 3));
        assertArrayEquals("ee".getBytes(), EncryptedZipResource.readEncryptedFile(zip, "data/b.txt", 1, 2));
    }

    @Test
    public void largeDeflatedEntryIsReadWholeAndAtAnOffset() throws Exception {
        // Seed 7 gives the same 30000 random bytes each run. Each mode, plain then encrypted,
        // reads the whole entry and then 29000 bytes from offset 1000, which is
        // large[1000..30000).
        byte[] large = new byte[30000];
        new java.util.Random(7).nextBytes(large);
        for (boolean encrypt : new boolean[] { false, true }) {
            File file = File.createTempFile("large", ".zip");
            file.delete();
            new ZipFile(file).addStream(new ByteArrayInputStream(large), parameters("data/large.bin", Zip4jConstants.COMP_DEFLATE, encrypt));

            assertArrayEquals(large, EncryptedZipResource.readEncryptedFile(file.getPath(), "data/large.bin", 0, 30000));
            assertArrayEquals(Arrays.copyOfRange(large, 1000, 30000), EncryptedZipResource.readEncryptedFile(file.getPath(), "data/large.bin", 1000, 29000));
        }
    }

    @Test
    public void storedAesEntryIsReadAtAnOffsetThatIsNotAWholeBlock() throws Exception {
        byte[] sound = new byte[7000];
        new java.util.Random(11).nextBytes(sound);
        // AES-256 on a stored entry. Offset 500 is not a multiple of the 16-byte AES block, and
        // 1024 bytes read from it must equal sound[500..1524).
        ZipParameters aes = parameters("data/sound.ogg", Zip4jConstants.COMP_STORE, true);
        aes.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
        aes.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
        File file = File.createTempFile("aes", ".zip");
        file.delete();
        new ZipFile(file).addStream(new ByteArrayInputStream(sound), aes);

        assertArrayEquals(Arrays.copyOfRange(sound, 500, 1524), EncryptedZipResource.readEncryptedFile(file.getPath(), "data/sound.ogg", 500, 1024));
    }

    @Test
    public void missingEntriesAreReported() throws Exception {
        String zip = zip(true, false);

        // A missing entry counts as not compressed, with length -1 and null bytes, and its
        // extraction returns false.
        assertFalse(EncryptedZipResource.isCompressed(zip, "nothing"));
        assertEquals(-1, EncryptedZipResource.getLength(zip, "nothing"));
        assertNull(EncryptedZipResource.readEncryptedFile(zip, "nothing", 0, 1));
        assertFalse(EncryptedZipResource.extractFile(zip, "nothing", Files.createTempDirectory("out").toString()));
    }

    @Test
    public void extractsAFileAndAFolder() throws Exception {
        String zip = zip(true, false);
        File out = Files.createTempDirectory("out").toFile();

        // Extraction keeps the entry's path under the output folder, so data/b.txt lands at
        // out/data/b.txt.
        assertTrue(EncryptedZipResource.extractFile(zip, "data/b.txt", out.getPath()));
        assertArrayEquals("bee".getBytes(), Files.readAllBytes(new File(out, "data/b.txt").toPath()));

        // An empty, stored data/ entry is appended so that the archive holds a folder entry.
        // Extracting it must bring out every entry under data/, the encrypted ones included.
        ZipFile folder = new ZipFile(zip);
        folder.setPassword("eldelia-zip-key");
        ZipParameters directory = parameters("data/", Zip4jConstants.COMP_STORE, false);
        folder.addStream(new ByteArrayInputStream(new byte[0]), directory);
        File out2 = Files.createTempDirectory("out").toFile();
        assertTrue(EncryptedZipResource.extractFile(zip, "data/", out2.getPath()));
        assertArrayEquals(TEXT, Files.readAllBytes(new File(out2, "data/a.txt").toPath()));
        assertArrayEquals("bee".getBytes(), Files.readAllBytes(new File(out2, "data/b.txt").toPath()));
    }

    @Test
    public void emptyEntryIsExtracted() throws Exception {
        File file = File.createTempFile("empty", ".zip");
        file.delete();
        new ZipFile(file).addStream(new ByteArrayInputStream(new byte[0]), parameters("data/empty.txt", Zip4jConstants.COMP_STORE, false));
        File out = Files.createTempDirectory("out").toFile();

        // Runs on another thread with a ten-second limit, so an extraction that never returns on a
        // zero-length entry fails the test instead of hanging it.
        java.util.concurrent.Future<Boolean> extracted = java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit(() -> EncryptedZipResource.extractFile(file.getPath(), "data/empty.txt", out.getPath()));
        assertTrue(extracted.get(10, java.util.concurrent.TimeUnit.SECONDS));
        assertTrue(new File(out, "data/empty.txt").isFile());
    }

    @Test
    public void entryEscapingTheOutputFolderIsRefused() throws Exception {
        String zip = zip(false, true);
        File out = Files.createTempDirectory("out").toFile();
        // Confirms that the archive holds the climbing name, so the refusal below comes from
        // EncryptedZipResource and not from zip4j.
        assertTrue(new ZipFile(zip).getFileHeader("data/../../evil.txt") != null);

        // From out/inner, the name resolves to out/evil.txt. Extraction must return false, and
        // neither out nor its parent may receive the file.
        assertFalse(EncryptedZipResource.extractFile(zip, "data/../../evil.txt", new File(out, "inner").getPath()));
        assertFalse(new File(out, "evil.txt").exists());
        assertFalse(new File(out.getParentFile(), "evil.txt").exists());
    }
}
