/*
 * Checks the magic and the table bounds, then walks the index, reading each NUL-terminated key
 * from the key table and its value from the data table according to its format. The map keeps
 * index order. Any malformed entry throws Invalid for the whole file, and text() strips the
 * padding from a String value.
 */
package ro.cymerel.fexdroid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A param.sfo: the little-endian "\0PSF" header (magic, version, key table offset, data table
 * offset, entry count), then one 16-byte index entry a value (key offset, format, length, maximum
 * length, data offset). Text values (formats 0x0004 and 0x0204) become Strings, as stored with
 * their NUL padding; int32 values (0x0404) become Integers.
 */
final class Sfo {
    private Sfo() {}

    /** The bytes are not a readable param.sfo. */
    static final class Invalid extends Exception {
        Invalid(String m) { super(m); }
    }

    static Map<String, Object> parse(byte[] data) throws Invalid {
        // 20 bytes is the header; the four magic bytes are compared one by one.
        if (data == null || data.length < 20 || data[0] != 0 || data[1] != 'P' || data[2] != 'S'
                || data[3] != 'F') throw new Invalid("not a param.sfo");
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Masked to unsigned, so large offsets stay positive and fail the bounds checks instead of
        // going negative.
        long keys = b.getInt(8) & 0xFFFFFFFFL, values = b.getInt(12) & 0xFFFFFFFFL;
        long count = b.getInt(16) & 0xFFFFFFFFL;
        // Example: 3 entries need 20 + 48 = 68 bytes.
        if (20 + count * 16 > data.length || keys > data.length || values > data.length)
            throw new Invalid("param.sfo is short");
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            int at = 20 + i * 16;
            // The key offset is 16-bit, relative to the key table; the value offset is 32-bit,
            // relative to the data table. The maximum length at +8 is not read.
            long keyAt = keys + (b.getShort(at) & 0xFFFF);
            int format = b.getShort(at + 2) & 0xFFFF;
            long len = b.getInt(at + 4) & 0xFFFFFFFFL;
            long valueAt = values + (b.getInt(at + 12) & 0xFFFFFFFFL);
            int keyEnd = (int) keyAt;
            while (keyEnd < data.length && data[keyEnd] != 0) keyEnd++;
            if (keyAt >= data.length || keyEnd >= data.length || valueAt + len > data.length)
                throw new Invalid("param.sfo entry " + i + " is out of bounds");
            String key = new String(data, (int) keyAt, keyEnd - (int) keyAt, StandardCharsets.UTF_8);
            if (format == 0x0404) {
                if (len < 4) throw new Invalid("param.sfo entry " + key + " is short");
                out.put(key, b.getInt((int) valueAt));
            } else if (format == 0x0004 || format == 0x0204) {
                // Exactly len bytes, NUL padding included as stored.
                out.put(key, new String(data, (int) valueAt, (int) len, StandardCharsets.UTF_8));
            } else {
                throw new Invalid("param.sfo entry " + key + " has an unknown format");
            }
        }
        return out;
    }

    /** The text value without its NUL padding; null for a missing key, a number or no map. */
    static String text(Map<String, Object> sfo, String key) {
        Object v = sfo == null ? null : sfo.get(key);
        // Integers and absent keys both give null.
        if (!(v instanceof String)) return null;
        String s = (String) v;
        int nul = s.indexOf('\0');
        // Cut at the first NUL: "ABC\0\0" gives "ABC".
        return nul >= 0 ? s.substring(0, nul) : s;
    }
}
