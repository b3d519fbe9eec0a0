// Part of the stand-in for the vendor's IM cloud, used by tests (never shipped with the SDK).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Splits an XMPP stream's bytes into top-level items: a stream header, the stream end, or one whole
 * element. Reads only what the socket has, so nothing past a starttls element is taken from it.
 * Works on bytes: the markup characters never occur inside a multi-byte UTF-8 sequence.
 */
final class StanzaReader {
    private static final byte[] STREAM = "stream:stream".getBytes(StandardCharsets.US_ASCII);
    private final InputStream in;
    private byte[] buf = new byte[8192];
    private int len;

    StanzaReader(InputStream in) {
        this.in = in;
    }

    /** The next item, trimmed, or null at the end of input. */
    String next() throws IOException {
        int end;
        while ((end = itemEnd()) < 0) {
            if (len == buf.length) {
                buf = Arrays.copyOf(buf, len * 2);
            }
            int n = in.read(buf, len, buf.length - len);
            if (n < 0) {
                return null;
            }
            len += n;
        }
        String item = new String(buf, 0, end, StandardCharsets.UTF_8).trim();
        System.arraycopy(buf, end, buf, 0, len - end);
        len -= end;
        return item;
    }

    /** Index just past the first complete item in buf, or -1. */
    private int itemEnd() {
        int depth = 0;
        for (int i = 0; i < len; i++) {
            if (buf[i] != '<') {
                continue;
            }
            int close = tagEnd(i);
            if (close < 0) {
                return -1;
            }
            byte b = buf[i + 1];
            if (b == '/') {
                depth--;
            } else if (b != '?' && b != '!' && buf[close - 1] != '/' && !isStreamHeader(i + 1)) {
                depth++;
            }
            if (depth <= 0) {
                return close + 1;
            }
            i = close;
        }
        return -1;
    }

    /** Index of the '>' closing the tag that starts at from, outside quoted values, or -1. */
    private int tagEnd(int from) {
        byte quote = 0;
        for (int i = from + 1; i < len; i++) {
            byte b = buf[i];
            if (quote != 0) {
                if (b == quote) {
                    quote = 0;
                }
            } else if (b == '"' || b == '\'') {
                quote = b;
            } else if (b == '>') {
                return i;
            }
        }
        return -1;
    }

    private boolean isStreamHeader(int at) {
        return len - at >= STREAM.length && Arrays.equals(buf, at, at + STREAM.length, STREAM, 0, STREAM.length);
    }
}
