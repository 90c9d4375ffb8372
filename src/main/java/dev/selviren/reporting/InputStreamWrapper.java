/*
 * On the first read or close, the whole source is buffered in memory. Each later pass reads a
 * fresh ByteArrayInputStream over that same buffer.
 */
package dev.selviren.reporting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets several reporters read the same attachment: {@link #close()} rewinds to the start instead of closing,
 * {@link #closeForReal()} closes the source.
 */
public class InputStreamWrapper extends InputStream {

    private final InputStream source;
    private byte[] content;
    private InputStream current;

    public InputStreamWrapper(InputStream source) {
        this.source = source;
    }

    private InputStream current() throws IOException {
        // Buffering is lazy, so a wrapper that is never read never touches the source, and once
        // read, the whole source is held in memory.
        if (content == null) {
            content = source.readAllBytes();
            current = new ByteArrayInputStream(content);
        }
        return current;
    }

    @Override
    public int read() throws IOException {
        return current().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return current().read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // Buffers first, so a close before any read still has content to rewind over.
        current();
        current = new ByteArrayInputStream(content);
    }

    public void closeForReal() throws IOException {
        // Only the source is closed, so if it was already buffered, reads still work from memory
        // afterwards.
        source.close();
    }
}
