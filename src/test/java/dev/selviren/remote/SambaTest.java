/*
 * Drives a Samba share proxy against the farm through folder creation, writes from a file and from
 * a stream, listing, moving, reading, deleting and recursive folder removal. Each step is checked
 * either against the response map or against the farm's data directory. A stream that fails on
 * read must surface as PumpoException.
 */
package dev.selviren.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.selviren.PumpoException;
import dev.selviren.remote.samba.SambaApplication;
import dev.selviren.remote.samba.SambaApplicationSupport;
import dev.selviren.remote.samba.SambaResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SambaTest extends FarmTest {

    interface Share extends SambaApplication {
    }

    /**
     * The raw response value is a map; this returns the entry under the given key, such as "files"
     * for a listing or "file" for a read.
     */
    static Object value(SambaResponse response, String key) {
        return ((Map<?, ?>) response.fullResponse.getValue()).get(key);
    }

    @Test
    void managesSharedFiles(@TempDir Path tmp) throws Exception {
        Share share = SambaApplicationSupport.createProxy(Share.class, farm.url(), new HashMap<>(), core);
        share.createFolder("docs/sub");
        share.writeFile(Files.writeString(tmp.resolve("a.txt"), "from file").toFile(), "docs/a.txt");
        share.writeFile(new ByteArrayInputStream("from stream".getBytes()), "docs/sub/b.txt");
        // The listing holds only the direct children of "docs", files and folders alike, in the
        // order a.txt, sub.
        assertEquals(List.of("a.txt", "sub"), value(share.listFiles("docs"), "files"));
        share.moveFile("docs/a.txt", "docs/sub/a.txt");
        // File content comes back Base64-encoded under "file" and is decoded to compare with what
        // was written.
        assertEquals("from file",
            new String(Base64.getDecoder().decode((String) value(share.readFile("docs/sub/a.txt"), "file"))));
        share.deleteFile("docs/sub/b.txt");
        assertEquals(List.of("a.txt"), value(share.listFiles("docs/sub"), "files"));
        // Passing true removes "docs" although it still holds "sub" and "a.txt"; the result is
        // checked on the farm's own data directory.
        share.deleteFolder("docs", true);
        assertFalse(Files.exists(farm.dataDir().resolve("docs")));
        // A stream whose first read throws, so the failure happens while the content is being read
        // for the write.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        assertThrows(PumpoException.class, () -> share.writeFile(broken, "c.txt"));
    }
}
