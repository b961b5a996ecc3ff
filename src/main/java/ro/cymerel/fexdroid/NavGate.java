/*
 * Reads a JSON gate list into gate objects whose index is their array position, then answers
 * questions about each gate from live flag values: whether it is open, a coded passability state,
 * which side can operate it and whether a point is within its reach. The caller passes a Flags
 * source into each call, so gates keep no live values of their own. states() runs state() over a
 * whole gate array and builds the byte array a route search uses, optionally treating closed key
 * doors as passable.
 */
package ro.cymerel.fexdroid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gates of one area (doors, lifts, ladders, fog walls), read from maps/nav/&lt;area&gt;.gates.json.
 * <p>
 * The file is a JSON array with one object per gate, in the order of the .bnv's mechs, so a
 * gate's position in the array is its index:
 * <pre>
 * [{"type": "key", "key_name": "Iron Door Key", "side": 1,
 *   "pos": [x, y, z], "facing": 90, "range": 2.5,
 *   "levers": [[x, y, z, range], ...],
 *   "flags": [{"id": 1102, "kind": "open", "conf": "high"}],
 *   "entity_id": "o000123", "model": "o10_1234"}, ...]
 * </pre>
 * type: key, oneway, lever, fog, lift, ladder, static, scripted, special; anything else is a door.
 * side: 0 unknown, 1 opens from the front, 2 from the back, 3 from either side. facing is the
 * front's direction in degrees around y (0 is +z, 90 is +x). A flag of kind "open" is non-zero
 * while the gate is open; other kinds are watched (and logged) but do not open it. Only type is
 * required.
 */
final class NavGate {
    /** A live flag source; -1 is unknown. */
    @FunctionalInterface
    interface Flags {
        int get(int id);
    }

    /**
     * One watched flag; parse fills kind with "open" and conf with "" when the JSON leaves them
     * out.
     */
    static final class Flag {
        final int id;
        final String kind, conf;

        Flag(int id, String kind, String conf) {
            this.id = id;
            this.kind = kind;
            this.conf = conf;
        }
    }

    /**
     * Always equal to the gate's position in the parsed array, which is what ties it to the .bnv
     * mech of the same index.
     */
    int index;
    /**
     * The "door" default never survives parse, which always overwrites type from the required
     * "type" key.
     */
    String type = "door", keyName = "", entity = "", model = "";
    int side;
    /**
     * Position stays 0,0,0 when "pos" is missing; a range of 0 makes inRegion true only at that
     * exact point.
     */
    float x, y, z, range;
    /** Front direction in degrees, NaN when not known. */
    float facing = Float.NaN;
    /** Four floats a lever: x, y, z and its reach. */
    float[] levers = new float[0];
    Flag[] flags = new Flag[0];

    /**
     * One malformed gate rejects the whole file, because any getString/getJSONObject/getDouble
     * failure throws JSONException out of the loop.
     */
    static NavGate[] parse(String text) throws JSONException {
        JSONArray list = new JSONArray(text);
        NavGate[] out = new NavGate[list.length()];
        for (int i = 0; i < out.length; i++) {
            JSONObject o = list.getJSONObject(i);
            NavGate g = new NavGate();
            g.index = i;
            // getString throws when "type" is missing, which is how a gate without a type fails
            // the parse.
            g.type = o.getString("type");
            g.keyName = o.optString("key_name", "");
            g.side = o.optInt("side", 0);
            JSONArray pos = o.optJSONArray("pos");
            if (pos != null) {
                // "pos" must hold at least three numbers; fewer makes getDouble throw.
                g.x = (float) pos.getDouble(0);
                g.y = (float) pos.getDouble(1);
                g.z = (float) pos.getDouble(2);
            }
            // The NaN default keeps facing unknown, which operableFrom reads as "can't tell".
            g.facing = (float) o.optDouble("facing", Double.NaN);
            g.range = (float) o.optDouble("range", 0);
            JSONArray levers = o.optJSONArray("levers");
            if (levers != null) {
                // Levers are flattened four floats each, so two levers give 8 floats and lever l's
                // reach sits at l*4+3; each lever must have four numbers.
                g.levers = new float[levers.length() * 4];
                for (int l = 0; l < levers.length(); l++) {
                    JSONArray lever = levers.getJSONArray(l);
                    for (int k = 0; k < 4; k++) g.levers[l * 4 + k] = (float) lever.getDouble(k);
                }
            }
            JSONArray flags = o.optJSONArray("flags");
            if (flags != null) {
                g.flags = new Flag[flags.length()];
                for (int f = 0; f < flags.length(); f++) {
                    JSONObject flag = flags.getJSONObject(f);
                    // The id is required; since kind defaults to "open", a flag given only as
                    // {"id": n} opens the gate.
                    g.flags[f] = new Flag(flag.getInt("id"), flag.optString("kind", "open"),
                            flag.optString("conf", ""));
                }
            }
            g.entity = o.optString("entity_id", "");
            g.model = o.optString("model", "");
            out[i] = g;
        }
        return out;
    }

    /** Whether the gate's open flags say it is open; an unknown value never counts. */
    boolean flagOpen(Flags f) {
        // Any single open flag above zero is enough; 0 and the unknown -1 both fail, so with no
        // live data a gate never reads as open.
        for (Flag flag : flags)
            if (flag.kind.equals("open") && f.get(flag.id) > 0) return true;
        return false;
    }

    /** 0 open, 1 blocked, 2 one-way, 3 passable but not open. */
    int state(Flags f) {
        // An open flag wins over the type, so even a static gate whose open flag reads 1 returns
        // 0.
        if (flagOpen(f)) return 0;
        switch (type) {
            case "fog": case "lift": return 3;
            case "static": case "scripted": case "special": case "key": return 1;
            case "oneway": return 2;
            // Every other type lands here, door, lever and ladder included: a known single side
            // makes it one-way, while side 0 or 3 makes it passable.
            default: return side == 1 || side == 2 ? 2 : 3;
        }
    }

    /** Whether the gate can be opened from the player's side; null when that can't be told. */
    Boolean operableFrom(float px, float pz) {
        // Either side works, so facing is not needed.
        if (side == 3) return true;
        if ((side != 1 && side != 2) || Float.isNaN(facing)) return null;
        double a = Math.toRadians(facing);
        // Projects the player's offset onto the front direction (sin, cos), matching 0° = +z and
        // 90° = +x. Example: facing 90, gate at x 0, player at x 2 gives 2·1 + dz·0 = 2 > 0, so
        // the player is in front; a point exactly on the gate's plane counts as behind.
        boolean front = (px - x) * Math.sin(a) + (pz - z) * Math.cos(a) > 0;
        return side == 1 ? front : !front;
    }

    /** Whether the point is within the gate's range. */
    boolean inRegion(float px, float py, float pz) {
        float dx = px - x, dy = py - y, dz = pz - z;
        // Compares squared lengths to avoid a square root, with the boundary inclusive: range 2.5
        // gives 6.25, and an offset of (1.5, 0, 2) gives 2.25 + 4 = 6.25, so it is inside.
        return dx * dx + dy * dy + dz * dz <= range * range;
    }

    /** One state a gate for the route search; with keys, a closed key door is passable. */
    static byte[] states(NavGate[] gates, Flags f, boolean withKeys) {
        // The output index matches the gate index, so the search can look a gate up by its mech
        // number.
        byte[] out = new byte[gates.length];
        for (int i = 0; i < gates.length; i++) {
            NavGate g = gates[i];
            int s = g.state(f);
            // Only a blocked gate of type key changes. It then takes the door rule: one-way for
            // side 1 or 2, passable otherwise. A key gate with side 1 and unknown flags goes from
            // 1 to 2.
            if (withKeys && s == 1 && g.type.equals("key"))
                s = g.side == 1 || g.side == 2 ? 2 : 3;
            out[i] = (byte) s;
        }
        return out;
    }
}
