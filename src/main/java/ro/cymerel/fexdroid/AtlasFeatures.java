/*
 * Parses a JSON file whose "areas" object maps area names to lamps, pickups, NPC condition
 * expressions and reveal regions, and answers visibility questions about them. load builds one
 * Area per object-valued entry and gathers every flag id those entries reference into flagIds.
 * Callers supply live flag values through Flags. evaluate reads condition arrays with a
 * three-valued result, revealed lets the first region containing a point decide, refreshLamps
 * writes state onto Lamp objects, and pickups turns stored pickups into labelled views. Any parse
 * failure leaves an empty instance with present false and the exception text in error.
 */
package ro.cymerel.fexdroid;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Loads area features (lamps, pickups, npc_rules and reveal_regions rules)
// from a JSON file and answers visibility questions.
final class AtlasFeatures {
    // Resolves a flag id to its current value; -1 means unknown.
    interface Flags {
        /**
         * Every check in this class compares the result with exactly 1 or 0, so -1 or any other
         * value fails both required-on and required-off tests.
         */
        int get(int flagId);
    }

    /**
     * A reveal region: a point must pass the Y range and every shape that is set (rectangle,
     * circle, triangle set); a shape left null is not tested.
     */
    static final class Rule {
        /**
         * The ±1e9 defaults act as an unbounded vertical range when min_y or max_y is absent.
         */
        float minY = -1.0e9f, maxY = 1.0e9f;
        float[] bounds;           // x_min, z_min, x_max, z_max
        float[] centre;           // x, y, z
        float radius;
        float[] tris;             // 6 floats per triangle: x,z,x,z,x,z
        /**
         * Keys come from key(); index() fills this only when there are at least 24 triangles, and
         * otherwise inside() scans all triangles.
         */
        Map<Long, int[]> grid;    // grid cell -> triangle indices
        /**
         * Cell size in world units; for example x = -3 falls in cell floor(-3/8) = -1.
         */
        float cell = 8f;
        int[] on = new int[0], off = new int[0], boss = new int[0];
        /**
         * Raw JSON value from reveal_when, interpreted later by evaluate.
         */
        Object revealWhen;

        boolean inside(float x, float y, float z) {
            if (y < minY || y > maxY) return false;
            if (bounds != null && (x < bounds[0] || z < bounds[1]
                    || x > bounds[2] || z > bounds[3])) return false;
            if (centre != null) {
                float dx = x - centre[0], dz = z - centre[2];
                // Compares squared horizontal distances, so no square root is needed and a point
                // exactly on the rim counts as inside.
                if (dx * dx + dz * dz > radius * radius) return false;
            }
            if (tris != null) {
                if (grid != null) {
                    // index() registers each triangle in every cell its bounding box overlaps, so
                    // a point inside a triangle always finds it in the point's own cell; a missing
                    // cell means no triangle can contain the point.
                    int[] candidates = grid.get(key((int) Math.floor(x / cell),
                            (int) Math.floor(z / cell)));
                    if (candidates == null) return false;
                    for (int t : candidates) if (hit(t, x, z)) return true;
                    return false;
                }
                for (int t = 0; t < tris.length / 6; t++) if (hit(t, x, z)) return true;
                return false;
            }
            // Reached when no triangles are set, so only the Y range, rectangle and circle decided
            // the result.
            return true;
        }

        /**
         * Point-in-triangle by sign test: the point is inside when all three edge cross products
         * share a sign; zeros are allowed, so points on an edge count and either winding order
         * works.
         */
        private boolean hit(int t, float x, float z) {
            int o = t * 6;
            float d1 = cross(o, o + 2, x, z);
            float d2 = cross(o + 2, o + 4, x, z);
            float d3 = cross(o + 4, o, x, z);
            return (d1 >= 0 && d2 >= 0 && d3 >= 0) || (d1 <= 0 && d2 <= 0 && d3 <= 0);
        }

        private float cross(int a, int b, float x, float z) {
            // 2D cross product of edge a→b with a→point, using slot a for x and a + 1 for z.
            return (tris[b] - tris[a]) * (z - tris[a + 1])
                    - (tris[b + 1] - tris[a + 1]) * (x - tris[a]);
        }

        /**
         * Builds the grid by bounding box; for example a triangle spanning x 3 to 17 with cell 8
         * covers columns 0 to 2.
         */
        void index() {
            int n = tris.length / 6;
            if (n < 24) return;
            Map<Long, List<Integer>> cells = new HashMap<>();
            for (int t = 0; t < n; t++) {
                int o = t * 6;
                float lo = Math.min(tris[o], Math.min(tris[o + 2], tris[o + 4]));
                float hi = Math.max(tris[o], Math.max(tris[o + 2], tris[o + 4]));
                float zlo = Math.min(tris[o + 1], Math.min(tris[o + 3], tris[o + 5]));
                float zhi = Math.max(tris[o + 1], Math.max(tris[o + 3], tris[o + 5]));
                int x0 = (int) Math.floor(lo / cell), x1 = (int) Math.floor(hi / cell);
                int z0 = (int) Math.floor(zlo / cell), z1 = (int) Math.floor(zhi / cell);
                // The long product avoids int overflow; above 4096 cells for one triangle the
                // partial map is discarded and inside() falls back to the linear scan.
                if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > 4096) {
                    grid = null;      // degenerate huge tri: fall back to linear
                    return;
                }
                for (int cx = x0; cx <= x1; cx++) {
                    for (int cz = z0; cz <= z1; cz++) {
                        List<Integer> list = cells.get(key(cx, cz));
                        if (list == null) cells.put(key(cx, cz), list = new ArrayList<>());
                        list.add(t);
                    }
                }
            }
            // Lists are copied into int arrays, and grid is assigned only once every triangle has
            // been placed.
            grid = new HashMap<>();
            for (Map.Entry<Long, List<Integer>> e : cells.entrySet()) {
                int[] arr = new int[e.getValue().size()];
                for (int i = 0; i < arr.length; i++) arr[i] = e.getValue().get(i);
                grid.put(e.getKey(), arr);
            }
        }

        private static long key(int cx, int cz) {
            // Packs cx into the high 32 bits and cz into the low 32; the mask stops a negative cz
            // from sign-extending over cx, so cx = 1, cz = -1 gives 0x00000001FFFFFFFF.
            return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
        }
    }

    /**
     * A lamp with unlock 0 has no unlock flag; on and off are the availability flag lists.
     */
    static final class Lamp {
        String id = "", name = "";
        float x, y, z;
        int unlock;
        int[] on = new int[0], off = new int[0];
        boolean discovered, available;   // set by refreshLamps
    }

    static final class Item {
        String name = "", category = "";
        /**
         * collected is a flag id; pickups() lists the item only while that flag reads 0.
         */
        int quantity = 1, collected;
    }

    static final class Pickup {
        float x, y, z;
        Item[] items = new Item[0];
        int[] on = new int[0], off = new int[0];
    }

    static final class Area {
        String id;
        boolean alwaysVisible;
        final List<Lamp> lamps = new ArrayList<>();
        final List<Pickup> pickups = new ArrayList<>();
        /**
         * NPC id mapped to the raw condition expression that evaluate reads.
         */
        final Map<Integer, Object> npcRules = new HashMap<>();
        final List<Rule> rules = new ArrayList<>();
    }

    static final class PickupView {
        float x, y, z;
        String category = "";
        String label = "";
    }

    final Map<String, Area> areas = new HashMap<>();
    /**
     * Insertion-ordered and duplicate-free; load adds lamp, region, pickup and then NPC flags, in
     * that order.
     */
    final LinkedHashSet<Integer> flagIds = new LinkedHashSet<>();
    /**
     * True only after a successful parse; the catch in load resets it.
     */
    boolean present;
    String error;

    /**
     * A null or missing file gives an empty instance with present false and error null.
     */
    static AtlasFeatures load(File flagsJson) {
        AtlasFeatures out = new AtlasFeatures();
        if (flagsJson == null || !flagsJson.isFile()) return out;
        try {
            JSONObject root = new JSONObject(new String(
                    Files.readAllBytes(flagsJson.toPath()), StandardCharsets.UTF_8));
            JSONObject raw = root.optJSONObject("areas");
            // Caught below, so a file without an "areas" object ends with present false and this
            // message in error.
            if (raw == null) throw new Exception("no areas");
            out.present = true;
            // Separate sets per kind keep flagIds grouped by kind, whatever order the areas are
            // read in.
            Set<Integer> lampIds = new LinkedHashSet<>();
            Set<Integer> pickupIds = new LinkedHashSet<>();
            Set<Integer> regionIds = new LinkedHashSet<>();
            Set<Integer> npcIds = new LinkedHashSet<>();
            for (Iterator<String> it = raw.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONObject obj = raw.optJSONObject(name);
                if (obj == null) continue;
                Area a = new Area();
                a.id = name;
                a.alwaysVisible = obj.optBoolean("always_visible", false);
                JSONArray lamps = obj.optJSONArray("lamps");
                if (lamps != null) {
                    for (int i = 0; i < lamps.length(); i++) {
                        JSONObject l = lamps.optJSONObject(i);
                        if (l == null) continue;
                        float[] pos = floats(l.optJSONArray("pos"), 3);
                        // Lamps whose pos is not exactly three finite numbers are dropped.
                        if (pos == null) continue;
                        Lamp lp = new Lamp();
                        lp.id = l.optString("id", "");
                        lp.name = l.optString("name", "Lamp");
                        lp.x = pos[0];
                        lp.y = pos[1];
                        lp.z = pos[2];
                        lp.unlock = l.optInt("unlock_flag", 0);
                        lp.on = ints(l.optJSONArray("available_on"));
                        lp.off = ints(l.optJSONArray("available_off"));
                        // Zero means no unlock flag, so it is not recorded as a flag id.
                        if (lp.unlock != 0) lampIds.add(lp.unlock);
                        for (int f : lp.on) lampIds.add(f);
                        for (int f : lp.off) lampIds.add(f);
                        a.lamps.add(lp);
                    }
                }
                JSONArray pickups = obj.optJSONArray("pickups");
                if (pickups != null) {
                    for (int i = 0; i < pickups.length(); i++) {
                        JSONObject p = pickups.optJSONObject(i);
                        if (p == null) continue;
                        float[] pos = floats(p.optJSONArray("pos"), 3);
                        if (pos == null) continue;
                        Pickup pk = new Pickup();
                        pk.x = pos[0];
                        pk.y = pos[1];
                        pk.z = pos[2];
                        pk.on = ints(p.optJSONArray("available_on"));
                        pk.off = ints(p.optJSONArray("available_off"));
                        for (int f : pk.on) pickupIds.add(f);
                        for (int f : pk.off) pickupIds.add(f);
                        JSONArray contents = p.optJSONArray("contents");
                        List<Item> items = new ArrayList<>();
                        if (contents != null) {
                            for (int j = 0; j < contents.length(); j++) {
                                JSONObject c = contents.optJSONObject(j);
                                // Contents without a collected_flag are ignored, and a pickup left
                                // with no items is not stored at all.
                                if (c == null || !c.has("collected_flag")) continue;
                                Item item = new Item();
                                item.name = c.optString("name", "");
                                item.category = c.optString("category", "");
                                item.quantity = c.optInt("quantity", 1);
                                item.collected = c.optInt("collected_flag", 0);
                                pickupIds.add(item.collected);
                                items.add(item);
                            }
                        }
                        pk.items = items.toArray(new Item[0]);
                        if (pk.items.length > 0) a.pickups.add(pk);
                    }
                }
                JSONObject npcRules = obj.optJSONObject("npc_rules");
                if (npcRules != null) {
                    for (Iterator<String> keys = npcRules.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        try {
                            // Keys that are not integers make parseInt throw and are skipped.
                            int npcId = Integer.parseInt(key);
                            Object expr = npcRules.get(key);
                            a.npcRules.put(npcId, expr);
                            collect(expr, npcIds, 0);
                        } catch (Exception ignored) { }
                    }
                }
                JSONArray regions = obj.optJSONArray("reveal_regions");
                if (regions != null) {
                    for (int i = 0; i < regions.length(); i++) {
                        JSONObject r = regions.optJSONObject(i);
                        if (r == null) continue;
                        Rule rule = new Rule();
                        rule.minY = (float) r.optDouble("min_y", -1.0e9);
                        rule.maxY = (float) r.optDouble("max_y", 1.0e9);
                        if (r.has("bounds")) {
                            rule.bounds = floats(r.optJSONArray("bounds"), 4);
                            // A bounds entry that is present but malformed becomes a rectangle
                            // whose minimum exceeds its maximum, so no point passes it.
                            if (rule.bounds == null) rule.bounds = new float[]{1, 1, 0, 0};
                        }
                        if (r.has("centre")) {
                            rule.centre = floats(r.optJSONArray("centre"), 3);
                            // A malformed centre places the circle at 1e9 on both axes; with
                            // radius defaulting to 0, ordinary coordinates fall outside.
                            if (rule.centre == null) rule.centre = new float[]{1e9f, 0, 1e9f};
                            rule.radius = (float) r.optDouble("radius", 0);
                        }
                        // Malformed triangles are dropped; if none survive, tris is an empty
                        // non-null array and inside() returns false for every point.
                        if (r.has("triangles")) {
                            JSONArray tris = r.optJSONArray("triangles");
                            List<float[]> kept = new ArrayList<>();
                            if (tris != null) {
                                for (int t = 0; t < tris.length(); t++) {
                                    float[] tri = floats(tris.optJSONArray(t), 6);
                                    if (tri != null) kept.add(tri);
                                }
                            }
                            rule.tris = new float[kept.size() * 6];
                            for (int t = 0; t < kept.size(); t++) {
                                System.arraycopy(kept.get(t), 0, rule.tris, t * 6, 6);
                            }
                            // Runs only after tris is fully populated, because index() reads it.
                            rule.index();
                        }
                        rule.on = ints(r.optJSONArray("available_on"));
                        rule.off = ints(r.optJSONArray("available_off"));
                        rule.boss = ints(r.optJSONArray("boss_flags"));
                        if (r.has("reveal_when")) {
                            rule.revealWhen = r.get("reveal_when");
                            collect(rule.revealWhen, regionIds, 0);
                        }
                        for (int f : rule.boss) regionIds.add(f);
                        for (int f : rule.on) regionIds.add(f);
                        for (int f : rule.off) regionIds.add(f);
                        a.rules.add(rule);
                    }
                }
                out.areas.put(name, a);
            }
            out.flagIds.addAll(lampIds);
            out.flagIds.addAll(regionIds);
            out.flagIds.addAll(pickupIds);
            out.flagIds.addAll(npcIds);
        } catch (Throwable e) {
            out.present = false;
            out.error = String.valueOf(e);
            out.areas.clear();
            out.flagIds.clear();
            Log.w("Bloodborne", "atlas features: " + e);
        }
        return out;
    }

    /**
     * Returns null unless the array has exactly n entries, each a finite number.
     */
    private static float[] floats(JSONArray arr, int n) {
        if (arr == null || arr.length() != n) return null;
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            double v = arr.optDouble(i, Double.NaN);
            if (Double.isNaN(v) || Double.isInfinite(v)) return null;
            out[i] = (float) v;
        }
        return out;
    }

    /**
     * A missing array gives an empty list; non-numeric entries become 0.
     */
    private static int[] ints(JSONArray arr) {
        if (arr == null) return new int[0];
        int[] out = new int[arr.length()];
        for (int i = 0; i < out.length; i++) out[i] = arr.optInt(i, 0);
        return out;
    }

    /**
     * Walks nested condition arrays and records the id of every ["flag", n] pair, skipping the
     * operator at index 0. For example ["and",["flag",5],["==",["flag",7],1]] collects 5 and 7.
     * Depth is capped at 32.
     */
    private static void collect(Object expr, Set<Integer> into, int depth) {
        if (depth > 32 || !(expr instanceof JSONArray)) return;
        JSONArray arr = (JSONArray) expr;
        if (arr.length() == 0) return;
        if ("flag".equals(arr.optString(0, "")) && arr.length() == 2) {
            into.add(arr.optInt(1));
            return;
        }
        for (int i = 1; i < arr.length(); i++) collect(arr.opt(i), into, depth + 1);
    }

    // Evaluates a condition: 0/1, or -1 when it depends on unknown flags.
    static int evaluate(Object cond, Flags flags, int depth) {
        // Three-valued result: 1 true, 0 false, -1 unknown. Integer literals are returned
        // unchanged, so a literal 2 stays 2 and fails a later comparison with 1.
        if (depth > 32) return -1;
        if (cond instanceof Boolean) return (Boolean) cond ? 1 : 0;
        if (cond instanceof Integer) return (Integer) cond;
        if (cond instanceof Long) return (int) (long) (Long) cond;
        if (!(cond instanceof JSONArray)) return -1;
        JSONArray arr = (JSONArray) cond;
        if (arr.length() == 0 || !(arr.opt(0) instanceof String)) return -1;
        String op = arr.optString(0);
        // A flag whose argument is an array is not read as a flag; it falls through to the length
        // check and yields -1.
        if (op.equals("flag") && arr.length() == 2 && !(arr.opt(1) instanceof JSONArray)) {
            return flags.get(arr.optInt(1));
        }
        // Every operator other than flag takes exactly two operands.
        if (arr.length() != 3) return -1;
        int left = evaluate(arr.opt(1), flags, depth + 1);
        int right = evaluate(arr.opt(2), flags, depth + 1);
        // A known false decides "and" and a known true decides "or" even if the other side is
        // unknown: ["and", 0, unknown] gives 0 and ["or", 1, unknown] gives 1.
        if (op.equals("and")) return (left == 0 || right == 0) ? 0
                : (left < 0 || right < 0) ? -1 : 1;
        if (op.equals("or")) return (left > 0 || right > 0) ? 1
                : (left < 0 || right < 0) ? -1 : 0;
        // Comparisons need both sides known.
        if (left < 0 || right < 0) return -1;
        if (op.equals("==")) return left == right ? 1 : 0;
        if (op.equals("!=")) return left != right ? 1 : 0;
        return -1;
    }

    /**
     * An empty list passes. An unknown flag (-1) fails both lists, so it blocks the item.
     */
    static boolean requirements(int[] on, int[] off, Flags flags) {
        for (int f : on) if (flags.get(f) != 1) return false;
        for (int f : off) if (flags.get(f) != 0) return false;
        return true;
    }

    /**
     * With masking disabled or no data, everything is revealed. An unknown area is hidden. The
     * first rule containing the point decides, so rule order in the JSON matters, and a point
     * matched by no rule stays hidden.
     */
    boolean revealed(String area, float x, float y, float z,
                     boolean enabled, Flags flags) {
        if (!enabled || !present) return true;
        Area a = areas.get(area);
        if (a == null) return false;
        if (a.alwaysVisible) return true;
        for (Rule r : a.rules) {
            if (!r.inside(x, y, z)) continue;
            if (!requirements(r.on, r.off, flags)) return false;
            if (r.revealWhen != null && evaluate(r.revealWhen, flags, 0) != 1) return false;
            for (int f : r.boss) if (flags.get(f) != 1) return false;
            return true;
        }
        return false;
    }

    /**
     * enabled false clears both fields. For a lamp with unlock 0, discovered is finally set equal
     * to available, so it counts as discovered only while its on and off flags hold.
     */
    void refreshLamps(Area a, boolean enabled, Flags flags) {
        for (Lamp l : a.lamps) {
            l.discovered = enabled && (l.unlock == 0 || flags.get(l.unlock) == 1);
            l.available = l.discovered;
            for (int f : l.on) l.available = l.available && flags.get(f) == 1;
            for (int f : l.off) l.available = l.available && flags.get(f) == 0;
            if (l.unlock == 0) l.discovered = l.available;
        }
    }

    /**
     * The modes "hidden" and "all" override the rules; any other mode needs a stored rule that
     * evaluates to exactly 1, and an NPC without a rule is hidden.
     */
    boolean npcVisible(String area, int id, String mode, Flags flags) {
        if (mode.equals("hidden")) return false;
        if (mode.equals("all")) return true;
        Area a = areas.get(area);
        if (a == null) return false;
        Object rule = a.npcRules.get(id);
        return rule != null && evaluate(rule, flags, 0) == 1;
    }

    /**
     * masked is passed to revealed as its enabled flag, so masked false skips the region check
     * while the on and off requirements still apply.
     */
    List<PickupView> pickups(Area a, boolean enabled, boolean masked,
                             Flags flags, Set<String> categories) {
        List<PickupView> out = new ArrayList<>();
        if (!enabled) return out;
        for (Pickup p : a.pickups) {
            if (!requirements(p.on, p.off, flags)) continue;
            if (!revealed(a.id, p.x, p.y, p.z, masked, flags)) continue;
            PickupView v = new PickupView();
            v.x = p.x;
            v.y = p.y;
            v.z = p.z;
            StringBuilder label = new StringBuilder();
            for (Item it : p.items) {
                if (!categories.contains(it.category)) continue;
                // Only items whose collected flag reads exactly 0 are shown; an unknown value
                // hides the item.
                if (flags.get(it.collected) != 0) continue;
                // The view takes the category of the first shown item, and its label gets one line
                // per item, for example "Herb x3\nStone x1".
                if (v.category.isEmpty()) v.category = it.category;
                if (label.length() > 0) label.append('\n');
                label.append(it.name).append(" x").append(it.quantity);
            }
            // A pickup with no shown item is left out.
            if (v.category.isEmpty()) continue;
            v.label = label.toString();
            out.add(v);
        }
        return out;
    }
}
