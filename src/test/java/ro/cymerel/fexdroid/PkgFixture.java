/*
 * Builds inputs for the package tool: param.sfo blobs and PKG files with fixed offsets. A PKG
 * holds a header, a two-entry table, a digest block, the param.sfo and a zip image of files. The
 * tool script is also copied into a given folder as libps4pkgtool.so. game calls pkg with two
 * versioned files. pkg calls sfo for APP_VER, CATEGORY and TITLE_ID, and sha for both checksums,
 * while files builds the ordered tree the zip is made from.
 */
package ro.cymerel.fexdroid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small homebrew PKGs as the stand-in tool reads them, param.sfo files and the tool's place. */
final class PkgFixture {
    static final String TITLE = "CUSA03173";

    /** A param.sfo with the given text values. */
    static byte[] sfo(String... keyValues) {
        // Arguments alternate key and value; an odd last key has no value and is dropped because n
        // rounds down.
        int n = keyValues.length / 2;
        ByteArrayOutputStream keys = new ByteArrayOutputStream(), values = new ByteArrayOutputStream();
        // Each key gets a 16-byte little-endian index entry: key offset, the fixed 0x0204 word,
        // the value length twice, and the value's offset in the data table.
        ByteBuffer index = ByteBuffer.allocate(16 * n).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            // Each value is padded with three NULs, so CUSA03173 takes 9 + 3 = 12 bytes; each key
            // gets one NUL.
            byte[] value = (keyValues[2 * i + 1] + "\0\0\0").getBytes(StandardCharsets.UTF_8);
            index.putShort((short) keys.size()).putShort((short) 0x0204).putInt(value.length)
                    .putInt(value.length).putInt(values.size());
            keys.writeBytes((keyValues[2 * i] + "\0").getBytes(StandardCharsets.UTF_8));
            values.writeBytes(value);
        }
        ByteBuffer head = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        // The 20-byte header holds the magic, 0x101, the key table start, the data table start and
        // the entry count; for the three pairs pkg passes, keys start at 20 + 48 = 68.
        head.put(new byte[] {0, 'P', 'S', 'F'}).putInt(0x101).putInt(20 + 16 * n)
                .putInt(20 + 16 * n + keys.size()).putInt(n);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head.array());
        out.writeBytes(index.array());
        out.writeBytes(keys.toByteArray());
        out.writeBytes(values.toByteArray());
        return out.toByteArray();
    }

    /**
     * Arguments alternate path and text. LinkedHashMap keeps the given order, so the zip's entries
     * follow it, and a repeated path keeps its first place with the last text.
     */
    static Map<String, byte[]> files(String... pathText) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        for (int i = 0; i < pathText.length; i += 2)
            out.put(pathText[i], pathText[i + 1].getBytes(StandardCharsets.UTF_8));
        return out;
    }

    /** A PKG: header, an entry table of DIGESTS and param.sfo, and the image as a zip of files. */
    static File pkg(File out, String category, String version, Map<String, byte[]> tree) throws Exception {
        byte[] sfo = sfo("APP_VER", version, "CATEGORY", category, "TITLE_ID", TITLE);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            for (Map.Entry<String, byte[]> e : tree.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
            }
        }
        byte[] image = zip.toByteArray();
        // Fixed offsets: the table at 0x1000, digests at 0x1040, param.sfo at 0x1080 and the image
        // at 0x2000. The param.sfo must therefore fit in the 0xF80 bytes before the image, or the
        // put throws.
        int table = 0x1000, digests = 0x1040, sfoAt = 0x1080, imageAt = 0x2000;
        // ByteBuffer is big-endian by default, so the PKG fields are big-endian while the
        // param.sfo inside is little-endian.
        ByteBuffer b = ByteBuffer.allocate(imageAt + image.length);
        b.put(0, new byte[] {0x7f, 'C', 'N', 'T'}).putInt(0x10, 2).putInt(0x18, table);
        b.put(0x40, ("EP9000-" + TITLE + "_00-BLOODBORNE000000").getBytes(StandardCharsets.US_ASCII));
        b.putInt(0x74, 0x1a);
        // Image offset and length, then the file size, which equals the capacity because the
        // buffer ends with the image.
        b.putLong(0x410, imageAt).putLong(0x418, image.length).putLong(0x430, b.capacity());
        b.put(0x440, sha(image));
        // The table holds two 32-byte entries, each with its data offset at +16 and its size at
        // +20: first the 64-byte digest block, then the param.sfo.
        b.putInt(table, 1).putInt(table + 0x10, digests).putInt(table + 0x14, 64);
        b.putInt(table + 32, 0x1000).putInt(table + 48, sfoAt).putInt(table + 52, sfo.length);
        // The param.sfo's SHA-256 goes in the digest block's second 32 bytes.
        b.put(digests + 32, sha(sfo));
        b.put(sfoAt, sfo);
        b.put(imageAt, image);
        Files.write(out.toPath(), b.array());
        return out;
    }

    static byte[] sha(byte[] data) throws Exception {
        // A fresh digest per call, so calls share no state.
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /** A game of the given version: eboot.bin and one data file. */
    static File game(File out, String category, String version) throws Exception {
        // Each file's text carries the version, so two versions differ in content as well as in
        // APP_VER.
        return pkg(out, category, version, files("eboot.bin", "boot " + version,
                "dvdroot_ps4/param/gameparam.parambnd", "params " + version));
    }

    /** Places the tool stand-in where the app's executables are, as the host would. */
    static File tool(File dir) throws IOException {
        // The source path is relative to the directory the tests run in. REPLACE_EXISTING lets
        // each test place the file again, and the folder, not the file, is returned.
        dir.mkdirs();
        File tool = new File(dir, "libps4pkgtool.so");
        Files.copy(new File("stubs/pkg-tool/ps4-pkg-tool").toPath(), tool.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        tool.setExecutable(true);
        return dir;
    }
}
