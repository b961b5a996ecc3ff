package ro.cymerel.fexdroid;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-side view of the memory-mapped live map state file.
 */
final class AtlasState implements AtlasFeatures.Flags {

    private final File file;

    AtlasState(File file) {
        this.file = file;
    }

    /*
     * Layout of the mapped file: a 64-byte header followed by the flag table.
     */
    static final int SIZE = 8192;
    /**
     * Header fields, little-endian: 0 magic, 4 format version (1), 8 sequence, 12 location valid,
     * 16–28 x/y/z/yaw floats, 32 block, 36 menu open, 40 tick, 44 flag gen, 48 flag count.
     */
    static final int FLAGS_AT = 64;
    /**
     * 8192 − 64 = 8128 one-byte flags, so the table fills the mapped region exactly.
     */
    static final int MAX_FLAGS = SIZE - FLAGS_AT;

    /** Derived location; valid only when {@code valid} is true. */
    float x;
    float y;
    float z;
    float yaw;
    int block;
    boolean valid;

    boolean menuOpen;
    int tick;

    private int gen;
    int flagsGen;
    int flagCount;

    /** Flags version, bumped whenever the flag state may have changed. */
    int flagsVersion;

    /**
     * -1 marks a slot as unknown.
     */
    private final byte[] flags = new byte[MAX_FLAGS];
    private int[] ids = new int[0];
    /**
     * Maps each id to its slot. With duplicate ids the last slot wins; for [7, 7] the index holds
     * 7 → 1.
     */
    private final Map<Integer, Integer> index = new HashMap<>();

    private Object key;
    boolean mapped;
    private boolean flagBytesChanged;

    /** Retry pacing for opening the file and pacing of file-key checks. */
    private long lastOpen;

    /** The mapped region, kept across polls. */
    private ByteBuffer map;
    private FileChannel channel;
    private final byte[] scratch = new byte[MAX_FLAGS];

    /** Set the expected ids for {@code gen} and drop all live state. */
    void expect(int gen, List<Integer> hashes) {
        this.gen = gen;
        // Ids beyond the flag table are dropped.
        int count = Math.min(hashes.size(), MAX_FLAGS);
        ids = new int[count];
        index.clear();
        for (int i = 0; i < count; i++) {
            ids[i] = hashes.get(i);
            index.put(ids[i], i);
        }
        reset();
    }

    /** Set the expected ids for {@code gen}, keeping the mapped file open. */
    void expectLive(int gen, List<Integer> hashes) {
        this.gen = gen;
        int count = Math.min(hashes.size(), MAX_FLAGS);
        ids = new int[count];
        index.clear();
        for (int i = 0; i < count; i++) {
            ids[i] = hashes.get(i);
            index.put(ids[i], i);
        }
        // Old flags belong to the previous id list. They read as -1 until the next successful
        // read().
        Arrays.fill(flags, (byte) -1);
        flagCount = 0;
        flagsVersion++;
    }

    void reset() {
        close();
        mapped = false;
        valid = false;
        menuOpen = false;
        tick = 0;
        flagsGen = 0;
        flagCount = 0;
        flagsVersion++;
        Arrays.fill(flags, (byte) -1);
    }

    private boolean open() {
        FileChannel local = null;
        try {
            // A shorter file cannot hold the header and table yet; poll() retries after a second.
            if (!file.isFile() || file.length() < SIZE) {
                return false;
            }
            local = FileChannel.open(file.toPath(), StandardOpenOption.READ);
            ByteBuffer buffer = local.map(FileChannel.MapMode.READ_ONLY, 0, SIZE)
                    .order(ByteOrder.LITTLE_ENDIAN);
            // Wrong magic or format version: the file is closed and left unmapped.
            if (buffer.getInt(0) != 0x54414242 || buffer.getInt(4) != 1) {
                local.close();
                return false;
            }
            channel = local;
            map = buffer;
            try {
                // fileKey() may be null on some file systems; the replacement check in poll() is
                // then skipped.
                key = Files.readAttributes(file.toPath(), BasicFileAttributes.class).fileKey();
            } catch (Throwable ignored) {
                key = null;
            }
            return true;
        } catch (IOException | RuntimeException e) {
            // The channel is closed when the mapping fails, as for a file that shrank after the
            // length check.
            try {
                if (local != null) local.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    void close() {
        // A null map makes the next poll() try to reopen, paced by lastOpen.
        map = null;
        key = null;
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
            channel = null;
        }
    }

    /** The flag for an id, or -1 when it is unknown or stale. */
    @Override
    public int get(int hash) {
        Integer slot = index.get(hash);
        // -1 also when the file's table was written for another gen, or the slot lies past the
        // count the file reported.
        if (slot == null || flagsGen != gen || slot >= flagCount) {
            return -1;
        }
        return flags[slot];
    }

    /**
     * Capture the current complete flag state for one caller-thread render.
     * The cached {@link #get} above remains the polling fast path.
     */
    AtlasFeatures.Flags snapshot() {
        // Copies, so later polls cannot change a render that is in progress.
        final byte[] snapshot = flags.clone();
        final int count = flagCount;
        final boolean current = flagsGen == gen;
        // The live index is mutable; the snapshot gets its own copy.
        final Map<Integer, Integer> ids = new HashMap<>(index);
        return hash -> {
            Integer slot = ids.get(hash);
            return slot != null && current && slot < count ? snapshot[slot] : -1;
        };
    }

    /**
     * Poll the live file once; true when anything visible changed. A
     * sequence value read before and after the copy keeps a write in
     * progress from being used.
     */
    boolean poll() {
        long now = System.nanoTime();
        if (map == null) {
            // Reopen attempts are made at most once per second.
            if (now - lastOpen < 1_000_000_000L) {
                return false;
            }
            lastOpen = now;
            if (!open()) {
                return false;
            }
        } else if (now - lastOpen > 2_000_000_000L) {
            // A changed file key means the file was replaced; drop the mapping.
            lastOpen = now;
            try {
                Object current = Files.readAttributes(file.toPath(), BasicFileAttributes.class).fileKey();
                if (current != null && key != null && !current.equals(key)) {
                    close();
                    mapped = false;
                    // Reported as a change because all mapped state has just been dropped.
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        boolean wasMapped = mapped;
        boolean wasValid = valid;
        int wasTick = tick;
        int wasGen = flagsGen;
        int wasCount = flagCount;
        float wasX = x, wasY = y, wasZ = z, wasYaw = yaw;
        int wasBlock = block;
        // Cleared here so only this read() can mark the flags changed.
        flagBytesChanged = false;
        if (!read()) {
            // The writer stayed busy for every attempt; the previous state is kept.
            return false;
        }
        boolean wasFlags = wasGen == flagsGen && wasCount == flagCount && !flagBytesChanged;
        if (!wasFlags) {
            flagsVersion++;
        }
        return !wasMapped || wasValid != valid || wasTick != tick || !wasFlags
                || wasX != x || wasY != y || wasZ != z || wasYaw != yaw || wasBlock != block;
    }

    private boolean read() {
        if (map == null) {
            return false;
        }
        for (int attempt = 0; attempt < 8; attempt++) {
            int before = map.getInt(8);
            // An odd sequence means a write is in progress, so this attempt is retried without
            // waiting.
            if ((before & 1) != 0) {
                continue;
            }
            boolean liveIsAvailable = map.getInt(12) != 0;
            float liveX = map.getFloat(16);
            float liveY = map.getFloat(20);
            float liveZ = map.getFloat(24);
            float liveYaw = map.getFloat(28);
            int liveBlock = map.getInt(32);
            boolean liveMenuOpen = map.getInt(36) != 0;
            int liveTick = map.getInt(40);
            int liveGen = map.getInt(44);
            // Clamped to 0..ids.length. For example, a count of 9000 with 100 expected ids gives
            // 100, and a negative count gives 0.
            int liveCount = Math.max(0, Math.min(map.getInt(48), Math.min(ids.length, MAX_FLAGS)));

            // Reading into scratch keeps a torn copy from ever reaching flags.
            byte[] liveFlags = scratch;
            for (int i = 0; i < liveCount; i++) {
                liveFlags[i] = map.get(FLAGS_AT + i);
            }
            // The sequence changed during the copy, so the copy may be torn and is discarded.
            if (map.getInt(8) != before) {
                continue;
            }
            mapped = true;
            valid = liveIsAvailable;
            x = liveX;
            y = liveY;
            z = liveZ;
            yaw = liveYaw;
            block = liveBlock;
            menuOpen = liveMenuOpen;
            tick = liveTick;
            flagsGen = liveGen;
            flagCount = liveCount;
            // Walks the whole table so slots past the new count are reset to -1 and counted as
            // changes.
            for (int i = 0; i < MAX_FLAGS; i++) {
                byte newFlag = i < liveCount ? liveFlags[i] : (byte) -1;
                if (flags[i] != newFlag) {
                    flags[i] = newFlag;
                    flagBytesChanged = true;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Write the gen header, then one id per line in slot order.
     */
    static void writeFlags(File file, int gen, List<Integer> hashes) throws IOException {
        // gen is written unsigned, so -1 is written as "4294967295". Ids are written as signed
        // decimal.
        StringBuilder text = new StringBuilder("gen ").append(Integer.toUnsignedString(gen)).append('\n');
        int written = 0;
        for (int hash : hashes) {
            // Matches the flag table size, so line n of the file is slot n.
            if (written++ >= MAX_FLAGS) {
                break;
            }
            text.append(hash).append('\n');
        }
        SafeWrite.write(file, text.toString());
    }

    static List<Integer> limited(Collection<Integer> hashes) {
        List<Integer> ordered = new ArrayList<>(hashes);
        // The sub list is a view of the new copy, never of the caller's collection.
        return ordered.size() > MAX_FLAGS ? ordered.subList(0, MAX_FLAGS) : ordered;
    }
}
