/*
 * Walks an SFTP proxy through a full round trip against the farm: make a directory, upload two
 * files, list, stat, rename, download, remove everything, and expect a download of a missing file
 * to fail with WebDriverException.
 */
package dev.selviren.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selviren.remote.sftp.SftpApplication;
import dev.selviren.remote.sftp.SftpApplicationSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.WebDriverException;

class SftpTest extends FarmTest {

    interface Sftp extends SftpApplication {
    }

    @Test
    void managesRemoteFiles(@TempDir Path tmp) throws Exception {
        Sftp sftp = SftpApplicationSupport.createProxy(Sftp.class, farm.url(), new HashMap<>(), core);
        sftp.makeDirectory("in");
        // "hello" is not a local path, and the later stat reports size 5, its length, so the
        // string itself becomes the file content.
        sftp.upload("hello", "in/a.txt");
        // Here the argument is the path of a local file, and "from file" is read back after the
        // rename, so that file's content is what gets uploaded.
        sftp.upload(Files.writeString(tmp.resolve("b.txt"), "from file").toString(), "in/b.txt");
        assertEquals(List.of("a.txt", "b.txt"), sftp.list("in"));
        // The stat text is expected to begin with the type and size, 5 bytes for "hello".
        assertTrue(sftp.lstat("in/a.txt").startsWith("file size=5"));
        sftp.rename("in/b.txt", "in/c.txt");
        sftp.download("in/c.txt", tmp.resolve("c.txt").toString());
        assertEquals("from file", Files.readString(tmp.resolve("c.txt")));
        sftp.remove("in/a.txt");
        sftp.remove("in/c.txt");
        // The directory is removed only after both remaining files are gone; the farm's data
        // directory confirms it.
        sftp.removeDirectory("in");
        assertFalse(Files.exists(farm.dataDir().resolve("in")));
        assertThrows(WebDriverException.class, () -> sftp.download("in/a.txt", tmp.resolve("x").toString()));
    }
}
