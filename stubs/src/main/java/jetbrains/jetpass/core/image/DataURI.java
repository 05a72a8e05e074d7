// Stand-in for Hub's client library: RFC 2397 data URIs (parse and build).
package jetbrains.jetpass.core.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class DataURI {
    private final String mimeType;
    private final byte[] content;

    // parses "data:[<mime type>][;param...][;base64],<data>"; IllegalArgumentException when it is not one
    public DataURI(String uri) {
        if (uri == null || !uri.regionMatches(true, 0, "data:", 0, 5)) throw new IllegalArgumentException("Not a data URI");
        int comma = uri.indexOf(',');
        if (comma < 0) throw new IllegalArgumentException("Data URI without data");
        String meta = uri.substring(5, comma);
        boolean base64 = meta.toLowerCase().endsWith(";base64");
        if (base64) meta = meta.substring(0, meta.length() - 7);
        int semicolon = meta.indexOf(';');
        String mime = (semicolon < 0 ? meta : meta.substring(0, semicolon)).trim();
        this.mimeType = mime.isEmpty() ? "text/plain" : mime;
        String data = uri.substring(comma + 1);
        this.content = base64 ? Base64.getMimeDecoder().decode(data) : percentDecode(data);
    }

    public DataURI(String mimeType, InputStream input) {
        if (mimeType == null || input == null) throw new IllegalArgumentException("No mime type or content");
        this.mimeType = mimeType;
        try {
            this.content = input.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getMimeType() { return mimeType; }
    public byte[] getContent() { return content.clone(); }
    public String getDataURI() { return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(content); }
    @Override public String toString() { return getDataURI(); }

    private static byte[] percentDecode(String data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c != '%') {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            } else if (i + 2 < data.length()) {
                out.write(Integer.parseInt(data.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                throw new IllegalArgumentException("Broken escape in data URI");
            }
        }
        return out.toByteArray();
    }
}
