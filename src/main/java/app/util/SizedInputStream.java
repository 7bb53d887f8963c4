/*
 * Input stream wrapper that answers available() with a length given at construction.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream and reports a fixed length from {@link #available()};
 * everything else is delegated to the wrapped stream.
 */
public class SizedInputStream extends InputStream {
    private final InputStream source;
    private final int length;

    /**
     * The hint is stored as given, with no check against the source's real size or sign.
     */
    public SizedInputStream(InputStream source, int lengthHint) {
        this.source = source;
        this.length = lengthHint;
    }

    /**
     * The value never shrinks as bytes are read, so after reading n bytes it still reports the
     * full length rather than the remaining count.
     */
    @Override
    public int available() {
        return length;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public void mark(int readlimit) {
        source.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    @Override
    public int read() throws IOException {
        return source.read();
    }

    @Override
    public void reset() throws IOException {
        source.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        return source.skip(n);
    }

    @Override
    public int read(byte[] b) throws IOException {
        return source.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return source.read(b, off, len);
    }
}
