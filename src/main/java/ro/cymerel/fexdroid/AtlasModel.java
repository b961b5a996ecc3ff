/*
 * Loads a map pack from a root directory into areas and answers position queries against their
 * floor geometry. The static load pass reads the area list, the catalog of landmarks and footprint
 * regions, the features file and the nav index. Each area's floors, markers and lamps are read
 * later by loadGeometry, which moves the area's state from UNLOADED through LOADING to READY or
 * FAILED. evict puts a READY area back to UNLOADED. While an area is loaded, its triangles are
 * held in Morton order with per-chunk boxes, and each layer keeps a cache of chunked outline and
 * wall paths. autoLayer, title and subtitle then read that data for a player position.
 */
package ro.cymerel.fexdroid;

import android.graphics.Path;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data model for the map atlas: areas, layers, map geometry, markers,
 * region titles and the discovery-filtered geometry caches.
 */
final class AtlasModel {

    /**
     * Values of Area.state. loadGeometry only starts from UNLOADED and ends in READY or FAILED;
     * evict only moves READY back to UNLOADED.
     */
    static final int UNLOADED = 0, LOADING = 1, READY = 2, FAILED = 3;

    /** Triangles per spatial chunk */
    static final int CHUNK_TRIANGLES = 2048;

    /** Segments per path chunk */
    static final int CHUNK_SEGMENTS = 512;

    /**
     * Pack directory; the area list, catalog and features are looked up in its maps subdirectory
     * first, and pack.json and per-area files are resolved under it.
     */
    final File root;
    /**
     * Holds only the entries that passed the id and bounds checks, in atlas.json order;
     * areaForBlock returns indices into this list.
     */
    final List<Area> areas = new ArrayList<>();
    /**
     * Replaced during load by the parsed features.json; until then it is an empty default
     * instance.
     */
    AtlasFeatures features = new AtlasFeatures();
    /**
     * Set only when atlas.json cannot be read or parsed. Areas added before the failure stay in
     * the list, and the catalog, features and nav steps are skipped.
     */
    String error;

    /** pack.json pack_version; nav data is read from version 2 on */
    int packVersion = 1;

    /** Nav flag ids collected from the loaded gates, in insertion order */
    final LinkedHashSet<Integer> navFlagIds = new LinkedHashSet<>();

    /**
     * Instances come only from load, which fills the fields in a fixed order.
     */
    private AtlasModel(File root) {
        this.root = root;
    }

    /** Parses atlas.json, catalog.json, features.json and the nav index;
     * per-area geometry is read later by loadGeometry */
    static AtlasModel load(File root) {
        AtlasModel model = new AtlasModel(root);
        File maps = new File(root, "maps");
        try {
            // A missing "maps" array throws JSONException, which lands in the catch below and
            // records the error.
            JSONArray list = new JSONObject(read(find(maps, root, "atlas.json"))).getJSONArray("maps");
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                if (entry == null) continue;
                Area area = new Area();
                area.id = entry.optString("id", "");
                area.name = entry.optString("name", area.id);
                // Accepts only 12-character ids made of 'm', digits and underscores, which is the
                // shape areaForBlock builds, for example "m10_00_01_00". Entries that fail are
                // dropped silently.
                if (area.id.length() != 12 || !area.id.matches("[m0-9_]+")) continue;
                JSONArray bounds = entry.optJSONArray("bounds");
                if (bounds == null || bounds.length() < 4) continue;
                // Missing or non-numeric bounds read as 0, so an entry like [5, 5, 0, 0] is
                // rejected by the next check.
                for (int b = 0; b < 4; b++) area.bounds[b] = (float) bounds.optDouble(b, 0);
                // The third bound must exceed the first and the fourth the second. The negated
                // form also rejects NaN, because any comparison with NaN is false.
                if (!(area.bounds[2] > area.bounds[0]) || !(area.bounds[3] > area.bounds[1])) continue;
                model.areas.add(area);
            }
        } catch (Exception e) {
            model.error = "atlas.json: " + e.getMessage();
            Log.w("Bloodborne", "atlas: " + e);
            return model;
        }
        // The catalog is optional. Any failure here is only logged, and areas keep whatever
        // landmarks and regions were added before it.
        try {
            File catalogJson = find(maps, root, "catalog.json");
            if (catalogJson.isFile()) {
                JSONObject catalog = new JSONObject(read(catalogJson));
                // catalog.bin is read at most once, when the first region that uses the binary
                // form is reached, and the same buffer is then shared by every later area.
                ByteBuffer catalogBin = null;
                for (Area area : model.areas) {
                    JSONObject entry = catalog.optJSONObject(area.id);
                    if (entry == null) continue;
                    JSONArray lms = entry.optJSONArray("landmarks");
                    if (lms != null) for (int i = 0; i < lms.length(); i++) {
                        JSONObject lm = lms.optJSONObject(i);
                        if (lm == null || !lm.has("name")) continue;
                        JSONArray pos = lm.optJSONArray("pos");
                        if (pos == null || pos.length() != 3) continue;
                        Landmark landmark = new Landmark();
                        landmark.name = lm.optString("name");
                        landmark.x = (float) pos.optDouble(0);
                        landmark.y = (float) pos.optDouble(1);
                        landmark.z = (float) pos.optDouble(2);
                        // Absent limits and prefix fall back to 60 horizontal, 6 vertical and
                        // "Near ", the same defaults the Landmark class carries.
                        landmark.maxHorizontal = (float) lm.optDouble("max_horizontal_distance", 60);
                        landmark.maxVertical = (float) lm.optDouble("max_vertical_distance", 6);
                        landmark.prefix = lm.optString("subtitle_prefix", "Near ");
                        // Drops the landmark when a coordinate is not finite, when the horizontal
                        // limit is not positive or when the vertical limit is negative. A NaN
                        // limit also fails the negated comparisons.
                        if (!finite(landmark.x) || !finite(landmark.y) || !finite(landmark.z)
                                || !(landmark.maxHorizontal > 0) || !(landmark.maxVertical >= 0)) continue;
                        area.landmarks.add(landmark);
                    }
                    JSONArray regions = entry.optJSONArray("regions");
                    // An area without regions ends here; its landmarks were already stored above.
                    if (regions == null) continue;
                    for (int i = 0; i < regions.length(); i++) {
                        JSONObject rg = regions.optJSONObject(i);
                        if (rg == null || !rg.has("name")) continue;
                        // A region without a "shape" key is accepted; any shape other than
                        // "footprint" is skipped.
                        if (rg.has("shape") && !"footprint".equals(rg.optString("shape"))) continue;
                        Region region = new Region();
                        region.name = rg.optString("name");
                        region.minY = (float) rg.optDouble("min_y", -1e9);
                        region.maxY = (float) rg.optDouble("max_y", 1e9);
                        // A missing band defaults to ±1e9 so it never filters by height. An
                        // inverted band, such as min_y 5 and max_y 2, drops the region.
                        if (!finite(region.minY) || !finite(region.maxY) || region.minY > region.maxY) continue;
                        region.main = rg.optBoolean("main_location", false);
                        JSONArray tris = rg.optJSONArray("triangles");
                        // The binary form is a two-element list whose first element is not an
                        // array, read as [offset, count]. An absent key also enters this branch
                        // but changes nothing, so the region keeps an empty array and is dropped
                        // below.
                        if (tris == null || tris.length() == 2 && !(tris.opt(0) instanceof JSONArray)) {
                            if (tris != null) {
                                // A failed read leaves catalogBin null, so the next binary region
                                // tries to read the file again.
                                if (catalogBin == null) {
                                    try {
                                        File bin = new File(catalogJson.getParentFile(), "catalog.bin");
                                        catalogBin = ByteBuffer.wrap(Files.readAllBytes(bin.toPath()))
                                                .order(ByteOrder.LITTLE_ENDIAN);
                                    } catch (Exception e) {
                                        Log.w("Bloodborne", "atlas catalog.bin: " + e);
                                    }
                                }
                                if (catalogBin != null) {
                                    try {
                                        // The offset is in bytes and the count is in triangles,
                                        // hence six floats each. For example, [64, 10] reads 60
                                        // floats starting at byte 64. An out-of-range block throws
                                        // and is logged, leaving the region empty.
                                        region.tris = block(catalogBin, catalogBin.limit(), tris.optLong(0),
                                                tris.optLong(1) * 6L);
                                        boolean bad = false;
                                        for (float v : region.tris) if (!finite(v)) bad = true;
                                        // A single non-finite value discards the whole block
                                        // rather than just one triangle.
                                        if (bad) region.tris = new float[0];
                                    } catch (Exception e) {
                                        Log.w("Bloodborne", "atlas catalog.bin: " + e);
                                    }
                                }
                            }
                        } else {
                            // In the inline form, each triangle is kept only when it has exactly
                            // six finite numbers. Malformed triangles are skipped one by one, and
                            // the rest of the region is kept.
                            Buf buf = new Buf();
                            for (int t = 0; t < tris.length(); t++) {
                                JSONArray tri = tris.optJSONArray(t);
                                if (tri == null || tri.length() != 6) continue;
                                float[] coords = new float[6];
                                boolean ok = true;
                                for (int c = 0; c < 6; c++) {
                                    coords[c] = (float) tri.optDouble(c, Double.NaN);
                                    if (!finite(coords[c])) ok = false;
                                }
                                if (ok) for (float v : coords) buf.add(v);
                            }
                            region.tris = buf.done();
                        }
                        // Regions with no triangles are never stored, so inRegion always sees a
                        // non-empty footprint.
                        if (region.tris.length > 0) area.regions.add(region);
                    }
                }
            }
        } catch (Throwable e) {
            Log.w("Bloodborne", "atlas catalog: " + e);
        }
        // Uses the same maps-then-root lookup as atlas.json.
        model.features = AtlasFeatures.load(find(maps, root, "features.json"));
        model.loadNav(maps);
        return model;
    }

    /**
     * Reads the pack-v2 nav index (pack.json pack_version >= 2): per area that
     * has both a .gates.json and a .bnv beside it, mark nav data present and
     * collect its gate flag ids.
     */
    private void loadNav(File maps) {
        try {
            File packJson = new File(root, "pack.json");
            // A missing, unreadable or malformed pack.json falls back to version 1.
            packVersion = new JSONObject(read(packJson)).optInt("pack_version", 1);
        } catch (Exception e) {
            packVersion = 1;
        }
        // Below version 2, every area keeps navData false and gates null.
        if (packVersion < 2) return;
        for (Area area : areas) {
            File gates = new File(new File(maps, "nav"), area.id + ".gates.json");
            // Both files live under maps/nav and are named after the area id. navData ends true
            // only when the .bnv and the .gates.json both exist and the gates parse.
            area.navData = new File(new File(maps, "nav"), area.id + ".bnv").isFile();
            if (!gates.isFile() || !area.navData) {
                area.navData = false;
                continue;
            }
            try {
                area.gates = NavGate.parse(read(gates));
                // Collects ids across all areas. The LinkedHashSet keeps the first occurrence of a
                // repeated id and preserves the order in which ids were found.
                for (NavGate gate : area.gates) for (NavGate.Flag f : gate.flags) navFlagIds.add(f.id);
            } catch (Exception e) {
                // A parse failure clears nav for this area only, and the loop continues with the
                // next one.
                area.gates = null;
                area.navData = false;
                Log.w("Bloodborne", "atlas gates " + area.id + ": " + e);
            }
        }
    }

    /** True when any area has nav data */
    boolean navAvailable() {
        // Linear scan; it is false when no areas loaded or the pack is below version 2.
        for (Area area : areas) if (area.navData) return true;
        return false;
    }

    /**
     * Returns maps/name when that file exists or when root/name does not. The root copy is used
     * only when the maps copy is missing and the root copy exists. With neither present, the maps
     * path is returned, and reading it throws later.
     */
    private static File find(File maps, File root, String name) {
        File primary = new File(maps, name);
        return primary.isFile() || !new File(root, name).isFile() ? primary : new File(root, name);
    }

    private static String read(File file) throws IOException {
        // Reads the whole file into memory and decodes it as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static boolean finite(float v) {
        // Rejects NaN and both infinities, which the parsers use to drop bad coordinates.
        return !Float.isNaN(v) && !Float.isInfinite(v);
    }

    /** The area with this id, or null */
    Area byId(String id) {
        // Exact, case-sensitive match by linear scan; it returns the first match if ids repeat.
        for (Area area : areas) if (area.id.equals(id)) return area;
        return null;
    }

    /** Index of the area for a packed block ID (0xMMAABBCC), or -1 */
    int areaForBlock(int block) {
        // Each byte of the packed value becomes a two-digit field. For example, 0x0A000100 gives
        // "m10_00_01_00". The top byte is read with an unsigned shift, so it is never negative. A
        // field above 99 prints three digits, which makes an id no stored area can match, so -1
        // results.
        String want = String.format(Locale.ROOT, "m%02d_%02d_%02d_%02d",
                block >>> 24, (block >>> 16) & 0xff, (block >>> 8) & 0xff, block & 0xff);
        for (int i = 0; i < areas.size(); i++) if (areas.get(i).id.equals(want)) return i;
        return -1;
    }

    // ---- Geometry ------------------------------------------------------

    /** Reads the area's map geometry (.json metadata + sibling binary block geometry, if any) */
    void loadGeometry(Area area) {
        // Only an UNLOADED area is parsed: a load in progress is not started twice, and FAILED is
        // final, so an area that failed once is not parsed again until the model is reloaded.
        synchronized (area) {
            // The check and the move to LOADING happen together under the area's lock, so only one
            // caller proceeds. The parse itself runs outside the lock.
            if (area.state != UNLOADED) return;
            area.state = LOADING;
        }
        try {
            // Always read from root/maps/<id>.json, without the root fallback that find gives the
            // pack-level files.
            File json = new File(new File(root, "maps"), area.id + ".json");
            List<Layer> layers = new ArrayList<>();
            List<Marker> markers = new ArrayList<>();
            int version = 0;
            String geometryName = null;
            // Streams the file through a 64 KiB buffer instead of building a DOM. Lenient mode
            // accepts the relaxed syntax that JsonReader tolerates.
            try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(
                    new FileInputStream(json), StandardCharsets.UTF_8), 65536))) {
                reader.setLenient(true);
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if (key.equals("version")) {
                        // Layers are parsed with the version known at the moment the "layers" key
                        // is reached. The version-1 rules in layer therefore apply only when
                        // "version" comes first in the file.
                        version = reader.nextInt();
                    } else if (key.equals("geometry") && reader.peek() == JsonToken.STRING) {
                        // Names the geometry binary relative to the JSON file's directory; it is
                        // used only when some layer refers to binary blocks.
                        geometryName = reader.nextString();
                    } else if (key.equals("layers") && reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray();
                        while (reader.hasNext()) layers.add(layer(reader, version));
                        reader.endArray();
                    } else if (key.equals("lamps") && reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // Only lamps with a valid three-number position are kept. They are
                            // marked available and discovered, and their names default to whatever
                            // Lamp sets.
                            AtlasFeatures.Lamp lamp = new AtlasFeatures.Lamp();
                            boolean located = false;
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String lk = reader.nextName();
                                if (lk.equals("pos")) {
                                    float[] position = floats(reader, 3);
                                    if (position != null) {
                                        lamp.x = position[0];
                                        lamp.y = position[1];
                                        lamp.z = position[2];
                                        located = true;
                                    }
                                } else if (lk.equals("name") && reader.peek() == JsonToken.STRING) {
                                    lamp.name = reader.nextString();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                            if (located) {
                                lamp.available = true;
                                lamp.discovered = true;
                                // Lamps go straight into the area's list during the parse, while
                                // layers and markers are gathered locally and published only after
                                // a successful parse.
                                area.mapLamps.add(lamp);
                            }
                        }
                        reader.endArray();
                    } else if (key.equals("markers") && reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            Marker marker = new Marker();
                            boolean located = false;
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String mk = reader.nextName();
                                if (mk.equals("pos")) {
                                    float[] position = floats(reader, 3);
                                    if (position != null) {
                                        marker.x = position[0];
                                        marker.y = position[1];
                                        marker.z = position[2];
                                        located = true;
                                    }
                                } else if (mk.equals("kind") && reader.peek() == JsonToken.STRING) {
                                    marker.kind = reader.nextString();
                                } else if (mk.equals("name") && reader.peek() == JsonToken.STRING) {
                                    marker.name = reader.nextString();
                                } else if (mk.equals("entity_id") && reader.peek() == JsonToken.NUMBER) {
                                    // The cast keeps only the low 32 bits of an id outside the int
                                    // range. A marker without an entity_id keeps the default 0.
                                    marker.entity = (int) reader.nextLong();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                            // Keeps only positioned markers whose kind is ladder, npc or gate. The
                            // && binds tighter than ||, so any unlisted kind is skipped.
                            if (!located || !marker.kind.equals("ladder") && !marker.kind.equals("npc")
                                    && !marker.kind.equals("gate")) continue;
                            markers.add(marker);
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
            // An area with no layers fails instead of becoming READY with nothing to draw.
            if (layers.isEmpty()) throw new IOException("No floors in " + json.getName());
            boolean binary = false;
            // One layer with block references is enough to open the binary, which then serves all
            // layers in a single mapping.
            for (Layer layer : layers) if (layer.blocks != null) binary = true;
            if (binary) {
                File geometry = new File(json.getParentFile(),
                        geometryName != null ? geometryName : area.id + ".bin");
                readBinary(geometry, layers);
            }
            area.layers = layers.toArray(new Layer[0]);
            area.markers = markers.toArray(new Marker[0]);
            int n = area.layers.length;
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) order[i] = i;
            // floorOrder lists layer indices by ascending anchor. For example, anchors [5, -2, 10]
            // give [1, 0, 2]. Arrays.sort on objects is stable, so equal anchors keep their file
            // order.
            Arrays.sort(order, (x, y) -> Float.compare(area.layers[x].anchor, area.layers[y].anchor));
            area.floorOrder = new int[n];
            for (int i = 0; i < n; i++) area.floorOrder[i] = order[i];
            // Initial, unfiltered cache for every layer
            for (Layer layer : area.layers) {
                // Every layer starts with an unfiltered cache tagged "plain", so drawing never
                // sees a null cache once the area is READY.
                layer.cache = buildCache(area, layer, false, null, "plain");
            }
            // Written last, after layers, markers, floorOrder and caches are set. Because state is
            // volatile, a thread that reads READY also sees those earlier writes.
            area.state = READY;
        } catch (Throwable e) {
            // Covers any Throwable, including JSON shape errors and out-of-range blocks. The
            // message falls back to toString when the exception has none.
            area.error = e.getMessage() != null ? e.getMessage() : e.toString();
            area.state = FAILED;
            Log.w("Bloodborne", "atlas area " + area.id + ": " + e);
        }
    }

    /** Reads exactly n finite floats from an array value, or null when the shape is wrong */
    private static float[] floats(JsonReader reader, int n) throws IOException {
        // A non-array value is consumed so the reader stays aligned for the next key.
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue();
            return null;
        }
        float[] out = new float[n];
        int count = 0;
        boolean ok = true;
        reader.beginArray();
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NUMBER) {
                float value = (float) reader.nextDouble();
                // Every element is read, even past n, so the array is always fully consumed. Only
                // the first n are stored.
                if (count < n) out[count] = value;
                if (!finite(value)) ok = false;
            } else {
                reader.skipValue();
                ok = false;
            }
            count++;
        }
        reader.endArray();
        // Null unless there are exactly n finite numbers. For example, with n = 3, [1, 2] and [1,
        // 2, "a"] both give null.
        return ok && count == n ? out : null;
    }

    /** Reads an array of float rows of the given width into the buffer */
    private static int rows(JsonReader reader, int width, Buf buf) throws IOException {
        // Returns the number of rows added; a value that is not an array adds none and is skipped.
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue();
            return 0;
        }
        reader.beginArray();
        return rowsBody(reader, width, buf);
    }

    /**
     * Expects the outer array to be already begun and consumes it through its end. Entries that
     * are not arrays are skipped. A row is appended only when it has exactly width finite numbers,
     * so a short or non-numeric row leaves the buffer untouched.
     */
    private static int rowsBody(JsonReader reader, int width, Buf buf) throws IOException {
        // The scratch row is reused for every entry. Values are copied into the buffer only once
        // the row has proven valid.
        float[] row = new float[width];
        int count = 0;
        while (reader.hasNext()) {
            if (reader.peek() != JsonToken.BEGIN_ARRAY) { reader.skipValue(); continue; }
            reader.beginArray();
            int n = 0;
            boolean ok = true;
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NUMBER) {
                    float value = (float) reader.nextDouble();
                    if (n < width) row[n] = value;
                    if (!finite(value)) ok = false;
                } else {
                    reader.skipValue();
                    ok = false;
                }
                n++;
            }
            reader.endArray();
            if (ok && n == width) {
                for (int i = 0; i < width; i++) buf.add(row[i]);
                count++;
            }
        }
        reader.endArray();
        return count;
    }

    /** Reads a layer key given as either [offset, count] into the binary or an inline block-rows array */
    private static long[] blockOrRows(JsonReader reader, int width, Buf buf, int[] rowCount)
            throws IOException {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue();
            rowCount[0] = 0;
            return null;
        }
        reader.beginArray();
        // A first element that is a number selects the [offset, count] form. An empty array falls
        // through to rowsBody, which adds no rows and closes it.
        if (reader.hasNext() && reader.peek() == JsonToken.NUMBER) {
            long[] extent = new long[2];
            int n = 0;
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NUMBER) {
                    long value = reader.nextLong();
                    if (n < 2) extent[n] = value;
                    n++;
                } else reader.skipValue();
            }
            reader.endArray();
            // Anything other than exactly two numbers becomes [0, 0], which later reads as an
            // empty block at byte 0.
            return n == 2 ? extent : new long[]{0, 0};
        }
        // The inline rows go into the caller's buffer, and the null return tells the caller there
        // is no block reference.
        rowCount[0] = rowsBody(reader, width, buf);
        return null;
    }

    /**
     * Parses one layer object. Each geometry key is either a reference into the area binary or
     * inline rows. With references, the triangles wait for readBinary; otherwise they are sorted
     * and chunked here.
     */
    private static Layer layer(JsonReader reader, int version) throws IOException {
        Layer layer = new Layer();
        Buf tris = new Buf(), heights = new Buf(), rects = new Buf(), walls = new Buf();
        // count is shared by every blockOrRows call to return its row count, so each result is
        // copied out right after the call.
        int[] count = new int[1];
        long[] triBlock = null, heightBlock = null, wallBlock = null, outlineBlock = null;
        int[] ringSpec = null;
        boolean anchored = false;
        int triCount = 0, heightCount = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("height") && reader.peek() == JsonToken.NUMBER) {
                layer.height = (float) reader.nextDouble();
            } else if (key.equals("span") && reader.peek() == JsonToken.NUMBER) {
                layer.span = (float) reader.nextDouble();
            } else if (key.equals("anchor") && reader.peek() == JsonToken.NUMBER) {
                layer.anchor = (float) reader.nextDouble();
                anchored = true;
            } else if (key.equals("triangles")) {
                triBlock = blockOrRows(reader, 6, tris, count);
                triCount = count[0];
            } else if (key.equals("heights")) {
                heightBlock = blockOrRows(reader, 3, heights, count);
                heightCount = count[0];
            } else if (key.equals("outline") && reader.peek() == JsonToken.BEGIN_ARRAY) {
                // Only the [offset, count] reference matters for "outline", so the inline rows go
                // into a throwaway buffer.
                outlineBlock = blockOrRows(reader, 1, new Buf(), count);
            } else if (key.equals("rings") && reader.peek() == JsonToken.BEGIN_ARRAY) {
                Buf spec = new Buf();
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each number in "rings" is one ring's point count. Non-numbers are skipped,
                    // and the counts pass through a float buffer before being cast back to int.
                    if (reader.peek() == JsonToken.NUMBER) spec.add(reader.nextLong());
                    else reader.skipValue();
                }
                reader.endArray();
                float[] values = spec.done();
                ringSpec = new int[values.length];
                for (int i = 0; i < values.length; i++) ringSpec[i] = (int) values[i];
            } else if (key.equals("rects")) {
                rows(reader, 4, rects);
            } else if (key.equals("walls")) {
                wallBlock = blockOrRows(reader, 4, walls, count);
            } else if (key.equals("outlines") && reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Buf single = new Buf();
                    // An inline outline ring is kept only when it has more than one valid x, z
                    // point.
                    if (rows(reader, 2, single) > 1) layer.outlines.add(single.done());
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Slot order is triangles, heights, walls, outline; readBinary reads them by these
        // indices. The array is null only when no key used the reference form.
        layer.blocks = triBlock == null && heightBlock == null && wallBlock == null && outlineBlock == null
                ? null : new long[][]{triBlock, heightBlock, wallBlock, outlineBlock};
        layer.rings = ringSpec;
        if (version == 1 || !anchored) {
            // Version 1 forces a span of 6. A layer without an anchor gets its height plus 3, so
            // height 10 gives anchor 13.
            if (version == 1) layer.span = 6f;
            if (!anchored) layer.anchor = layer.height + 3f;
        }
        // A non-positive or NaN span also falls back to 6.
        if (!(layer.span > 0)) layer.span = 6f;
        float[] kept = rects.done();
        int n = 0;
        // Compacts the rectangle list in place, keeping only those with positive width and depth.
        // For example, rects (0,0,4,2) and (9,9,0,5) leave just the first.
        for (int i = 0; i < kept.length / 4; i++)
            if (kept[i * 4 + 2] > 0 && kept[i * 4 + 3] > 0) {
                System.arraycopy(kept, i * 4, kept, n * 4, 4);
                n++;
            }
        layer.rects = Arrays.copyOf(kept, n * 4);
        layer.walls = walls.done();
        // With binary references, triangles stay empty until readBinary fills them and sorts them.
        if (layer.blocks != null) {
            layer.triCount = 0;
            layer.tri = new float[0];
        } else {
            float[] triValues = tris.done();
            // Heights are used only when their row count matches the triangle count and is
            // positive. Otherwise triY stays null and the layer counts as flat at its anchor.
            float[] heightValues = heightCount == triCount && triCount > 0
                    ? heights.done() : null;
            layer.triCount = triCount;
            if (heightValues != null) {
                // minY and maxY start at opposite infinities so the first height sets both.
                layer.minY = Float.POSITIVE_INFINITY;
                layer.maxY = Float.NEGATIVE_INFINITY;
                for (float v : heightValues) {
                    if (v < layer.minY) layer.minY = v;
                    if (v > layer.maxY) layer.maxY = v;
                }
                layer.hasVertexHeights = true;
            }
            sortTriangles(layer, triValues, heightValues);
        }
        return layer;
    }

    /** Resolves each layer's block references (triangles, heights, walls,
     * outline rings) from the area binary */
    private static void readBinary(File file, List<Layer> layers) throws IOException {
        // Maps the whole file read-only instead of copying it. Each block copies its floats out,
        // so the arrays stay valid after the channel closes.
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            long size = channel.size();
            ByteBuffer bytes = channel.map(FileChannel.MapMode.READ_ONLY, 0, size)
                    .order(ByteOrder.LITTLE_ENDIAN);
            for (Layer layer : layers) {
                if (layer.blocks == null) continue;
                long[] tr = layer.blocks[0], hb = layer.blocks[1],
                        wl = layer.blocks[2], ol = layer.blocks[3];
                float[] triValues = tr != null
                        ? block(bytes, size, tr[0], 6L * tr[1]) : new float[0];
                // Heights are read only when a triangle block exists and both blocks declare the
                // same count. Otherwise the layer stays flat.
                float[] heightValues = hb != null && tr != null && hb[1] == tr[1]
                        ? block(bytes, size, hb[0], 3L * hb[1]) : null;
                // The triangle count comes from the floats actually read, which is six per
                // triangle.
                layer.triCount = triValues.length / 6;
                if (heightValues != null) {
                    layer.minY = Float.POSITIVE_INFINITY;
                    layer.maxY = Float.NEGATIVE_INFINITY;
                    for (float v : heightValues) {
                        if (v < layer.minY) layer.minY = v;
                        if (v > layer.maxY) layer.maxY = v;
                    }
                    layer.hasVertexHeights = true;
                }
                // Wall blocks are counted in segments, four floats each.
                layer.walls = wl != null ? block(bytes, size, wl[0], 4L * wl[1]) : new float[0];
                if (ol != null && layer.rings != null) {
                    // Unlike the others, the outline count is a raw float count, two per point.
                    float[] pts = block(bytes, size, ol[0], ol[1]);
                    int cursor = 0;
                    for (int ringCount : layer.rings) {
                        // Rings consume points in sequence. For example, rings [4, 3] take points
                        // 0–3 and then 4–6, which needs 14 floats. A negative or overrunning count
                        // stops all later rings.
                        if (ringCount < 0 || (cursor + ringCount) * 2 > pts.length) break;
                        // A one-point ring is skipped but still advances the cursor, so the rings
                        // after it stay aligned.
                        if (ringCount > 1)
                            layer.outlines.add(Arrays.copyOfRange(
                                    pts, cursor * 2, (cursor + ringCount) * 2));
                        cursor += ringCount;
                    }
                }
                sortTriangles(layer, triValues, heightValues);
                // Clearing the references makes the layer look like an inline one, and any block
                // error above has already thrown and failed the whole area.
                layer.blocks = null;
                layer.rings = null;
            }
        }
    }

    /** Copies count little-endian floats at a byte offset from a binary buffer */
    private static float[] block(ByteBuffer bytes, long size, long offset, long count)
            throws IOException {
        // The offset is in bytes and the count is in floats. Bounds are checked before any cast,
        // and limiting count to a quarter of Integer.MAX_VALUE keeps its byte length within int
        // range.
        if (offset < 0 || count < 0 || offset + 4 * count > size
                || count > Integer.MAX_VALUE / 4)
            throw new IOException("A block lies outside the .bin file");
        float[] out = new float[(int) count];
        // A duplicate has its own position, so the shared mapped buffer is never moved, and the
        // byte order is set again because duplicate does not carry it over.
        ByteBuffer view = bytes.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) view).position((int) offset);
        view.asFloatBuffer().get(out);
        return out;
    }

    // ---- Memory guard ---------------------------------------------------

    /** Unloads the least recently used loaded area other than current and
     * neighbor when more than keep areas are loaded (geometry re-reads on demand) */
    void evict(int keep, Area current, Area neighbor) {
        // Only READY areas count; areas that are LOADING or FAILED are neither counted nor
        // evicted.
        List<Area> loaded = new ArrayList<>();
        for (Area area : areas) if (area.state == READY) loaded.add(area);
        if (loaded.size() <= keep) return;
        // Sorted by ascending used, so the area with the smallest used value is tried first.
        Collections.sort(loaded, (a, b) -> Long.compare(a.used, b.used));
        // At most one area is removed per call. With keep 3 and 5 loaded, a caller must call twice
        // to get down to 3.
        for (Area area : loaded) {
            if (loaded.size() <= keep) break;
            if (area == current || area == neighbor) continue;
            // Layers and their caches are dropped, but regions, landmarks and gates from the
            // pack-level load are kept. The area becomes UNLOADED so loadGeometry will parse it
            // again.
            area.layers = new Layer[0];
            area.floorOrder = new int[0];
            area.markers = new Marker[0];
            area.mapLamps.clear(); // repopulated by the next parse
            area.state = UNLOADED;
            loaded.remove(area);
            break;
        }
    }

    // ---- Spatial clustering and chunks ----------------------------------

    /** Morton-orders the first count items by their centers; returns indices */
    static int[] mortonOrder(float[] cx, float[] cy, int count) {
        // Coordinates are taken relative to the smallest center, so only spacing matters. With
        // count 0 the loops do nothing and the result is empty.
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            if (cx[i] < minX) minX = cx[i];
            if (cy[i] < minY) minY = cy[i];
        }
        final float CELL = 16f;
        long[] keys = new long[count];
        for (int i = 0; i < count; i++) {
            // Cells are 16 units wide and clamped to 0–65535. For example, a center 40 units past
            // the minimum falls in cell 2.
            int gx = Math.max(0, Math.min(65535, (int) Math.floor((cx[i] - minX) / CELL)));
            int gy = Math.max(0, Math.min(65535, (int) Math.floor((cy[i] - minY) / CELL)));
            // The Morton code fills the high 32 bits and the item index the low 32. Sorting the
            // longs orders items by code, breaks ties by original index, and lets the index be
            // recovered from the low bits.
            keys[i] = (morton(gx, gy) << 32) | i;
        }
        Arrays.sort(keys);
        int[] order = new int[count];
        for (int i = 0; i < count; i++) order[i] = (int) (keys[i] & 0xFFFFFFFFL);
        return order;
    }

    /** Reorders one layer's triangles into Morton order and records chunk boxes */
    private static void sortTriangles(Layer layer, float[] triIn, float[] heightIn) {
        // Reorders the triangles, and their heights by the same permutation, so drawing can cull
        // whole chunks by their boxes.
        int count = layer.triCount;
        float[] cx = new float[count], cy = new float[count];
        for (int t = 0; t < count; t++) {
            int i = t * 6;
            // Items are ordered by centroid, which is the mean of the three x values and of the
            // three z values.
            cx[t] = (triIn[i] + triIn[i + 2] + triIn[i + 4]) / 3f;
            cy[t] = (triIn[i + 1] + triIn[i + 3] + triIn[i + 5]) / 3f;
        }
        int[] order = mortonOrder(cx, cy, count);
        layer.tri = new float[count * 6];
        // triY is replaced only when heights were given; otherwise it keeps its earlier value.
        if (heightIn != null) layer.triY = new float[count * 3];
        for (int i = 0; i < count; i++) {
            System.arraycopy(triIn, order[i] * 6, layer.tri, i * 6, 6);
            if (heightIn != null) System.arraycopy(heightIn, order[i] * 3, layer.triY, i * 3, 3);
        }

        // Rounds up. For example, 5000 triangles make 3 chunks, the last holding 904.
        int chunks = (count + CHUNK_TRIANGLES - 1) / CHUNK_TRIANGLES;
        layer.chunkBox = new float[chunks * 4];
        for (int ck = 0; ck < chunks; ck++) {
            int t0 = ck * CHUNK_TRIANGLES;
            float l = Float.POSITIVE_INFINITY, t = Float.POSITIVE_INFINITY;
            float r = Float.NEGATIVE_INFINITY, b = Float.NEGATIVE_INFINITY;
            for (int i = t0; i < Math.min(count, t0 + CHUNK_TRIANGLES); i++) {
                for (int corner = 0; corner < 3; corner++) {
                    // Boxes are measured over the reordered triangles, so each chunk covers a
                    // contiguous Morton run, which keeps the boxes tight.
                    float vx = layer.tri[i * 6 + corner * 2], vz = layer.tri[i * 6 + corner * 2 + 1];
                    if (vx < l) l = vx;
                    if (vx > r) r = vx;
                    if (vz < t) t = vz;
                    if (vz > b) b = vz;
                }
            }
            // Stored as left, top, right, bottom in x and z, four floats per chunk.
            layer.chunkBox[ck * 4] = l;
            layer.chunkBox[ck * 4 + 1] = t;
            layer.chunkBox[ck * 4 + 2] = r;
            layer.chunkBox[ck * 4 + 3] = b;
        }
    }

    // ---- Discovery filter ------------------------------------------------

    /** True when the triangle's center and all three corners are revealed */
    private boolean triangleRevealed(Area area, Layer layer, int t, AtlasFeatures.Flags mask) {
        // The test points are the centroid and each corner. The height comes from the vertex
        // heights when present, otherwise from the layer anchor.
        float cx = (layer.tri[t * 6] + layer.tri[t * 6 + 2] + layer.tri[t * 6 + 4]) / 3f;
        float cz = (layer.tri[t * 6 + 1] + layer.tri[t * 6 + 3] + layer.tri[t * 6 + 5]) / 3f;
        float cy = layer.hasVertexHeights
                ? (layer.triY[t * 3] + layer.triY[t * 3 + 1] + layer.triY[t * 3 + 2]) / 3f
                : layer.anchor;
        if (!features.revealed(area.id, cx, cy, cz, true, mask)) return false;
        for (int corner = 0; corner < 3; corner++)
            if (!features.revealed(area.id, layer.tri[t * 6 + corner * 2],
                    layer.hasVertexHeights ? layer.triY[t * 3 + corner] : layer.anchor,
                    layer.tri[t * 6 + corner * 2 + 1], true, mask))
                return false;
        return true;
    }

    /**
     * Tests the midpoint and both endpoints at the layer anchor. A segment is kept only if all
     * three pass.
     */
    private boolean segmentRevealed(Area area, Layer layer, float ax, float az,
            float bx, float bz, AtlasFeatures.Flags mask) {
        float mx = (ax + bx) / 2f, mz = (az + bz) / 2f;
        return features.revealed(area.id, mx, layer.anchor, mz, true, mask)
                && features.revealed(area.id, ax, layer.anchor, az, true, mask)
                && features.revealed(area.id, bx, layer.anchor, bz, true, mask);
    }

    /**
     * Builds the geometry cache of one layer: when filtering, a
     * byte-per-triangle reveal mask; the outline and wall segments are split
     * into Morton-ordered chunk paths, with unrevealed segments left out when
     * filtering. Filtering applies only when masked is set, features are
     * present and a mask is given.
     */
    Cache buildCache(Area area, Layer layer, boolean masked,
            AtlasFeatures.Flags mask, Object tag) {
        Cache cache = new Cache();
        cache.key = tag;
        // Without filtering the mask stays null and every segment is kept. The tag is stored
        // unchanged as the cache key for the caller to compare.
        boolean filtering = masked && features.present && mask != null;
        if (filtering) {
            // One byte per triangle, in the same Morton order as layer.tri: 1 when revealed, 0
            // when not.
            cache.mask = new byte[layer.triCount];
            for (int t = 0; t < layer.triCount; t++)
                cache.mask[t] = (byte) (triangleRevealed(area, layer, t, mask) ? 1 : 0);
        }
        // Outline: flatten rings into world segments
        int segmentCount = 0;
        for (float[] ring : layer.outlines) segmentCount += ring.length / 2;
        float[] segments = new float[segmentCount * 4];
        int s = 0;
        for (float[] ring : layer.outlines) {
            int corners = ring.length / 2;
            for (int i = 0; i < corners; i++) {
                // The modulo closes each ring back to its first corner, so a ring of k corners
                // gives k segments. A three-point ring gives 0–1, 1–2 and 2–0.
                int j = (i + 1) % corners;
                segments[s * 4] = ring[i * 2];
                segments[s * 4 + 1] = ring[i * 2 + 1];
                segments[s * 4 + 2] = ring[j * 2];
                segments[s * 4 + 3] = ring[j * 2 + 1];
                s++;
            }
        }
        cache.outline = chunks(area, layer, segments, segmentCount, filtering ? mask : null);
        // Walls are already stored as segments, four floats each, so they go straight to chunking.
        cache.walls = chunks(area, layer, layer.walls, layer.walls.length / 4,
                filtering ? mask : null);
        return cache;
    }

    /** Packs segments into Morton-ordered chunk paths, dropping unrevealed ones when a mask is given */
    private Chunks chunks(Area area, Layer layer, float[] segments, int count,
            AtlasFeatures.Flags mask) {
        Chunks out = new Chunks();
        // An empty input returns empty arrays rather than null.
        if (count == 0) return out;
        float[] cx = new float[count], cz = new float[count];
        for (int i = 0; i < count; i++) {
            cx[i] = (segments[i * 4] + segments[i * 4 + 2]) * 0.5f;
            cz[i] = (segments[i * 4 + 1] + segments[i * 4 + 3]) * 0.5f;
        }
        // Segments are ordered by their midpoints, so each chunk covers a compact region.
        int[] order = mortonOrder(cx, cz, count);
        List<Path> paths = new ArrayList<>();
        List<float[]> boxes = new ArrayList<>();
        Path path = null;
        int chunkSize = 0;
        float l = 0, t = 0, r = 0, b = 0;
        for (int i = 0; i < count; i++) {
            int s = order[i];
            float ax = segments[s * 4], az = segments[s * 4 + 1];
            float bx = segments[s * 4 + 2], bz = segments[s * 4 + 3];
            // A segment that is filtered out is skipped before counting, so every chunk except the
            // last holds exactly 512 revealed segments.
            if (mask != null && !segmentRevealed(area, layer, ax, az, bx, bz, mask)) continue;
            if (path == null) {
                path = new Path();
                l = Math.min(ax, bx);
                t = Math.min(az, bz);
                r = Math.max(ax, bx);
                b = Math.max(az, bz);
                chunkSize = 0;
            }
            // Each segment is its own moveTo/lineTo pair, because Morton order breaks the
            // continuity between neighbouring segments.
            path.moveTo(ax, az);
            path.lineTo(bx, bz);
            l = Math.min(l, Math.min(ax, bx));
            t = Math.min(t, Math.min(az, bz));
            r = Math.max(r, Math.max(ax, bx));
            b = Math.max(b, Math.max(az, bz));
            if (++chunkSize == CHUNK_SEGMENTS) {
                paths.add(path);
                boxes.add(new float[]{l, t, r, b});
                path = null;
            }
        }
        // Flushes the last, partly filled chunk. If every segment was filtered out, no path is
        // ever created and both arrays end up empty.
        if (path != null) {
            paths.add(path);
            boxes.add(new float[]{l, t, r, b});
        }
        out.paths = paths.toArray(new Path[0]);
        // The boxes are flattened to four floats per path, in the same order as paths.
        out.box = new float[boxes.size() * 4];
        for (int i = 0; i < boxes.size(); i++)
            System.arraycopy(boxes.get(i), 0, out.box, i * 4, 4);
        return out;
    }

    // ---- Layer selection and titles --------------------------------------

    /** True when (px, pz) lies inside the triangle, boundary included */
    private static boolean inTriangle(float[] tri, int off, float px, float pz) {
        float x1 = tri[off], z1 = tri[off + 1], x2 = tri[off + 2];
        float z2 = tri[off + 3], x3 = tri[off + 4], z3 = tri[off + 5];
        // A bounding-box test rejects most points before any cross products are computed.
        if (px < Math.min(x1, Math.min(x2, x3)) || px > Math.max(x1, Math.max(x2, x3))) return false;
        if (pz < Math.min(z1, Math.min(z2, z3)) || pz > Math.max(z1, Math.max(z2, z3))) return false;
        // Each value is the cross product of an edge with the point. A point is inside when all
        // three share a sign, with a 1e-4 tolerance, so either winding works. For the triangle
        // (0,0),(4,0),(0,4) and the point (1,1) they are 4, 8 and 4, so the point is inside.
        float d1 = (x2 - x1) * (pz - z1) - (z2 - z1) * (px - x1);
        float d2 = (x3 - x2) * (pz - z2) - (z3 - z2) * (px - x2);
        float d3 = (x1 - x3) * (pz - z3) - (z1 - z3) * (px - x3);
        return (d1 >= -0.0001f && d2 >= -0.0001f && d3 >= -0.0001f)
                || (d1 <= 0.0001f && d2 <= 0.0001f && d3 <= 0.0001f);
    }

    /** Interpolates the vertex heights of a triangle at one XZ point */
    private static boolean triangleHeightAt(Layer layer, int t, float px, float pz, float[] out) {
        float x1 = layer.tri[t * 6], z1 = layer.tri[t * 6 + 1];
        float x2 = layer.tri[t * 6 + 2], z2 = layer.tri[t * 6 + 3];
        float x3 = layer.tri[t * 6 + 4], z3 = layer.tri[t * 6 + 5];
        // Solves for barycentric weights. A near-zero determinant means a degenerate triangle, and
        // false tells the caller to skip it.
        float det = (z2 - z3) * (x1 - x3) + (x3 - x2) * (z1 - z3);
        if (Math.abs(det) < 1e-8f) return false;
        float a = ((z2 - z3) * (px - x3) + (x3 - x2) * (pz - z3)) / det;
        float b = ((z3 - z1) * (px - x3) + (x1 - x3) * (pz - z3)) / det;
        // Weights a and b belong to the first two vertices, and 1 − a − b to the third. At vertex
        // 1, a is 1 and b is 0, so the result is that vertex's height.
        out[0] = a * layer.triY[t * 3] + b * layer.triY[t * 3 + 1]
                + (1 - a - b) * layer.triY[t * 3 + 2];
        return !Float.isNaN(out[0]) && !Float.isInfinite(out[0]);
    }

    /**
     * The layer under a player position: the layer with a triangle under
     * (x, z) whose height is vertically closest to y; rectangles count for
     * layers without triangles; anchor distance is the last resort when no
     * geometry lies under the position.
     */
    static int autoLayer(Area area, float x, float y, float z) {
        // best tracks geometry under the point, and nearest tracks the closest anchor as the
        // fallback. With no layers, both stay −1 and −1 is returned.
        int best = -1, nearest = -1;
        float bestVertical = Float.POSITIVE_INFINITY, nearestVertical = bestVertical;
        for (int i = 0; i < area.layers.length; i++) {
            Layer layer = area.layers[i];
            // The anchor distance is recorded for every layer before its geometry is tested, so
            // the fallback considers all layers.
            float anchorDistance = Math.abs(y - layer.anchor);
            if (anchorDistance < nearestVertical) {
                nearestVertical = anchorDistance;
                nearest = i;
            }
            for (int t = 0; t < layer.triCount; t++) {
                if (!inTriangle(layer.tri, t * 6, x, z)) continue;
                // The height defaults to the anchor, and it is replaced only when the layer has
                // vertex heights.
                float[] height = {layer.anchor};
                if (layer.hasVertexHeights
                        && !triangleHeightAt(layer, t, x, z, height)) continue;
                float vertical = Math.abs(y - height[0]);
                // Strict comparison, so the earlier layer keeps a tie. For example, with y 12, a
                // flat triangle at anchor 5 gives 7, and a rectangle layer at anchor 14 gives 2,
                // so the rectangle layer wins.
                if (vertical < bestVertical) {
                    bestVertical = vertical;
                    best = i;
                }
            }
            // Rectangles count only for layers without triangles
            if (layer.triCount == 0)
                for (int rct = 0; rct < layer.rects.length / 4; rct++)
                    if (x >= layer.rects[rct * 4] && x <= layer.rects[rct * 4] + layer.rects[rct * 4 + 2]
                            && z >= layer.rects[rct * 4 + 1]
                            && z <= layer.rects[rct * 4 + 1] + layer.rects[rct * 4 + 3]) {
                        // A rectangle scores with the layer's anchor distance, and the break stops
                        // after the first matching rectangle of the layer.
                        if (anchorDistance < bestVertical) {
                            bestVertical = anchorDistance;
                            best = i;
                        }
                        break;
                    }
        }
        return best >= 0 ? best : nearest;
    }

    /**
     * The layer whose painted footprint (triangles plus rectangles) is
     * largest; the first such layer wins ties.
     */
    static int primaryLayer(Area area) {
        // Returns −1 only with no layers. If every footprint is zero, layer 0 is returned, because
        // only a strictly larger footprint replaces the best.
        if (area.layers.length == 0) return -1;
        int best = 0;
        float bestArea = 0;
        for (int i = 0; i < area.layers.length; i++) {
            Layer layer = area.layers[i];
            float footprint = 0;
            for (int t = 0; t < layer.triCount; t++) {
                int off = t * 6;
                // Each triangle's area is half the absolute cross product of two edges. For
                // example, (0,0),(4,0),(0,4) adds 8.
                footprint += 0.5f * Math.abs((layer.tri[off + 2] - layer.tri[off])
                        * (layer.tri[off + 5] - layer.tri[off + 1])
                        - (layer.tri[off + 4] - layer.tri[off])
                        * (layer.tri[off + 3] - layer.tri[off + 1]));
            }
            for (int r = 0; r < layer.rects.length / 4; r++)
                footprint += layer.rects[r * 4 + 2] * layer.rects[r * 4 + 3];
            if (footprint > bestArea) {
                bestArea = footprint;
                best = i;
            }
        }
        return best;
    }

    /** True when (px, pz) lies inside any triangle of the region's footprint */
    private static boolean inRegion(Region region, float px, float pz) {
        // Regions with no triangles are never stored, so the loop always has at least one triangle
        // to test.
        int triCount = region.tris.length / 6;
        for (int t = 0; t < triCount; t++) {
            if (inTriangle(region.tris, t * 6, px, pz)) return true;
        }
        return false;
    }

    /**
     * Extends the band downward only; the upper side uses a separate 2-unit margin in title and
     * subtitle. A band of 0 to 10 accepts y from −1 to 12.
     */
    private static final float REGION_VERTICAL_TOLERANCE = 1f;

    /**
     * Title: the first main region whose footprint and height band contain
     * the position, else the area name.
     */
    static String title(Area area, float x, float y, float z) {
        // Regions are tried in catalog order and the first match wins, not the closest.
        for (Region region : area.regions) {
            if (!region.main) continue;
            // The negated comparisons also reject a NaN y, which then always falls through to the
            // area name.
            if (!(y >= region.minY - REGION_VERTICAL_TOLERANCE)
                    || !(y <= region.maxY + 2f)) continue;
            if (inRegion(region, x, z)) return region.name;
        }
        return area.name;
    }

    /**
     * Subtitle: the first region other than the title containing the
     * position, else the prefixed name of the nearest landmark within its own
     * horizontal and vertical limits, else empty.
     */
    static String subtitle(Area area, float x, float y, float z) {
        // Every region whose name equals the title is skipped. When no main region matched, the
        // title is the area name, so a region carrying that name is skipped too.
        String mainTitle = title(area, x, y, z);
        for (Region region : area.regions) {
            if (region.name.equals(mainTitle)) continue;
            if (!(y >= region.minY - REGION_VERTICAL_TOLERANCE)
                    || !(y <= region.maxY + 2f)) continue;
            if (inRegion(region, x, z)) return region.name;
        }
        Landmark chosen = null;
        float bestDistance = Float.POSITIVE_INFINITY;
        for (Landmark landmark : area.landmarks) {
            // A landmark counts only within both of its own limits. Among those, the smallest
            // straight-line distance wins. For example, 30 across and 4 up gives about 30.27.
            float horizontal = (float) Math.hypot(landmark.x - x, landmark.z - z);
            float vertical = Math.abs(landmark.y - y);
            if (horizontal > landmark.maxHorizontal || vertical > landmark.maxVertical) continue;
            float distance = (float) Math.hypot(horizontal, vertical);
            if (distance < bestDistance) {
                bestDistance = distance;
                chosen = landmark;
            }
        }
        // An empty string, not null, when nothing matches.
        return chosen != null ? chosen.prefix + chosen.name : "";
    }

    /**
     * Interleaves the low 16 bits of each input, x into even bits and z into odd bits. For
     * example, x 3 and z 1 give 0b0111, which is 7.
     */
    private static long morton(int x, int z) {
        long key = 0;
        for (int bit = 0; bit < 16; bit++) {
            key |= (long) ((x >> bit) & 1) << (2 * bit);
            key |= (long) ((z >> bit) & 1) << (2 * bit + 1);
        }
        return key;
    }

    /** A named location anchor with its distance limits (from catalog.json) */
    static final class Landmark {
        /**
         * Defaults match those applied by load when catalog.json omits a field.
         */
        String name = "";
        float x, y, z;
        float maxHorizontal = 60f;
        float maxVertical = 6f;
        String prefix = "Near ";
    }

    /** A named XZ footprint with a vertical band */
    static final class Region {
        /**
         * tris holds six floats per triangle, x and z for each corner. The ±1e9 defaults make the
         * band accept any height.
         */
        String name = "";
        boolean main;
        float minY = -1e9f, maxY = 1e9f;
        float[] tris = new float[0];
    }

    /** Per-layer cached geometry for one filter state */
    static final class Cache {
        /**
         * An identifier for the filter state the cache was built for; buildCache sets it to the
         * tag it is given.
         */
        Object key;
        /**
         * Null when the cache was built without filtering; otherwise one byte per triangle in
         * layer.tri order.
         */
        byte[] mask;
        Chunks outline;
        Chunks walls;
    }

    /** One area as parsed from atlas.json plus its loaded geometry */
    static final class Area {
        /**
         * id has the shape checked in load. bounds holds the four values from atlas.json, with the
         * third above the first and the fourth above the second.
         */
        String id = "", name = "";
        float[] bounds = new float[4];
        /**
         * Volatile so a state or error written by the loading thread is visible to threads that
         * read it.
         */
        volatile int state;
        volatile String error;
        /**
         * Compared by evict, where the smallest value is unloaded first.
         */
        volatile long used;
        Layer[] layers = new Layer[0];
        /**
         * Layer indices in ascending anchor order, the same length as layers.
         */
        int[] floorOrder = new int[0];
        Marker[] markers = new Marker[0];
        /**
         * Filled once by load and kept through eviction, unlike layers and markers.
         */
        final List<Region> regions = new ArrayList<>();
        final List<Landmark> landmarks = new ArrayList<>();
        /** Lamps listed in the area's map file */
        final List<AtlasFeatures.Lamp> mapLamps = new ArrayList<>();

        /** Pack-v2 gates; null for pack-v1 or nav-less areas */
        NavGate[] gates;

        /** True when this area's .bnv nav geometry shipped in the pack */
        boolean navData;
    }

    /** One floor; triangles and walls are interleaved x,z ground coordinates */
    static final class Layer {
        float height, span = 6f, anchor;
        final int[][] colors = new int[3][];
        final float[][] colorKey = new float[3][5];
        final Object[] colorMask = new Object[3];
        /**
         * Non-null only between parsing and readBinary, which sets it back to null.
         */
        long[][] blocks; // triangles, heights, walls, outline
        /**
         * Point counts per outline ring, taken from the binary outline block in order.
         */
        int[] rings;     // ring sizes from the lazy binary
        float[] tri = new float[0];
        /**
         * Three heights per triangle, in the same order as tri. It is set only when
         * hasVertexHeights is true.
         */
        float[] triY; // per-vertex heights, stride 3 (null = flat at anchor)
        float[] texs;
        boolean hasVertexHeights;
        /**
         * Set only when vertex heights exist. Otherwise both stay 0.
         */
        float minY, maxY; // triangle height band
        float[] chunkBox = new float[0]; // l, t, r, b per triangle chunk
        int triCount;
        /**
         * rects are x, z, width, depth; only rectangles with positive width and depth survive
         * parsing.
         */
        float[] rects = new float[0];  // x, z, sx, sz
        final List<float[]> outlines = new ArrayList<>();
        float[] walls = new float[0];  // rx1, rz1, rx2, rz2
        /**
         * Volatile because a replacement cache may be published from another thread; it is
         * non-null once the area is READY.
         */
        volatile Cache cache;
    }

    /** A ladder, npc, or gate marker at a world position */
    static final class Marker {
        String kind = "", name = "";
        /**
         * Stays 0 when the map file gives no entity_id.
         */
        int entity;
        float x, y, z;
    }

    /** Chunked drawable paths with their bounding boxes */
    static final class Chunks {
        Path[] paths = new Path[0];
        /**
         * Four floats per path in paths order: left, top, right, bottom.
         */
        float[] box = new float[0];
    }

    /** Growable float buffer */
    private static final class Buf {
        /**
         * Starts at 1024 floats and doubles when full, so a buffer of 3000 values grows 1024 →
         * 2048 → 4096.
         */
        float[] data = new float[1024];
        int size;

        void add(float value) {
            if (size == data.length) data = Arrays.copyOf(data, size * 2);
            data[size++] = value;
        }

        float[] done() {
            // Returns a copy trimmed to the values actually added.
            return Arrays.copyOf(data, size);
        }
    }
}
