/*
 * Builds a small map pack on disk for the map tests and writes the state file the game would fill
 * in. pack writes the pack marker, the area list, each area's layer triangles and nav graph, and
 * the first area's features. It then calls gates for the first area and copies that gate list to
 * the second, so gates must run before the copy. Calling gates alone later rewrites only the first
 * area's gates. shm is written separately, with the position, generation and flag bytes the caller
 * passes.
 */
package ro.cymerel.fexdroid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Deflater;

/**
 * A tiny map pack written the way the download leaves it in base/atlas: "Test Ward"
 * (m10_00_00_00, block 0x0A000000), a corridor eight cells long on x at z 0, with one gate
 * between cells 3 and 4 (flag 1001 opens it), and "Second Ward" (m10_01_00_00), the same corridor
 * and gate with no features. Also writes atlas.shm as the game does.
 */
final class AtlasFixture {
    /**
     * Each id is used both as a file name under maps and as the id in atlas.json and
     * features.json.
     */
    static final String AREA = "m10_00_00_00", SECOND = "m10_01_00_00";
    /**
     * Written by shm at offset 32 of atlas.shm; the class comment ties it to the test area.
     */
    static final int BLOCK = 0x0A000000;
    /**
     * Flag ids placed in the JSON: GATE_FLAG in the gate's flags, LAMP_FLAG as the lamp's unlock
     * flag, REVEAL_FLAG in the second reveal region's condition, and ITEM_FLAG as the pickup's
     * collected flag.
     */
    static final int GATE_FLAG = 1001, LAMP_FLAG = 2001, REVEAL_FLAG = 3001, ITEM_FLAG = 4001;

    /**
     * Writes everything under base/atlas and returns that folder; gateType passes through
     * unchanged to gates as the gate's type.
     */
    static File pack(File base, String gateType) throws IOException {
        File atlas = new File(base, "atlas");
        write(new File(atlas, "pack.json"), "{\"pack_version\":2}");
        write(new File(atlas, "maps/atlas.json"), "{\"maps\":[{\"id\":\"" + AREA
                + "\",\"name\":\"Test Ward\",\"bounds\":[0,-2,8,2]},{\"id\":\"" + SECOND
                + "\",\"name\":\"Second Ward\",\"bounds\":[0,-2,8,2]}]}");
        for (String area : new String[] {AREA, SECOND}) {
            // Both areas get one layer of four triangles covering x 0..8 and z -2..2 as two
            // squares split on a diagonal, matching the bounds in atlas.json.
            write(new File(atlas, "maps/" + area + ".json"), "{\"version\":1,\"layers\":[{\"height\":0,"
                    + "\"anchor\":0,\"span\":4,\"triangles\":[[0,-2,4,-2,4,2],[0,-2,4,2,0,2],"
                    + "[4,-2,8,-2,8,2],[4,-2,8,2,4,2]]}]}");
            write(new File(atlas, "maps/nav/" + area + ".bnv"), bnv());
        }
        // Only the first area gets features: a lamp at x 1, a reveal region for x 0..4 with no
        // condition, one for x 4..8 shown on REVEAL_FLAG, and a pickup at x 2.
        write(new File(atlas, "maps/features.json"), "{\"areas\":{\"" + AREA + "\":{"
                + "\"lamps\":[{\"id\":\"l1\",\"name\":\"Ward Lamp\",\"pos\":[1,0,1],\"unlock_flag\":"
                + LAMP_FLAG + "}],"
                + "\"reveal_regions\":[{\"bounds\":[0,-2,4,2]},"
                + "{\"bounds\":[4,-2,8,2],\"reveal_when\":[\"flag\"," + REVEAL_FLAG + "]}],"
                + "\"pickups\":[{\"pos\":[2,0,1],\"contents\":[{\"name\":\"Blood Vial\","
                + "\"category\":\"consumable\",\"quantity\":3,\"collected_flag\":" + ITEM_FLAG + "}]}]}}}");
        gates(base, gateType);
        // Files.copy without REPLACE_EXISTING throws if the second area's gate file already
        // exists, so pack runs once per base folder.
        Files.copy(new File(atlas, "maps/nav/" + AREA + ".gates.json").toPath(),
                new File(atlas, "maps/nav/" + SECOND + ".gates.json").toPath());
        return atlas;
    }

    /**
     * Rewrites only the first area's gate list, so a caller can change the gate type after pack.
     * The gate sits at x 4, between cells 3 and 4.
     */
    static void gates(File base, String type) throws IOException {
        write(new File(base, "atlas/maps/nav/" + AREA + ".gates.json"), "[{\"type\":\"" + type
                + "\",\"key_name\":\"Iron Key\",\"side\":3,\"pos\":[4,0,0],\"facing\":90,\"range\":2,"
                + "\"flags\":[{\"id\":" + GATE_FLAG + ",\"kind\":\"open\",\"conf\":\"high\"}],"
                + "\"entity_id\":\"o000100\",\"model\":\"o10_0001\"}]");
    }

    /** A BNV1 graph: 8 grid nodes in a row (cell 1, origin 0,-0.5), linked +x, node 3 to 4 gated. */
    static byte[] bnv() throws IOException {
        int n = 8;
        // Indexed by section id 1..8; slot 0 stays unused so ids match indices.
        byte[][] sect = new byte[9][];
        ByteBuffer head = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        // 32 bytes, little endian: cell size 1, origin 0 and -0.5, then n, 1, n and two floats.
        head.putFloat(1).putFloat(0).putFloat(-0.5f).putInt(n).putInt(1).putInt(n).putFloat(0).putFloat(0.1f);
        sect[1] = head.array();
        ByteArrayOutputStream keys = new ByteArrayOutputStream(), ys = new ByteArrayOutputStream();
        for (int i = 0; i < n; i++) {
            // Section 2 is one byte per node, 0 for node 0 and 1 for the rest; section 3 is one
            // zero byte per node.
            keys.write(i == 0 ? 0 : 1);
            ys.write(0);
        }
        sect[2] = keys.toByteArray();
        sect[3] = ys.toByteArray();
        sect[4] = new byte[n * 4];
        // Each node has four bytes in section 4. The first byte is 1 for nodes 0..6 and 0 for node
        // 7, the last in the row.
        for (int i = 0; i < n - 1; i++) sect[4][i * 4] = 1;
        sect[5] = new byte[] {0};
        // one gate link: node 3, direction 0, rank 0, gate 0, side 1
        sect[6] = new byte[] {1, 3, 0, 0, 0, 1};
        sect[7] = "{\"virt\":[],\"edges\":[],\"mechs\":[{}],\"params\":{}}".getBytes(StandardCharsets.UTF_8);
        sect[8] = new byte[] {0};
        ByteArrayOutputStream index = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        for (int id = 1; id <= 8; id++) {
            // Each section is deflated on its own. The buffer is the raw length plus 64 bytes,
            // which leaves room for the zlib overhead on inputs this small.
            Deflater d = new Deflater();
            d.setInput(sect[id]);
            d.finish();
            byte[] buf = new byte[sect[id].length + 64];
            int len = d.deflate(buf);
            d.end();
            // Index entry of 9 bytes: section id, compressed length, raw length. The data blocks
            // follow in the same order as the entries.
            ByteBuffer entry = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
            entry.put((byte) id).putInt(len).putInt(sect[id].length);
            index.write(entry.array());
            data.write(buf, 0, len);
        }
        ByteBuffer top = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        // Layout: the ASCII magic BNV1, a byte 1, the section count 8, eight 9-byte index entries,
        // then the compressed data.
        top.put("BNV1".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).putInt(8);
        return concat(top.array(), index.toByteArray(), data.toByteArray());
    }

    /** Writes atlas.shm as the game does: the player at x, 0, z in the test area, the flags of gen. */
    static void shm(File base, float x, float z, int gen, byte... flags) throws IOException {
        // Values go in at absolute offsets, so every byte not set stays zero. The floats at 16..28
        // are x, 0, z, 0, and the flag count at 48 matches the bytes copied from FLAGS_AT.
        ByteBuffer b = ByteBuffer.allocate(AtlasState.SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 0x54414242).putInt(4, 1).putInt(8, 2).putInt(12, 1);
        b.putFloat(16, x).putFloat(20, 0).putFloat(24, z).putFloat(28, 0);
        b.putInt(32, BLOCK).putInt(40, 7).putInt(44, gen).putInt(48, flags.length);
        for (int i = 0; i < flags.length; i++) b.put(AtlasState.FLAGS_AT + i, flags[i]);
        // The file is overwritten in place from offset 0 rather than deleted and recreated, so a
        // reader that already has it open keeps the same file.
        try (RandomAccessFile f = new RandomAccessFile(new File(base, "atlas.shm"), "rw")) {
            f.seek(0);
            f.write(b.array());
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static void write(File f, String text) throws IOException {
        write(f, text.getBytes(StandardCharsets.UTF_8));
    }

    static void write(File f, byte[] bytes) throws IOException {
        // Missing parent folders are created first, so callers can pass nested pack paths
        // directly; Files.write replaces an existing file.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }
}
