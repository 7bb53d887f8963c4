package io;

import com.zenrelix.photodesk.VaultFileUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a hidden image back to its original bytes: the header bytes that VaultFileUtil swapped
 * at import are swapped back, the rest of the file passes through.
 */
public class PathInputStream extends InputStream {
    private final InputStream in;
    private final byte[] head;
    private final int headLength;
    private int headPos = 0;

    public PathInputStream(String path) throws IOException {
        in = new BufferedInputStream(new FileInputStream(path));
        int offset = VaultFileUtil.swapOffset;
        int length = VaultFileUtil.swapLength;
        head = new byte[offset + length];
        int n = 0;
        int read;
        while (n < head.length && (read = in.read(head, n, head.length - n)) > 0) {
            n += read;
        }
        headLength = n;
        // Files too short to have been swapped are passed through unchanged.
        if (headLength == head.length) {
            for (int i = 0; i < length; i++) {
                byte temp = head[i];
                head[i] = head[offset + i];
                head[offset + i] = temp;
            }
        }
    }

    @Override
    public int read() throws IOException {
        if (headPos < headLength) {
            return head[headPos++] & 0xff;
        }
        return in.read();
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (headPos < headLength) {
            int n = Math.min(len, headLength - headPos);
            System.arraycopy(head, headPos, buffer, off, n);
            headPos += n;
            return n;
        }
        return in.read(buffer, off, len);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
