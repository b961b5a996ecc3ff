/*
 * Loads a compressed, sectioned binary route graph into flat arrays and searches it. load inflates
 * each section, rebuilds grid node positions from delta-coded cell keys and zigzag heights, and
 * reads virtual nodes and extra edges from a JSON section. It then builds a compressed adjacency
 * list in two passes through Builder: the first counts degrees and the second fills slots. Gated
 * links, gated drops and the JSON edges become special arcs, whose gate, side, kind and cost sit
 * in parallel arrays sorted by adjacency index. route runs a weighted A* over that adjacency using
 * per-instance scratch arrays, so calls are serialized; toRoute then thins the Path into a Route
 * of corners and marks, testing line of sight over the same walk arcs.
 */
package ro.cymerel.fexdroid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A route graph loaded from a BNV1 file: grid nodes, virtual nodes, the
 * adjacency between them and the special (gated, ladder, lift, portal) arcs,
 * plus an A* search over it. A loaded instance is immutable once load returns,
 * apart from the search scratch.
 */
final class NavData {
    /**
     * Arc kinds packed into the bits above NODE_BITS of each adj entry; SPECIAL means cost, gate
     * and kind come from the sp* record for that adjacency index.
     */
    static final int WALK = 0, LEDGE = 1, DROP = 2, SPECIAL = 3;
    /**
     * Transition kinds held in spKind, Route.kind and Route.mkind.
     */
    static final int K_WALK = 0, K_LEDGE = 1, K_DROP = 2, K_LADDER = 3, K_LIFT = 4, K_PORTAL = 5;
    /**
     * Mark kinds for Route.mkind, numbered after the K_ kinds so both fit in the same byte column.
     */
    static final int M_GATE = 6, M_LEVER = 7;
    /**
     * Path.status values; LIMIT means the budget or deadline stopped the search before the goal
     * was popped.
     */
    static final int OK = 0, NO_ROUTE = 1, LIMIT = 2;

    /**
     * An adj entry is a node id in the low 21 bits with an arc kind above them, so the node count
     * must stay within NODE_MASK, which is 2097151.
     */
    private static final int NODE_BITS = 21, NODE_MASK = (1 << NODE_BITS) - 1;

    /**
     * Area name, copied into Route.area.
     */
    final String id;
    /**
     * cell is the cell size and ox, oz the world origin of cell (0,0); yRes is the height step
     * used to decode grid heights.
     */
    final float cell, ox, oz, yRes;
    /**
     * w and h are cell counts on x and z; ids below gridCount are grid nodes, ids from gridCount
     * up to count are virtual nodes; gateCount is the number of mechs entries.
     */
    final int w, h, gridCount, count, gateCount;
    /**
     * World positions indexed by node id, of length count, virtual nodes included.
     */
    final float[] x, y, z;
    /**
     * Cell key ix*h+iz of each grid node; lookups binary-search it and treat equal keys as the
     * stacked nodes of one cell, addressed by rank.
     */
    final int[] key;
    /**
     * The arcs leaving node u are adj[off[u]] up to adj[off[u+1]], plain arcs first and special
     * arcs after them.
     */
    final int[] off, adj;
    /**
     * Special arc records sorted by spArc, the adj index each describes, so arcCost can
     * binary-search them; spGate is -1 when ungated and spSide is signed relative to the direction
     * of travel.
     */
    final int[] spArc; final int[] spGate; final byte[] spSide, spKind;
    /**
     * Fixed cost of a special arc, or -1 to use distance plus the surcharge of its kind.
     */
    final float[] spCost;
    /**
     * Surcharges added to distance on ledge and drop arcs, taken from params ledge_cost and
     * drop_cost, defaulting to 8 and 6.
     */
    final float ledgeCost, dropCost;
    long bytes;

    private NavData(String id, float cell, float ox, float oz, float yRes,
                    int w, int h, int gridCount, int count, int gateCount,
                    float[] x, float[] y, float[] z, int[] key,
                    int[] off, int[] adj,
                    int[] spArc, int[] spGate, byte[] spSide, byte[] spKind, float[] spCost,
                    float ledgeCost, float dropCost) {
        this.id = id; this.cell = cell; this.ox = ox; this.oz = oz; this.yRes = yRes;
        this.w = w; this.h = h; this.gridCount = gridCount; this.count = count; this.gateCount = gateCount;
        this.x = x; this.y = y; this.z = z; this.key = key;
        this.off = off; this.adj = adj;
        this.spArc = spArc; this.spGate = spGate; this.spSide = spSide; this.spKind = spKind; this.spCost = spCost;
        this.ledgeCost = ledgeCost; this.dropCost = dropCost;
        // Memory estimate: 12 bytes per node for positions, 4 per key, off and adj entry, 16 per
        // special record and 16 per node for the four search scratch arrays.
        this.bytes = (x.length * 3 + key.length + off.length + adj.length + spArc.length * 4 + count * 4L) * 4L;
    }

    /**
     * Every format check throws IOException with a short reason, and every link target is
     * validated before any arc is written.
     */
    static NavData load(String id, byte[] graph) throws IOException {
        int sectionCount;
        // The 9-byte minimum covers the magic, the version byte and the section count.
        if (graph.length < 9 || graph[0] != 'B' || graph[1] != 'N' || graph[2] != 'V' || graph[3] != '1')
            throw new IOException("Not a route graph file");
        // All multi-byte fields in the file and its sections are little-endian.
        ByteBuffer hdr = ByteBuffer.wrap(graph).order(ByteOrder.LITTLE_ENDIAN);
        int version = graph[4] & 0xFF;
        if (version != 1) throw new IOException("Route graph version " + version + " is not supported");
        // The count is read unsigned, so a negative int cannot slip past the 1 to 32 check.
        long secRaw = hdr.getInt(5) & 0xFFFFFFFFL;
        if (secRaw < 1 || secRaw > 32) throw new IOException("Damaged route graph (sections)");
        sectionCount = (int) secRaw;
        int p = 9;
        int[] ids = new int[sectionCount], packed = new int[sectionCount], rawLen = new int[sectionCount];
        // The directory holds 9 bytes per section (id byte, packed length, raw length); the packed
        // sections follow in the same order.
        for (int i = 0; i < sectionCount; i++) {
            ids[i] = graph[p] & 0xFF;
            packed[i] = hdr.getInt(p + 1);
            rawLen[i] = hdr.getInt(p + 5);
            p += 9;
        }
        // Sections are addressed by id, so directory order does not matter and a repeated id keeps
        // the later entry.
        byte[][] sect = new byte[16][];
        for (int i = 0; i < sectionCount; i++) {
            // The long sum keeps a huge packed length from wrapping past the bounds check.
            if (packed[i] < 0 || rawLen[i] < 0 || (long) p + packed[i] > graph.length || ids[i] >= 16)
                throw new IOException("Damaged route graph (section " + ids[i] + ")");
            sect[ids[i]] = inflate(graph, p, packed[i], rawLen[i]);
            p += packed[i];
        }
        // Sections 1 to 8 are required; ids 0 and 9 to 15 are accepted but never read.
        for (int i = 1; i <= 8; i++) if (sect[i] == null)
            throw new IOException("Damaged route graph (no section " + i + ")");

        // section 1 header
        ByteBuffer head = ByteBuffer.wrap(sect[1]).order(ByteOrder.LITTLE_ENDIAN);
        // Section 1 is a fixed record: cell, origin x, origin z, then w, h, gridCount, then the
        // base height and height step.
        float cell = head.getFloat(0), ox = head.getFloat(4), oz = head.getFloat(8);
        int w = head.getInt(12), h = head.getInt(16), gridCount = head.getInt(20);
        float yMin = head.getFloat(24), yRes = head.getFloat(28);
        // Writing !(cell > 0) also rejects NaN, which a plain cell <= 0 would let through.
        if (!(cell > 0) || w <= 0 || h <= 0 || gridCount < 0 || (long) w * h > 1_073_741_823L
                || gridCount > 2093055)
            throw new IOException("Damaged route graph (header)");

        // key + y -> x,y,z
        int[] key = new int[gridCount];
        float[] px = new float[gridCount], py = new float[gridCount], pz = new float[gridCount];
        long keyAcc = 0; long[] cur = new long[]{0};
        long yAcc = 0; long[] yCur = new long[]{0};
        // Keys are running sums of varint deltas; heights are zigzag deltas, so zig 3 decodes to
        // -2 and zig 4 to 2, and each running sum is scaled by yRes above yMin.
        for (int i = 0; i < gridCount; i++) {
            keyAcc += varint(sect[2], cur); key[i] = (int) keyAcc;
            long zig = varint(sect[3], yCur);
            yAcc += ((zig >>> 1) ^ -(zig & 1));
            py[i] = yMin + yAcc * yRes;
            // A key splits into column and row by h: with h=100, key 205 is ix=2, iz=5, and the
            // node sits at the cell centre, ox + 2.5*cell on x.
            int ix = (int) (keyAcc / h), iy = (int) (keyAcc % h);
            px[i] = ox + (ix + 0.5f) * cell;
            pz[i] = oz + (iy + 0.5f) * cell;
        }

        // extra: virt nodes, edges, mechanisms, params
        Object extraJson;
        // Section 7 is UTF-8 JSON; a parse error becomes IOException, but missing or wrongly typed
        // members fall back to empty lists and defaults through list and num.
        try { extraJson = MiniJson.parse(new String(sect[7], "UTF-8")); }
        catch (MiniJson.ParseException pe) { throw new IOException("Damaged route graph (extra): " + pe.getMessage()); }
        if (!(extraJson instanceof Map)) throw new IOException("Damaged route graph (extra)");
        @SuppressWarnings("unchecked")
        Map<String, Object> extra = (Map<String, Object>) extraJson;
        List<?> virt = list(extra.get("virt"));
        List<?> edges = list(extra.get("edges"));
        List<?> mechs = list(extra.get("mechs"));
        Map<?, ?> params = extra.get("params") instanceof Map ? (Map<?, ?>) extra.get("params") : new HashMap<>();
        float ledgeCost = (float) num(params.get("ledge_cost"), 8);
        float dropCost = (float) num(params.get("drop_cost"), 6);

        // Virtual nodes take ids after every grid node, so ids below gridCount stay aligned with
        // key.
        int count = gridCount + virt.size();
        if (count > NODE_MASK) throw new IOException("Damaged route graph (too many nodes)");
        px = Arrays.copyOf(px, count); py = Arrays.copyOf(py, count); pz = Arrays.copyOf(pz, count);
        // Each virt entry must be a three-element list; non-numeric coordinates become 0.
        for (int v = 0; v < virt.size(); v++) {
            List<?> p3 = list(virt.get(v));
            if (p3.size() != 3) throw new IOException("Damaged route graph (virtual node)");
            px[gridCount + v] = (float) num(p3.get(0), 0);
            py[gridCount + v] = (float) num(p3.get(1), 0);
            pz[gridCount + v] = (float) num(p3.get(2), 0);
        }

        // gates
        long[] curG = new long[]{0};
        // Section 6 holds a count, that many delta-coded node ids, then four byte columns of that
        // length: direction slot, rank, gate id and signed side.
        int glinks = (int) varint(sect[6], curG);
        // Each entry takes at least one byte, so a count larger than the section cannot be valid.
        if (glinks < 0 || glinks > sect[6].length) throw new IOException("Damaged route graph (gates)");
        int[] gnode = new int[glinks];
        long gAcc = 0;
        for (int i = 0; i < glinks; i++) { gAcc += varint(sect[6], curG); gnode[i] = (int) gAcc; }
        int base = (int) curG[0];
        // The four byte columns start right after the last varint and must fit in the section.
        if (base + 4L * glinks > sect[6].length) throw new IOException("Damaged route graph (gates)");
        HashMap<Long, Integer> gatesByLink = new HashMap<>();
        boolean[] gatedNode = new boolean[gridCount];
        for (int i = 0; i < glinks; i++) {
            int dir = sect[6][base + i] & 0xFF, ord = sect[6][base + glinks + i] & 0xFF;
            int gateId = sect[6][base + 2 * glinks + i] & 0xFF, side = sect[6][base + 3 * glinks + i];
            int n = gnode[i];
            if (n < 0 || n >= gridCount || dir > 3) throw new IOException("Damaged route graph (gate link)");
            // A link is keyed by (node*4+slot)*256+rank and maps to gateId*4 + side+1; gate 5 with
            // side -1 packs to 20 and unpacks below through >>2 and (&3)-1.
            gatesByLink.put(((long) n * 4 + dir) * 256 + ord, (gateId * 4) + (side + 1));
            // gatedNode lets the link loops skip the map lookup for nodes with no gate.
            gatedNode[gnode[i]] = true;
        }

        // multi links + ledges + drops
        long[] curM = new long[]{0};
        // Section 8 lists extra slot links: a count, delta-coded nodes, then a direction column
        // and a level column whose low 7 bits are rank+1 and whose high bit marks a ledge seam.
        int mlinks = (int) varint(sect[8], curM);
        if (mlinks < 0 || mlinks > sect[8].length) throw new IOException("Damaged route graph (multi links)");
        int[] mnode = new int[mlinks];
        long mAcc = 0;
        for (int i = 0; i < mlinks; i++) { mAcc += varint(sect[8], curM); mnode[i] = (int) mAcc; }
        int mbase = (int) curM[0];
        if (mbase + 2L * mlinks > sect[8].length) throw new IOException("Damaged route graph (multi links)");
        long[] curD = new long[]{0};
        // Section 5 lists drops: a count, delta-coded nodes, then four columns holding packed cell
        // offset, rank, gate+1 (0 for none) and side.
        int dlinks = (int) varint(sect[5], curD);
        if (dlinks < 0 || dlinks > sect[5].length) throw new IOException("Damaged route graph (drops)");
        int[] dnode = new int[dlinks];
        long dAcc = 0;
        for (int i = 0; i < dlinks; i++) { dAcc += varint(sect[5], curD); dnode[i] = (int) dAcc; }
        int dbase = (int) curD[0];
        if (dbase + 4L * dlinks > sect[5].length) throw new IOException("Damaged route graph (drops)");
        // Section 4 holds four slot bytes per grid node.
        if (sect[4].length < gridCount * 4) throw new IOException("Damaged route graph (links)");

        // Pass 1 must call edge and arc for exactly the links pass 0 counted, in any order, or
        // arcs land in a neighbouring node's range.
        Builder b = new Builder(count);
        // Special arcs are gathered once, in pass 0, as parallel lists; sDir 0 means both ways, 1
        // from-to only and -1 to-from only.
        IntList arcFrom = new IntList(), arcTo = new IntList(), sKind = new IntList();
        IntList sGate = new IntList(), sSide = new IntList(), sDir = new IntList();
        FloatList sCost = new FloatList();

        // Both passes walk the same sources; only pass 0 validates targets and gathers specials.
        for (int pass = 0; pass < 2; pass++) {
            b.pass(pass);
            if (pass == 0) {
                // slot endpoints
                for (int s = 0; s < 4; s++) {
                    // Slot s points to cell offset (dx,dz): 0 is (1,0), 1 is (0,1), 2 is (1,1) and
                    // 3 is (1,-1); with h=100, slot 3 adds 99 to the key. Only forward directions
                    // are stored because each plain link becomes an edge in both directions.
                    int dxd = (s == 0) ? 1 : (s == 1) ? 0 : 1;
                    int dzd = (s == 0) ? 0 : (s == 1 || s == 2) ? 1 : -1;
                    int off = dxd * h + dzd, lower = 0;
                    for (int i = 0; i < gridCount; i++) {
                        byte v = sect[4][i * 4 + s];
                        // A zero byte means no link; otherwise the low 7 bits are rank+1 within
                        // the target cell and the high bit marks a ledge seam.
                        if ((v & 255) == 0) continue;
                        int t = key[i] + off;
                        int rank = (v & 127) - 1;
                        int nIdx;
                        // Targets grow with i because keys are sorted, so the previous lower bound
                        // is passed as a hint for a forward scan.
                        lower = lower(key, gridCount, lower, t);
                        nIdx = lower + rank;
                        // The rank-th node of the target cell must exist; pass 1 repeats this
                        // lookup without the check.
                        if (lower >= gridCount || key[lower] != t || nIdx >= gridCount || key[nIdx] != t)
                            throw new IOException("Damaged route graph (link target)");
                        boolean seam = (v & 0x80) != 0;
                        Integer gateLink = gatedNode[i] ? gatesByLink.get(((long) i * 4 + s) * 256 + rank) : null;
                        // A gated link becomes a two-way special with cost -1 instead of a plain
                        // edge, carrying the gate and side unpacked from the map.
                        if (gateLink != null) {
                            arcFrom.add(i); arcTo.add(nIdx); sKind.add(seam ? K_LEDGE : K_WALK);
                            sGate.add(gateLink >> 2); sSide.add((gateLink & 3) - 1); sDir.add(0); sCost.add(-1);
                        } else b.edge(i, nIdx, seam ? LEDGE : WALK);
                    }
                }
                for (int i = 0; i < mlinks; i++) {
                    int n = mnode[i];
                    int dir = sect[8][mbase + i] & 0xFF; int lev = sect[8][mbase + mlinks + i];
                    // A level byte with zero in its low 7 bits has no rank and is rejected.
                    if (n < 0 || n >= gridCount || dir > 3 || (lev & 127) == 0)
                        throw new IOException("Damaged route graph (multi link)");
                    int dxd = (dir == 0) ? 1 : (dir == 1) ? 0 : 1;
                    int dzd = (dir == 0) ? 0 : (dir == 1 || dir == 2) ? 1 : -1;
                    int t = key[n] + dxd * h + dzd;
                    int lower = lower(key, gridCount, 0, t);
                    int nIdx = target(key, gridCount, lower, t, (lev & 127) - 1);
                    if (nIdx < 0) throw new IOException("Damaged route graph (multi link target)");
                    boolean seam = (lev & 0x80) != 0;
                    Integer gateLink = gatedNode[n] ? gatesByLink.get(((long) n * 4 + dir) * 256 + ((lev & 127) - 1)) : null;
                    if (gateLink != null) {
                        arcFrom.add(n); arcTo.add(nIdx); sKind.add(seam ? K_LEDGE : K_WALK);
                        sGate.add(gateLink >> 2); sSide.add((gateLink & 3) - 1); sDir.add(0); sCost.add(-1);
                    } else b.edge(n, nIdx, seam ? LEDGE : WALK);
                }
                for (int i = 0; i < dlinks; i++) {
                    int n = dnode[i];
                    byte dr = sect[5][dbase + i];
                    int off = dr & 0xFF, rank = sect[5][dbase + dlinks + i] & 0xFF;
                    int gi = (sect[5][dbase + dlinks * 2 + i] & 0xFF) - 1;
                    byte side = sect[5][dbase + dlinks * 3 + i];
                    if (n < 0 || n >= gridCount) throw new IOException("Damaged route graph (drop)");
                    // The offset byte stores dx+8 in the high nibble and dz+8 in the low one, so
                    // 0x97 means dx=1, dz=-1 and a target key of key[n]+h-1.
                    int t = key[n] + ((off >> 4) - 8) * h + ((dr & 15) - 8);
                    int lower = lower(key, gridCount, 0, t);
                    int nIdx = target(key, gridCount, lower, t, rank);
                    if (nIdx < 0) throw new IOException("Damaged route graph (drop target)");
                    // Gated drops become one-way specials (dir 1) with the stored side; ungated
                    // drops are plain one-way DROP arcs.
                    if (gi >= 0) {
                        arcFrom.add(n); arcTo.add(nIdx); sKind.add(K_DROP);
                        sGate.add(gi); sSide.add(side); sDir.add(1); sCost.add(-1);
                    } else b.arc(n, nIdx, K_DROP);
                }
                // Each JSON edge is [from, to, cost, kind, gate, dir, optional side]; kind 2 is a
                // ladder, 3 a lift and anything else a portal, and either end may be a virtual
                // node.
                for (int fi = 0; fi < edges.size(); fi++) {
                    List<?> e = list(edges.get(fi));
                    if (e.size() < 6) throw new IOException("Damaged route graph (edge)");
                    int n1 = (int) num(e.get(0), -1), n2 = (int) num(e.get(1), -1);
                    int rawKind = (int) num(e.get(3), 0);
                    int gi = (int) num(e.get(4), -1);
                    int dir = (int) num(e.get(5), 0);
                    if (n1 < 0 || n2 < 0 || n1 >= count || n2 >= count)
                        throw new IOException("Damaged route graph (edge nodes)");
                    int kind = rawKind == 2 ? K_LADDER : rawKind == 3 ? K_LIFT : K_PORTAL;
                    arcFrom.add(n1); arcTo.add(n2); sKind.add(kind); sGate.add(gi);
                    sSide.add(e.size() > 6 ? (int) num(e.get(6), 0) : 0); sDir.add(dir);
                    sCost.add((float) num(e.get(2), 1));
                }
                // Special arc degrees are added last: one or two per entry, according to dir.
                b.count(arcFrom, arcTo, sDir);
            } else {
                // filling pass
                for (int s = 0; s < 4; s++) {
                    int dxd = (s == 0) ? 1 : (s == 1) ? 0 : 1;
                    int dzd = (s == 0) ? 0 : (s == 1 || s == 2) ? 1 : -1;
                    int off = dxd * h + dzd, lower = 0;
                    for (int i = 0; i < gridCount; i++) {
                        byte v = sect[4][i * 4 + s];
                        if ((v & 255) == 0) continue;
                        int t = key[i] + off;
                        int rank = (v & 127) - 1;
                        lower = lower(key, gridCount, lower, t);
                        int nIdx = lower + rank;
                        // Gated links were counted as specials in pass 0, so the same test skips
                        // them here.
                        if (gatedNode[i] && gatesByLink.containsKey(((long) i * 4 + s) * 256 + rank)) continue;
                        b.edge(i, nIdx, (v & 0x80) != 0 ? LEDGE : WALK);
                    }
                }
                for (int i = 0; i < mlinks; i++) {
                    int n = mnode[i]; int dir = sect[8][mbase + i] & 0xFF; int lev = sect[8][mbase + mlinks + i];
                    int dxd = (dir == 0) ? 1 : (dir == 1) ? 0 : 1;
                    int dzd = (dir == 0) ? 0 : (dir == 1 || dir == 2) ? 1 : -1;
                    int t = key[n] + dxd * h + dzd, lower = lower(key, gridCount, 0, t);
                    int nIdx = target(key, gridCount, lower, t, (lev & 127) - 1);
                    if (gatedNode[n] && gatesByLink.containsKey(((long) n*4+dir)*256+((lev&127)-1))) continue;
                    b.edge(n, nIdx, (lev & 0x80) != 0 ? LEDGE : WALK);
                }
                for (int i = 0; i < dlinks; i++) {
                    int n = dnode[i]; byte dr = sect[5][dbase + i];
                    int rank = sect[5][dbase + dlinks + i] & 0xFF;
                    int gi = (sect[5][dbase + dlinks * 2 + i] & 0xFF) - 1;
                    // Gated drops were counted as specials in pass 0 and are skipped the same way.
                    if (gi >= 0) continue;
                    int t = key[n] + (((dr & 0xFF) >> 4) - 8) * h + ((dr & 15) - 8);
                    b.arc(n, lowerTarget(key, gridCount, t, rank), K_DROP);
                }
                // Specials are written after all plain arcs, which puts them at the end of each
                // node's range.
                b.specials(arcFrom, arcTo, sKind, sGate, sSide, sDir, sCost);
            }
        }
        // Records were appended in list order, not adj order, so they are sorted before arcCost
        // binary-searches spArc.
        b.sortSpecials();
        return new NavData(id, cell, ox, oz, yRes, w, h, gridCount, count, mechs.size(),
                px, py, pz, key, b.off, b.adj, b.spArc, b.spGate, b.spSide, b.spKind, b.spCost,
                ledgeCost, dropCost);
    }

    // First index at or after k in the sorted keys; scans forward from a known lower bound when it can.
    private static int lower(int[] keys, int n, int from, int k) {
        // A hint already past k cannot be scanned backward, so this binary-searches instead; a
        // zero hint also searches, so a cold start is not linear.
        if (from > 0 && keys[from - 1] >= k) return lowerBin(keys, n, k);
        if (from == 0) return lowerBin(keys, n, k);
        while (from < n && keys[from] < k) from++;
        return from;
    }

    /**
     * Returns the first index whose key is not below k, or n when there is none.
     */
    private static int lowerBin(int[] keys, int n, int k) {
        int i = 0, j = n;
        while (i < j) { int m = (i + j) >>> 1; if (keys[m] < k) i = m + 1; else j = m; }
        return i;
    }

    // The rank-th node in cell k, or -1 when the cell has no such node.
    private static int target(int[] keys, int n, int from, int k, int rank) {
        int lo = lower(keys, n, from, k);
        int t = lo + rank;
        // Example: with keys [4,7,7,7,9] and k=7, rank 2 gives lo=1 and t=3; rank 3 gives t=4,
        // whose key is 9, so the result is -1.
        return lo >= n || keys[lo] != k || t >= n || keys[t] != k ? -1 : t;
    }

    /**
     * Unchecked variant, used only where pass 0 has already validated the same target.
     */
    private static int lowerTarget(int[] keys, int n, int k, int rank) {
        return lower(keys, n, 0, k) + rank;
    }

    /**
     * deg collects out-degrees in pass 0; in pass 1, pos is each node's next free slot.
     */
    private static final class Builder {
        final int nodes; int pass; int[] off; int[] pos; int[] adj;
        int[] deg;
        int[] spArc, spGate; byte[] spSide, spKind; float[] spCost;
        int specials;
        Builder(int nodes) { this.nodes = nodes; deg = new int[nodes + 1]; }
        /**
         * Pass 1 turns degrees into prefix offsets: degrees [2,0,3] give off [0,2,2,5] and 5 adj
         * slots.
         */
        void pass(int p) {
            pass = p;
            if (p == 1) {
                off = new int[nodes + 1];
                long total = 0;
                for (int i = 0; i < nodes; i++) { off[i] = (int) total; total += deg[i]; }
                off[nodes] = (int) total;
                adj = new int[off[nodes]];
                pos = Arrays.copyOf(off, nodes + 1);
            }
        }
        /**
         * An edge takes a slot at both ends; an arc takes one only at its source.
         */
        void edge(int a, int b, int kind) {
            if (pass == 0) { deg[a]++; deg[b]++; return; }
            adj[pos[a]++] = b | (kind << NODE_BITS); adj[pos[b]++] = a | (kind << NODE_BITS);
        }
        void arc(int a, int b, int kind) {
            if (pass == 0) { deg[a]++; return; }
            adj[pos[a]++] = b | (kind << NODE_BITS);
        }
        void count(IntList from, IntList to, IntList dir) {
            for (int i = 0; i < from.size; i++) {
                if (dir.values[i] >= 0) deg[from.values[i]]++;
                if (dir.values[i] <= 0) deg[to.values[i]]++;
            }
        }
        /**
         * For dir 0 both directions are written; the reverse record negates side, so side is
         * always relative to the direction of travel.
         */
        void specials(IntList from, IntList to, IntList kind, IntList gate, IntList side, IntList dir, FloatList cost) {
            int count = 0;
            for (int i = 0; i < from.size; i++) count += dir.values[i] == 0 ? 2 : 1;
            spArc = new int[count]; spGate = new int[count]; spSide = new byte[count]; spKind = new byte[count]; spCost = new float[count];
            int n = 0;
            for (int i = 0; i < from.size; i++) {
                int d = dir.values[i], a = from.values[i], b = to.values[i];
                if (d >= 0) { int s = pos[a]++; adj[s] = b | (SPECIAL << NODE_BITS); spArc[n] = s; spGate[n] = gate.values[i]; spSide[n] = (byte) side.values[i]; spKind[n] = (byte) kind.values[i]; spCost[n] = cost.values[i]; n++; }
                if (d <= 0) { int s = pos[b]++; adj[s] = a | (SPECIAL << NODE_BITS); spArc[n] = s; spGate[n] = gate.values[i]; spSide[n] = (byte) -side.values[i]; spKind[n] = (byte) kind.values[i]; spCost[n] = cost.values[i]; n++; }
            }
            specials = n;
        }
        /**
         * Reorders all five record arrays together by spArc.
         */
        void sortSpecials() {
            Integer[] order = new Integer[specials];
            for (int i = 0; i < specials; i++) order[i] = i;
            Arrays.sort(order, (p, q) -> Integer.compare(spArc[p], spArc[q]));
            int[] a2 = new int[specials], g2 = new int[specials]; byte[] s2 = new byte[specials], k2 = new byte[specials]; float[] c2 = new float[specials];
            for (int i = 0; i < specials; i++) { int o = order[i]; a2[i] = spArc[o]; g2[i] = spGate[o]; s2[i] = spSide[o]; k2[i] = spKind[o]; c2[i] = spCost[o]; }
            spArc = a2; spGate = g2; spSide = s2; spKind = k2; spCost = c2;
        }
    }
    /**
     * Growable int and float lists that double when full; values beyond size are unused.
     */
    private static final class IntList { int[] values = new int[64]; int size; void add(int v) { if (size == values.length) values = Arrays.copyOf(values, size * 2); values[size++] = v; } }
    private static final class FloatList { float[] values = new float[64]; int size; void add(float v) { if (size == values.length) values = Arrays.copyOf(values, size * 2); values[size++] = v; } }

    // varint
    private static long varint(byte[] b, long[] at) throws IOException {
        long value = 0; int shift = 0;
        for (int i = (int) at[0]; i < b.length && shift <= 56; i++) {
            int byteVal = b[i] & 0xFF; value |= (long) (byteVal & 127) << shift; shift += 7;
            if ((byteVal & 128) == 0) { at[0] = i + 1; return value; }
        }
        throw new IOException("Damaged route graph (varint)");
    }

    // Inflates one section to exactly rawLen bytes.
    private static byte[] inflate(byte[] bytes, int offset, int packed, int rawLen) throws IOException {
        // Inflater uses zlib framing by default; end() in finally releases it on every path.
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(bytes, offset, packed);
            // The buffer grows with the data actually inflated, up to rawLen.
            byte[] out = new byte[Math.min(rawLen, 65536)];
            int pos = 0;
            while (pos < rawLen) {
                // Example: rawLen 200000 grows the buffer through 65536 and 131072 to 200000.
                if (pos == out.length) out = Arrays.copyOf(out, (int) Math.min(rawLen, out.length * 2L));
                int n = inflater.inflate(out, pos, out.length - pos);
                // No progress from a finished or starved stream ends the loop, and the length
                // check then decides; bytes past rawLen are never requested.
                if (n == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary())) break;
                pos += n;
            }
            if (pos != rawLen) throw new IOException("Damaged route graph (a section is short)");
            return out;
        } catch (DataFormatException e) {
            throw new IOException("Damaged route graph: " + e.getMessage());
        } finally { inflater.end(); }
    }

    // loose accessors for the parsed extra section
    private static List<?> list(Object o) { return o instanceof List ? (List<?>) o : new ArrayList<>(); }
    /**
     * Non-numbers, including null for a missing key, yield the default.
     */
    private static double num(Object o, double def) { return o instanceof Number ? ((Number) o).doubleValue() : def; }

    // Geometry / search ===========================================================

    int cellX(float worldX) { return (int) Math.floor((worldX - ox) / cell); }
    int cellZ(float worldZ) { return (int) Math.floor((worldZ - oz) / cell); }
    /**
     * Same lower bound as lowerBin, over this instance's keys.
     */
    private int first(int k) {
        int i = 0, j = gridCount;
        while (i < j) { int m = (i + j) >>> 1; if (key[m] < k) i = m + 1; else j = m; }
        return i;
    }

    /** Node ids in the cells around {x,y,z}, nearest first. */
    int[] snap(float px, float py, float pz, float radius, int limit) {
        // Full height range, ranked by 3D distance.
        return snap(px, py, pz, radius, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, true, limit);
    }
    /**
     * Keeps nodes with height in [y0, y1] and ranks them by horizontal distance only; py is
     * unused.
     */
    int[] snapBand(float px, float pz, float y0, float y1, float radius, int limit) {
        return snap(px, 0, pz, radius, y0, y1, false, limit);
    }
    /**
     * Scans the square of cells within span of the query cell, clipped to the grid; only grid
     * nodes are candidates, never virtual ones. The result holds at most limit ids ordered by
     * squared distance, with ties in scan order; limit 0 returns an empty array.
     */
    private int[] snap(float px, float py, float pz, float radius, float y0, float y1, boolean useY, int limit) {
        int cx = cellX(px), cz = cellZ(pz);
        // One extra cell of margin because the query point can sit anywhere inside its cell.
        int span = (int) Math.ceil(radius / cell) + 1;
        float[] bestD = new float[limit]; int[] best = new int[limit];
        int count = 0; float r2 = radius * radius;
        for (int ix = Math.max(0, cx - span); ix <= Math.min(w - 1, cx + span); ix++)
            for (int iz = Math.max(0, cz - span); iz <= Math.min(h - 1, cz + span); iz++) {
                int k = h * ix + iz;
                for (int i = first(k); i < gridCount && key[i] == k; i++) {
                    if (y[i] < y0 || y[i] > y1) continue;
                    float dx = x[i] - px, dz = z[i] - pz;
                    float d2 = dx * dx + dz * dz;
                    if (useY) { float dy = y[i] - py; d2 += dy * dy; }
                    if (d2 > r2) continue;
                    // Insertion into the sorted top list: with limit 3, bestD [1,4,9] and d2=2,
                    // slot is 1, 4 shifts down, 9 falls off, and the list becomes [1,2,4].
                    int slot = count; while (slot > 0 && bestD[slot - 1] > d2) slot--;
                    if (slot < limit) {
                        for (int j = Math.min(count, limit - 1); j > slot; j--) { bestD[j] = bestD[j - 1]; best[j] = best[j - 1]; }
                        bestD[slot] = d2; best[slot] = i; if (count < limit) count++;
                    }
                }
            }
        return Arrays.copyOf(best, count);
    }

    // search scratch, allocated on first use and reused across queries
    private int epoch;
    /**
     * A node's cost is valid only when its stamp equals epoch, so queries never clear these
     * arrays.
     */
    private float[] cost; private int[] prev, prevArc, stamp;
    /**
     * Binary min-heap on f = g + weight*h, kept as parallel key and node arrays; it may hold stale
     * entries for a node.
     */
    private float[] heapKeys; private int[] heapValues; private int heapSize;

    /**
     * Allocated once, sized by count, on the first route call.
     */
    private void ensureSearch() {
        if (cost != null) return;
        cost = new float[count]; prev = new int[count]; prevArc = new int[count];
        stamp = new int[count]; heapKeys = new float[16384]; heapValues = new int[16384];
    }
    private void push(float f, int v) {
        if (heapSize == heapKeys.length) { heapKeys = Arrays.copyOf(heapKeys, heapSize * 2); heapValues = Arrays.copyOf(heapValues, heapSize * 2); }
        int j = heapSize++;
        // Sifts up, moving parents down until one is not larger than f.
        while (j > 0) { int p = (j - 1) >> 1; if (heapKeys[p] <= f) break; heapKeys[j] = heapKeys[p]; heapValues[j] = heapValues[p]; j = p; }
        heapKeys[j] = f; heapValues[j] = v;
    }
    /**
     * Removes the root by moving the last entry to the top and sifting it down.
     */
    private void popTop() {
        int n = --heapSize; if (n == 0) return;
        float tk = heapKeys[n]; int tv = heapValues[n]; int j = 0;
        while (true) {
            int c1 = j * 2 + 1; if (c1 >= n) break;
            int c2 = c1 + 1; int c = (c2 < n && heapKeys[c2] < heapKeys[c1]) ? c2 : c1;
            if (heapKeys[c] >= tk) break;
            heapKeys[j] = heapKeys[c]; heapValues[j] = heapValues[c]; j = c;
        }
        heapKeys[j] = tk; heapValues[j] = tv;
    }

    private float dist(int a, int b) {
        float dx = x[a] - x[b], dy = y[a] - y[b], dz = z[a] - z[b];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Returns the cost of arc adj[idx] from a to b, or -1 when it may not be taken. Gate state 1
     * blocks both ways; state 2 lets through only records with positive side; other states, and
     * gates outside the array or a null array, pass.
     */
    private float arcCost(int a, int idx, int b, byte[] gates) {
        int kind = (adj[idx] >>> NODE_BITS) & 3;
        if (kind == WALK) return dist(a, b);
        if (kind == LEDGE) return dist(a, b) + ledgeCost;
        if (kind == DROP) return dist(a, b) + dropCost;
        // special: locate the record by its arc index
        int s = Arrays.binarySearch(spArc, idx);
        if (s < 0) return -1;
        int gate = spGate[s], specialKind = spKind[s];
        if (gate >= 0 && gates != null && gate < gates.length) {
            byte st = gates[gate];
            if (st == 1) return -1;
            if (st == 2 && spSide[s] <= 0) return -1;
        }
        // Example: a ladder with stored cost 4 costs 4 whatever its length; a gated ledge link
        // stored with -1 costs its length plus ledgeCost.
        float override = spCost[s];
        if (override >= 0) return override;
        float extra = specialKind == K_LEDGE ? ledgeCost : specialKind == K_DROP ? dropCost : 0;
        return dist(a, b) + extra;
    }

    /**
     * Weighted A* from start to goal, with the Euclidean heuristic scaled by weight; weight 1 is
     * plain A*, larger trades optimality for fewer expansions. budget caps expansions and deadline
     * is a duration in nanoseconds; both are checked only every 1024 expansions. Synchronized
     * because all calls share the scratch arrays.
     */
    synchronized Path route(int start, int goal, byte[] gates, int budget, long deadline, float weight) {
        long t0 = System.nanoTime();
        Path r = new Path();
        ensureSearch();
        // Bumping epoch invalidates all earlier costs at once; stamps are wiped only when the
        // counter would overflow.
        epoch++; if (epoch == Integer.MAX_VALUE) { Arrays.fill(stamp, 0); epoch = 1; }
        heapSize = 0;
        cost[start] = 0; prev[start] = -1; prevArc[start] = -1; stamp[start] = epoch;
        push(dist(start, goal) * weight, start);
        int expansions = 0; boolean found = false;
        while (heapSize > 0) {
            float key = heapKeys[0]; int u = heapValues[0]; popTop();
            float ug = cost[u];
            // Lazy deletion: an entry whose key exceeds the node's current f was pushed before a
            // cheaper path was found, so it is skipped; 0.001 absorbs float rounding.
            if (key > ug + dist(u, goal) * weight + 0.001f) continue;
            // The goal counts as reached when it is popped, not when it is first pushed.
            if (u == goal) { found = true; break; }
            expansions++;
            // Reading the clock only every 1024th expansion means a search can run up to 1023
            // expansions past budget.
            if ((expansions & 1023) == 0 && (expansions > budget || System.nanoTime() - t0 > deadline)) {
                r.status = LIMIT; break;
            }
            for (int i = off[u]; i < off[u + 1]; i++) {
                int v = adj[i] & NODE_MASK;
                float c = arcCost(u, i, v, gates);
                if (c < 0) continue;
                float ng = ug + c;
                // A node unseen this epoch, or reached more cheaply, is updated and pushed again;
                // there is no closed set, so an expanded node can be reopened.
                if (stamp[v] != epoch || ng < cost[v]) {
                    stamp[v] = epoch; cost[v] = ng; prev[v] = u; prevArc[v] = i;
                    push(ng + dist(v, goal) * weight, v);
                }
            }
        }
        r.expansions = expansions; r.nanos = System.nanoTime() - t0;
        if (!found) { if (r.status != LIMIT) r.status = NO_ROUTE; return r; }
        // Counts nodes by following prev from goal, then fills nodes and arcs backward; arcs[i] is
        // the adj index entering nodes[i]. start == goal yields one node with cost 0.
        int n = 1; for (int u = goal; u != start; u = prev[u]) n++;
        r.nodes = new int[n]; r.arcs = new int[n];
        int i = n - 1; int u = goal;
        while (true) { r.nodes[i] = u; r.arcs[i] = prevArc[u]; i--; if (u == start) break; u = prev[u]; }
        r.arcs[0] = -1;
        r.cost = cost[goal]; r.status = OK;
        return r;
    }

    // important transitions ====================================================

    /** Collapse a Path to its important corners plus the gate/mech transitions
     *  between them. project() gives distance-along-polyline for a world position. */
    Route toRoute(Path path, byte[] gates) {
        // Expects a found Path with at least one node; the gate array is cloned into the route.
        Route r = new Route();
        r.area = id;
        r.cost = path.cost;
        r.gateState = gates == null ? null : gates.clone();
        int n = path.nodes.length;
        byte[] kinds = new byte[n];
        boolean[] walk = new boolean[n];
        int[] gateIndex = new int[n];
        Arrays.fill(gateIndex, -1);
        // Step i is the arc entering node i; walk marks plain walk arcs only, so a gated walk link
        // counts as non-walk and keeps both its ends.
        for (int i = 1; i < n; i++) {
            int record = path.arcs[i];
            int k = (adj[record] >>> NODE_BITS) & 3;
            if (k == SPECIAL) {
                int s = Arrays.binarySearch(spArc, record);
                kinds[i] = s >= 0 ? spKind[s] : K_WALK;
                gateIndex[i] = s >= 0 ? spGate[s] : -1;
                walk[i] = false;
            } else {
                kinds[i] = (byte) (k == LEDGE ? K_LEDGE : k == DROP ? K_DROP : K_WALK);
                walk[i] = k == WALK;
            }
        }

        // Keep both ends of every non-walk step, and thin each walk run to the
        // corners reachable by line of sight (at most 48 nodes per jump).
        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        for (int i = 1; i < n; i++) {
            if (!walk[i]) {
                keep[i] = true;
                keep[i - 1] = true;
            }
        }
        // Thinning example: for a walk span 0..5 with sight from 0 to 4 but not from 0 to 5, node
        // 4 is kept, then node 5, since no b beyond a+1 remains; when nothing is visible, a
        // advances one node and keeps it.
        int spanStart = 0;
        while (spanStart < n - 1) {
            int spanEnd = spanStart + 1;
            if (!walk[spanEnd]) {
                spanStart = spanEnd;
                continue;
            }
            while (spanEnd + 1 < n && walk[spanEnd + 1]) {
                spanEnd++;
            }
            int a = spanStart;
            while (a < spanEnd) {
                boolean advanced = false;
                // b stops above a+1 because the next node is adjacent and needs no test.
                for (int b = Math.min(spanEnd, a + 48); b > a + 1; b--) {
                    if (lineOfSight(path.nodes[a], path.nodes[b])) {
                        a = b;
                        advanced = true;
                        break;
                    }
                }
                if (!advanced) {
                    a++;
                }
                keep[a] = true;
            }
            spanStart = spanEnd;
        }
        int points = 0;
        for (boolean k : keep) {
            if (k) {
                points++;
            }
        }
        r.n = points;
        r.x = new float[points];
        r.y = new float[points];
        r.z = new float[points];
        r.kind = new byte[points];
        r.cum = new float[points];
        int[] segGateIndex = new int[points];
        List<float[]> markPosXyz = new ArrayList<>();
        List<Byte> markKind = new ArrayList<>();
        List<Integer> markGate = new ArrayList<>();
        int p = 0, lastSpan = -1;
        for (int i = 0; i < n; i++) {
            if (!keep[i]) {
                continue;
            }
            int nd = path.nodes[i];
            r.x[p] = x[nd];
            r.y[p] = y[nd];
            r.z[p] = z[nd];
            // This corner's kind describes the span arriving here, not itself.
            byte spanKind = K_WALK;
            // Among the steps since the previous kept corner, the last drop, ladder or lift wins;
            // walk, ledge and portal steps leave K_WALK, so Route.kind only takes K_WALK, K_DROP,
            // K_LADDER or K_LIFT.
            for (int j = lastSpan + 1; j <= i; j++) {
                if (j > 0 && kinds[j] != K_WALK && kinds[j] != K_LEDGE && kinds[j] != K_PORTAL) {
                    spanKind = kinds[j];
                }
            }
            r.kind[p] = spanKind;
            if (p == 0) r.kind[p] = K_WALK;
            if (p > 0) {
                float dx = r.x[p] - r.x[p - 1], dy = r.y[p] - r.y[p - 1], dz = r.z[p] - r.z[p - 1];
                // cum measures 3D distance between kept corners, so it can be shorter than the
                // path through the dropped nodes.
                r.cum[p] = r.cum[p - 1] + (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
            // Drops, ladders and lifts are marked at the corner they start from.
            if (p > 0 && (spanKind == K_DROP || spanKind == K_LADDER || spanKind == K_LIFT)) {
                markPosXyz.add(new float[]{r.x[p - 1], r.y[p - 1], r.z[p - 1]});
                markKind.add(spanKind);
                markGate.add(-1);
            }
            // Gate marks go at the node before the gated step: walk and ledge steps always get
            // M_GATE, and ladders and lifts get M_LEVER only when their gate state is nonzero;
            // gated drops and portals get no gate mark.
            for (int j = lastSpan + 1; j <= i; j++) {
                if (j > 0) {
                    int gi = gateIndex[j];
                    if (gi >= 0) {
                        boolean closed = gates != null && gi < gates.length && gates[gi] != 0;
                        float[] point = {x[path.nodes[j - 1]], y[path.nodes[j - 1]], z[path.nodes[j - 1]]};
                        if (kinds[j] <= K_LEDGE) {
                            markPosXyz.add(point);
                            markKind.add((byte) M_GATE);
                            markGate.add(gateIndex[j]);
                        } else if ((kinds[j] == K_LIFT || kinds[j] == K_LADDER) && closed) {
                            markPosXyz.add(point);
                            markKind.add((byte) M_LEVER);
                            markGate.add(gateIndex[j]);
                        }
                    }
                }
            }
            p++;
            lastSpan = i;
        }
        // With a single point the length is 0.
        r.length = r.cum[points - 1];
        r.marks = markPosXyz.size();
        r.mx = new float[r.marks]; r.my = new float[r.marks]; r.mz = new float[r.marks];
        r.mkind = new byte[r.marks]; r.mgate = new int[r.marks];
        for (int i = 0; i < r.marks; i++) {
            float[] xyz = markPosXyz.get(i);
            r.mx[i] = xyz[0]; r.my[i] = xyz[1]; r.mz[i] = xyz[2];
            r.mkind[i] = markKind.get(i); r.mgate[i] = markGate.get(i);
        }
        int goal = path.nodes[n - 1];
        r.destX = x[goal]; r.destY = y[goal]; r.destZ = z[goal];
        return r;
    }

    /** Walk the cells between two grid nodes and ask whether every one has a
     *  ground node near the interpolated height, reached by a walk arc from the
     *  node found in the previous cell. */
    boolean lineOfSight(int a, int b) {
        // Virtual nodes have no cell, so any pair that includes one fails.
        if (a >= gridCount || b >= gridCount) return false;
        int ix = key[a] / h, iy = key[a] % h, bx = key[b] / h, by = key[b] % h;
        int dx = Math.abs(bx - ix), dy = Math.abs(by - iy);
        // Bresenham stepping over cells; when both error tests pass in one step, the move is
        // diagonal.
        int sx = ix < bx ? 1 : -1, sy = iy < by ? 1 : -1, err = dx - dy;
        int steps = 0; float ya = y[a], yb = y[b]; int span = Math.max(dx, dy);
        while (ix != bx || iy != by) {
            int e2 = 2 * err, nx = ix, ny = iy;
            if (e2 > -dy) { err -= dy; nx += sx; } else nx = ix;
            if (e2 < dx) { err += dx; ny += sy; } else ny = iy;
            steps++;
            int k = h * nx + ny;
            // The target height interpolates linearly by step count: from y 2 to 6 over 4 steps,
            // step 1 expects 3.
            float ty = ya + (yb - ya) * steps / Math.max(1, span);
            // need at least one walk node in this cell near that height
            int nodeFound = -1; float best = Float.MAX_VALUE;
            // Only walk arcs of the current node are tried, so the trace follows the graph, taking
            // the neighbour in the next cell closest to the target height.
            for (int j = off[a]; j < off[a + 1]; j++) {
                if (((adj[j] >>> NODE_BITS) & 3) != WALK) continue;
                int m = adj[j] & NODE_MASK;
                if (m >= gridCount || key[m] != k) continue;
                float d = Math.abs(y[m] - ty);
                if (d < best) { best = d; nodeFound = m; }
            }
            if (nodeFound < 0) return false;
            if (nx != ix && ny != iy && !diagonalOk(a, nodeFound, ix, iy, nx, ny))
                return false;
            // Traces longer than 400 cells give up.
            if (steps > 400) return false;
            a = nodeFound; ix = nx; iy = ny;
        }
        // Succeeds on b itself, or on another node in b's cell within 0.6 height of it.
        return a == b || (key[a] == key[b] && Math.abs(y[a] - y[b]) < 0.6f);
    }

    /** A diagonal step is allowed only between nodes at most one unit apart in height. */
    private boolean diagonalOk(int a, int b, int ix1, int iy1, int nx, int ny) {
        return Math.abs(y[a] - y[b]) <= 1.0f;
    }

    // result objects
    static final class Path { int status; int[] nodes = new int[0]; int[] arcs = new int[0]; float cost; int expansions; long nanos; }
    static final class Route {
        String area = ""; float length; float cost;
        // The found route reduced to its corners, with the distance along it in cum.
        int n;
        float[] x, y, z, cum; byte[] kind;
        // Marks: transitions and mechanisms along the route.
        int marks; float[] mx = new float[0], my = new float[0], mz = new float[0]; byte[] mkind = new byte[0]; int[] mgate = new int[0];
        byte[] gateState; // gate states the route was planned with
        // Destination = the last node of the path.
        float destX, destY, destZ;

        /** Distance from a position to the polyline; along[0] gets the distance along it to the nearest point. */
        float project(float px, float py, float pz, float[] along) {
            float best = Float.MAX_VALUE;
            float at = 0;
            for (int i = 1; i < n; i++) {
                float ax = x[i - 1], ay = y[i - 1], az = z[i - 1];
                float dx = x[i] - ax, dy = y[i] - ay, dz = z[i] - az;
                float len2 = dx * dx + dy * dy + dz * dz;
                // t is the clamped projection parameter; segments shorter than about 3e-5 use
                // their start point. Example: segment (0,0,0)-(10,0,0) with cum 0 and 10 and point
                // (4,3,0) gives t 0.4, distance 3 and along 4.
                float t = Math.max(0f, Math.min(1f,
                        len2 > 1e-9f ? ((px - ax) * dx + (py - ay) * dy + (pz - az) * dz) / len2 : 0f));
                float ex = ax + dx * t - px, ey = ay + dy * t - py, ez = az + dz * t - pz;
                float d2 = ex * ex + ey * ey + ez * ez;
                if (d2 < best) {
                    at = cum[i - 1] + (cum[i] - cum[i - 1]) * t;
                    best = d2;
                }
            }
            // A single-corner route has no segments, so the distance is to that point and along
            // stays 0.
            if (n == 1) {
                float ex = x[0] - px, ey = y[0] - py, ez = z[0] - pz;
                best = ex * ex + ey * ey + ez * ez;
            }
            along[0] = at;
            return (float) Math.sqrt(best);
        }
    }
}
