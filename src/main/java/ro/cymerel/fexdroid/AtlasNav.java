package ro.cymerel.fexdroid;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routing state: the chosen destination, the async search, live progress against the route, and
 * per-gate presentation resolved from live flags. Searches run on one worker thread; results are
 * applied back on the main thread and dropped if the token moved on (destination cleared, area
 * changed) meanwhile.
 */
final class AtlasNav {

  static final int S_OPEN = 0, S_BLOCKED = 1, S_ONEWAY = 2, S_FREE = 3;
  /** Within this many metres of the polyline (and with the gate states we routed for) the current
   *  route is still implicitly good. */
  static final float OFF_ROUTE = 4f, ARRIVE = 3f;
  static final String PREF_DEST = "atlas_dest";

  interface Listener { void changed(); }

  /** Bumps whenever anything the overlays draw changed. */
  volatile int version;

  static final class Snap { float x, y, z; }
  interface SnapCallback { void done(Snap snap, String error); }

  static final class Dest {
    String area = "";
    float x, y, z;
    String name = "";
    boolean marked;
  }

  private final File base;
  private final SharedPreferences prefs;
  private final Handler main;
  /**
   * One daemon thread runs searches and snaps in order, so graphs are loaded by one thread at a
   * time. The lock on cache is for clears from the main thread.
   */
  private final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "Atlas-nav"); t.setDaemon(true); return t;
  });
  /** Parsed nav graphs by area id, at most two kept (access order). */
  private final LinkedHashMap<String, NavData> cache = new LinkedHashMap<>(4, 0.75f, true);

  private volatile AtlasModel model;
  private final List<Listener> listeners = new ArrayList<>();

  private Dest dest;
  private volatile NavData.Route route;

  private String status = "", needsKey = "";
  private boolean destroyed, searching;
  /** Start throttle: a search began at this time. Reset on every new destination. */
  private long lastStart, lastFail;
  private int token;

  // Live progress against the routed polyline
  private float px, py, pz;
  private boolean pvalid;
  private float progress, routeDistance;
  /** Gate states the current route was routed against, for the hard-gate recompute. */
  private byte[] routeBase;
  private float failX = Float.NaN, failY, failZ;     // where the last search failed
  private byte[] failStates;
  private long arrivedUntil;                         // "Arrived" shows until this time
  /** Last routed polyline length minus progress along it: exactly what the line on the map has
   *  left to run. -1 until a route is matched to a position. */
  private float remaining = -1f;

  private String playerArea = "";
  /** Presentation cache: gate states resolved from flags; invalidated on flag change. */
  private final Map<String, byte[]> shown = new LinkedHashMap<>();
  private int shownFlags = -1, statesFlags = -2;
  private String liveArea = "";                      // guards liveStates against an area mismatch
  private byte[] liveStates, liveKeyStates;          // live gate states without / with keys

  AtlasNav(File base, SharedPreferences prefs, Handler main) {
    this.base = base;
    this.prefs = prefs;
    this.main = main;
    this.dest = readDest();
  }

  void setListener(Listener l) { listeners.add(l); }
  void clearListeners() { listeners.clear(); }

  private void changed() {
    version++;
    for (Listener l : listeners) l.changed();
  }

  /** Swaps the model and drops the cached graphs and the current route. */
  void setModel(AtlasModel m) {
    model = m;
    synchronized (cache) { cache.clear(); }
    route = null;
    status = "";
    needsKey = "";
    searching = false;
    token++;           // orphans the in-flight worker's result without waiting on it
    remaining = -1f;
    shown.clear();
    shownFlags = -1;
    statesFlags = -2;
    changed();
  }

  /** Rebinds to the given model if it is a different one. */
  void useModel(AtlasModel m) {
    if (model != m) setModel(m);
  }

  void destroy() {
    destroyed = true;
    // Pending results posted later are dropped by the destroyed checks.
    exec.shutdownNow();
  }

  boolean available() {
    AtlasModel m = model;
    return m != null && m.navAvailable();
  }

  /** Returned as is, not copied. */
  Dest dest() { return dest; }
  NavData.Route route() { return route; }
  String status() { return status; }
  String needsKey() { return needsKey; }
  /** Metres the routed line on the map has left to run past the player's progress along it;
   *  -1 when there is no route. */
  float remaining() { return route == null ? -1f : remaining; }
  /** Briefly true after reaching the destination. */
  boolean arrived() { return dest == null && SystemClock.uptimeMillis() < arrivedUntil; }
  boolean hasDestination() { return dest != null; }
  /** Straight line to the destination, metres, or -1 when the position is unknown or the
   *  destination is in another area. Main thread only. */
  float straightLine() {
    // Measured in 3D, unlike the arrival test, which is horizontal with a height tolerance.
    if (dest == null || !pvalid || !dest.area.equals(playerArea)) return -1f;
    return (float) Math.sqrt((dest.x - px) * (dest.x - px)
        + (dest.y - py) * (dest.y - py) + (dest.z - pz) * (dest.z - pz));
  }
  String playerArea() { return playerArea; }
  /** Metres already covered along the routed polyline. */
  float progressLength() { return progress; }

  /** Name of the destination's area, or its id when the model does not know it ("" with no
   *  model or destination). Main thread. */
  String destAreaName() {
    AtlasModel m = model;
    if (m == null || dest == null) return "";
    AtlasModel.Area a = m.byId(dest.area);
    return a != null ? a.name : dest.area;
  }

  /** Saves and sets a destination by coordinates. Main thread. */
  void setDest(String area, float x, float y, float z, String name, boolean marked) {
    Dest d = new Dest();
    d.area = area;
    d.x = x;
    d.y = y;
    d.z = z;
    d.name = name != null ? name : "";
    d.marked = marked;
    dest = d;
    token++;
    route = null;
    needsKey = "";
    status = "";
    searching = false;
    remaining = -1f;
    arrivedUntil = 0;
    failX = Float.NaN;             // a retry must be allowed immediately for a new target
    lastStart = 0;
    saveDest();
    changed();
  }

  void clear() {
    if (dest == null && route == null) return;
    dest = null;
    token++;
    route = null;
    needsKey = "";
    status = "";
    searching = false;
    remaining = -1f;
    failX = Float.NaN;
    saveDest();
    changed();
  }

  private void saveDest() {
    Dest d = dest;
    // Locale.ROOT writes '.' as the decimal mark, which parseFloat reads back. Coordinates keep 2
    // decimals, e.g. 12.345 is stored as "12.35".
    prefs.edit().putString(PREF_DEST, d == null ? "" : String.format(Locale.ROOT,
        "%s|%.2f|%.2f|%.2f|%d|%s", d.area, d.x, d.y, d.z, d.marked ? 1 : 0, d.name)).apply();
  }

  private Dest readDest() {
    try {
      String s = prefs.getString(PREF_DEST, "");
      if (s == null || s.isEmpty()) return null;
      // Limit 6 keeps any '|' inside the name in the last field.
      String[] p = s.split("\\|", 6);
      if (p.length < 5) return null;
      Dest d = new Dest();
      d.area = p[0];
      d.x = Float.parseFloat(p[1]);
      d.y = Float.parseFloat(p[2]);
      d.z = Float.parseFloat(p[3]);
      d.marked = p[4].equals("1");
      d.name = p.length > 5 ? p[5] : "";
      // The NaN sum catches a NaN in any coordinate, because NaN spreads through addition. The
      // area id must be exactly 12 characters.
      if (d.area.length() != 12 || Float.isNaN(d.x + d.y + d.z)) return null;
      return d;
    } catch (RuntimeException e) {
      return null;
    }
  }

  // ---- inputs ----

  /** Main thread. Drives the reroute and the arrival auto-clear. */
  void onState(AtlasState st) {
    AtlasModel m = model;
    if (m == null || destroyed) return;
    if (st.mapped && st.valid) {
      px = st.x;
      py = st.y;
      pz = st.z;
      pvalid = true;
      int idx = m.areaForBlock(st.block);
      playerArea = idx >= 0 ? m.areas.get(idx).id : "";
    } else if (!st.mapped) {
      pvalid = false;
    }

    Dest d = dest;
    if (d == null || !available() || !pvalid || playerArea.isEmpty()) return;
    if (!d.area.equals(playerArea)) {
      // Cross-area: no route, only a hint to go to the destination's area.
      String line = "Go to " + destAreaName();
      // Acts only when something changes, so standing in another area does not bump the version on
      // every tick.
      if (route != null || !line.equals(status)) {
        route = null;
        needsKey = "";
        status = line;
        remaining = -1f;
        searching = false;
        token++;
        changed();
      }
      return;
    }
    AtlasModel.Area area = m.byId(playerArea);
    // The route is dropped, but a search already in flight is not cancelled here.
    if (area == null || !area.navData || area.gates == null) {
      if (!"No route data for this area".equals(status)) {
        status = "No route data for this area";
        route = null;
        changed();
      }
      return;
    }
    // Horizontal distance under 3 m and height difference under 4 m. For example, dx 2 and dz 2
    // give 2.83 m, which counts as arrived.
    if ((float) Math.hypot(d.x - px, d.z - pz) < ARRIVE && Math.abs(d.y - py) < 4f) {
      // Arrived: clear the destination and show "Arrived" for a moment.
      clear();
      arrivedUntil = SystemClock.uptimeMillis() + 3000;
      main.postDelayed(this::changed, 3100);   // refresh once the "Arrived" window has passed
      changed();
      return;
    }

    refreshStates(st, area);
    NavData.Route r = route;
    long now = SystemClock.uptimeMillis();
    boolean stale = false;
    if (r != null) {
      float[] out = new float[1];
      float dist = r.project(px, py, pz, out);
      // A 5 cm threshold keeps small jitter from bumping the version and redrawing on every tick.
      if (Math.abs(dist - routeDistance) > 0.05f || Math.abs(out[0] - progress) > 0.05f) {
        routeDistance = dist;
        progress = out[0];
        // Same clamp as when a route arrives: progress past the end reads as 0 m left.
        remaining = Math.max(0f, r.length - out[0]);
        changed();
      }
      // Recompute when the player left the route or the gate states changed since routing.
      stale = dist > OFF_ROUTE || !Arrays.equals(routeBase, liveStates);
      if (!stale) return;
    } else {
      if (searching) return;
      // NaN means no failure to back off from: none yet, a route succeeded, or the destination
      // changed.
      if (Float.isNaN(failX)) {
        if (now - lastFail <= 400) return;
      } else {
        // A failed search retries sooner once the player moved away or gate states changed.
        boolean movedOn = Math.hypot(px - failX, pz - failZ) > 5
            || !Arrays.equals(failStates, liveStates);
        long cooldown = movedOn ? RETRY_MS : 12000;
        if (now - lastFail <= cooldown) return;
      }
    }
    // Starts are at least MIN_GAP_MS apart even when the route went stale.
    if (searching || now - lastStart < MIN_GAP_MS) return;
    startSearch(area, d, now);
  }

  /** Gate states of the route-start search: fill from flags only when the reader refreshed them
   *  or the area changed. */
  private void refreshStates(AtlasState st, AtlasModel.Area area) {
    // setModel resets statesFlags, so the first call after a model swap always refills the states.
    if (statesFlags == st.flagsVersion && area.id.equals(liveArea)) return;
    statesFlags = st.flagsVersion;
    liveArea = area.id;
    NavGate.Flags f = st::get;
    liveStates = NavGate.states(area.gates, f, false);
    liveKeyStates = NavGate.states(area.gates, f, true);
  }

  // ---- search ----

  private void startSearch(AtlasModel.Area area, Dest d, long now) {
    searching = true;
    lastStart = now;
    if (route == null) {
      status = "Calculating route…";
      changed();
    }
    final int searchToken = token;
    final float sx = px, sy = py, sz = pz;
    // Copies, so routeBase and failStates keep the states this search used even after
    // refreshStates installs new arrays.
    final byte[] states = liveStates.clone();
    final byte[] keyStates = liveKeyStates.clone();
    final NavGate[] gates = area.gates;
    final String areaId = area.id;
    exec.execute(() -> {
      Result r = search(areaId, gates, sx, sy, sz, d, states, keyStates);
      main.post(() -> {
        // Every destination change, clear, model swap and cross-area hint bumps the token, so a
        // result from a search started before any of those is dropped here unseen.
        if (destroyed || searchToken != token) return;    // cleared / re-set / area changed meanwhile
        searching = false;
        // Set on success too, so it marks the last result. Without a pending failure the next
        // start waits 400 ms after it.
        lastFail = SystemClock.uptimeMillis();
        if (r.route != null) {
          route = r.route;
          routeBase = states;                        // the states this route was routed against
          needsKey = r.needsKey;
          status = "";
          failX = Float.NaN;
          progress = 0;
          routeDistance = 0;
          // Match the new route to the player's current position right away.
          remaining = route.length;
          float[] out = new float[1];
          routeDistance = route.project(px, py, pz, out);
          progress = out[0];
          // Clamped so remaining never goes negative; -1 is reserved for "no route".
          remaining = Math.max(0, route.length - out[0]);
        } else if (r.problem != null) {
          if (r.noSource && route != null) return;     // transient; keep the current route
          route = null;
          routeBase = null;
          needsKey = "";
          status = r.problem;
          failX = sx;
          failY = sy;
          failZ = sz;
          failStates = states;
        }
        changed();
      });
    });
  }

  private static final long MIN_GAP_MS = 700;      // start throttle
  /** Retry delay after a failed search once the player moved away or gate states changed. */
  private static final long RETRY_MS = 2500;

  private static final class Result {
    NavData.Route route;
    String problem;
    String needsKey = "";
    boolean noSource;
  }

  private static final int MAX_EXPANSIONS = 400_000;
  private static final long MAX_NANOS = 300_000_000, JOB_NANOS = 700_000_000;

  // Worker thread; touches this only for the graph cache.
  private Result search(String area, NavGate[] gates, float sx, float sy, float sz, Dest d,
      byte[] states, byte[] keyStates) {
    Result res = new Result();
    NavData nav = data(area, gates.length);
    if (nav == null) {
      res.problem = "Route data could not be read";
      return res;
    }
    // Tries a tight radius first and widens to 6 m only when nothing snaps. A miss counts as
    // transient (noSource), so a standing route is kept.
    int[] s = nav.snap(sx, sy, sz, 2.5f, 2);
    if (s.length == 0) s = nav.snap(sx, sy, sz, 6f, 2);
    if (s.length == 0) {
      res.problem = "Not on walkable ground";
      res.noSource = true;
      return res;
    }
    int[] g = nav.snap(d.x, d.y, d.z, 1.5f, 3);
    if (g.length == 0) g = nav.snap(d.x, d.y, d.z, 6f, 3);
    if (g.length == 0) {
      res.problem = "No walkable floor at the destination";
      return res;
    }
    long jobStart = System.nanoTime();
    boolean truncated = false;
    // Pass 0 uses the live states without keys and pass 1 the states with keys. Only a route found
    // on pass 1 reports needed keys.
    for (int pass = 0; pass < 2 && res.route == null; pass++) {
      byte[] use = pass == 0 ? states : keyStates;
      if (pass == 1 && Arrays.equals(states, keyStates)) break;   // nothing a key could open
      for (int gi = 0; gi < g.length && res.route == null; gi++) {
        for (int si = 0; si < s.length && res.route == null; si++) {
          // Tries the first source against every goal and the first goal against every source.
          // With 2 sources and 3 goals that is 4 attempts (s0g0, s1g0, s0g1, s0g2) instead of 6.
          if (si > 0 && gi > 0) continue;              // only pairs with the first source or goal
          // Total wall time across all attempts.
          if (System.nanoTime() - jobStart > JOB_NANOS) break;
          NavData.Path p = nav.route(s[si], g[gi], use, MAX_EXPANSIONS, MAX_NANOS, 1f);
          // Any status but OK means no path. LIMIT only changes the wording of the final
          // message.
          if (p.status == NavData.LIMIT) truncated = true;        // search limit hit
          if (p.status != NavData.OK) continue;
          NavData.Route r = nav.toRoute(p, use);
          resolveLevers(r, gates);
          res.route = r;
          // Judged against the keyless states, so only key doors those states leave non-zero are
          // named.
          if (pass == 1) res.needsKey = keyNames(r, gates, states);
        }
      }
    }
    if (res.route == null)
      res.problem = truncated ? "No route found (too far to search)" : "No route found";
    return res;
  }

  /** Moves each lever mark (M_LEVER) onto the nearest lever of its gate. */
  private static void resolveLevers(NavData.Route r, NavGate[] gates) {
    for (int i = 0; i < r.marks; i++) {
      if (r.mkind[i] != NavData.M_LEVER) continue;
      NavGate g = r.mgate[i] >= 0 && r.mgate[i] < gates.length ? gates[r.mgate[i]] : null;
      if (g == null || g.levers.length == 0) continue;
      int best = -1;
      float bd = Float.MAX_VALUE;
      // Levers are stored as 4 floats each, and only the first three (x, y, z) are used. Integer
      // division ignores a trailing partial entry.
      for (int l = 0; l < g.levers.length / 4; l++) {
        float dx = g.levers[l * 4] - r.mx[i];
        float dy = g.levers[l * 4 + 1] - r.my[i];
        float dz = g.levers[l * 4 + 2] - r.mz[i];
        float dd = dx * dx + dy * dy + dz * dz;
        if (dd < bd) {
          bd = dd;
          best = l;
        }
      }
      if (best >= 0) {
        r.mx[i] = g.levers[best * 4];
        r.my[i] = g.levers[best * 4 + 1];
        r.mz[i] = g.levers[best * 4 + 2];
      }
    }
  }

  /** Names of the keys for key doors (gate marks, M_GATE) on the route that are not open in the
   *  given states. */
  private static String keyNames(NavData.Route r, NavGate[] gates, byte[] states) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < r.marks; i++) {
      if (r.mkind[i] != NavData.M_GATE || r.mgate[i] < 0 || r.mgate[i] >= gates.length) continue;
      NavGate g = gates[r.mgate[i]];
      if (!g.type.equals("key") || states[g.index] == 0) continue;
      String n = g.keyName.isEmpty() ? "a key" : g.keyName;
      if (!names.contains(n)) names.add(n);
    }
    StringBuilder sb = new StringBuilder();
    for (String n : names) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(n);
    }
    return sb.toString();
  }

  private NavData data(String area, int expectGates) {
    AtlasModel loadedFor = model;
    synchronized (cache) {
      NavData d = cache.get(area);
      if (d != null) return d;
    }
    try {
      byte[] raw = Files.readAllBytes(
          new File(new File(AtlasPack.dir(base), "maps/nav"), area + ".bnv").toPath());
      NavData d = NavData.load(area, raw);
      // A mismatched graph is not cached, so every request reads the file again.
      if (d.gateCount != expectGates) {
        Log.w("Bloodborne", "atlas nav " + area + ": gate table does not match the graph");
        return null;
      }
      synchronized (cache) {
        // A graph read for a model that has since been replaced is not cached for the new one.
        if (model == loadedFor) cache.put(area, d);
        while (cache.size() > 2) {
          String eldest = cache.keySet().iterator().next();
          cache.remove(eldest);
        }
      }
      return d;
    } catch (Throwable t) {
      Log.w("Bloodborne", "atlas nav " + area + ": " + t);
      // Any read or parse failure drops every cached graph, not just this area's.
      synchronized (cache) { cache.clear(); }
      return null;
    }
  }

  /** Snaps a picked point onto walkable ground on the worker; the callback runs on the main
   *  thread. */
  void snapPoint(String area, float x, float y, float z, float radius, SnapCallback cb) {
    AtlasModel m = model;
    AtlasModel.Area a = m != null ? m.byId(area) : null;
    if (a == null || a.gates == null || !a.navData) {
      // This error is delivered at once on the calling thread, not posted.
      cb.done(null, "No route data here");
      return;
    }
    exec.execute(() -> {
      NavData nav = data(area, a.gates.length);
      String err = null;
      Snap out = null;
      if (nav == null) {
        err = "Route data could not be read";
      } else {
        // No floor in reach means no walkable floor under the point at all.
        int[] n = nav.snapBand(x, z, y - 6f, y + 6f, radius, 1);
        if (n.length == 0) {
          err = "No walkable floor here";
        } else {
          out = new Snap();
          out.x = nav.x[n[0]];
          out.y = nav.y[n[0]];
          out.z = nav.z[n[0]];
        }
      }
      Snap res = out;
      String msg = err;
      main.post(() -> {
        // After destroy() the callback is not run. shutdownNow() may also stop jobs before they
        // post at all.
        if (!destroyed) cb.done(res, msg);
      });
    });
  }

  /** Gates of the given area, or null when it has none or is unknown. */
  NavGate[] gates(String areaId) {
    AtlasModel m = model;
    AtlasModel.Area a = m != null ? m.byId(areaId) : null;
    return a != null ? a.gates : null;
  }

  /** Per-gate presentation states from live flags; they never drive the route. Cached until the
   *  flags change. */
  byte[] drawStates(String areaId, AtlasState st) {
    NavGate[] gates = gates(areaId);
    if (gates == null) return null;
    // Any flag version change empties the whole cache, for every area.
    if (shownFlags != st.flagsVersion) {
      shown.clear();
      shownFlags = st.flagsVersion;
    }
    byte[] cached = shown.get(areaId);
    if (cached != null) return cached;
    byte[] out = new byte[gates.length];
    NavGate.Flags f = st::get;
    for (int i = 0; i < gates.length; i++) {
      NavGate g = gates[i];
      if (g.flagOpen(f)) out[i] = S_OPEN;
      else {
        int s = g.state(f);
        // Only states 1 and 2 map to blocked and one-way; anything else is drawn as free.
        out[i] = (byte) (s == 1 ? S_BLOCKED : (s == 2 ? S_ONEWAY : S_FREE));
      }
    }
    shown.put(areaId, out);
    return out;
  }

  /** [title, body] for a gate popup. Which side the player can open from is judged from the
   *  player's position when it is known. */
  static String[] gateCard(NavGate g, AtlasState st, boolean player, float px, float py, float pz) {
    NavGate.Flags f = st::get;
    boolean open = g.flagOpen(f);
    String kind = g.type.equals("key") ? "Key door"
        : g.type.equals("oneway") ? "One-way door"
        : g.type.equals("lever") ? "Lever door"
        : g.type.equals("fog") ? "Fog wall"
        : g.type.equals("lift") ? "Lift"
        : g.type.equals("ladder") ? "Kick-down ladder"
        : "Door";
    StringBuilder body = new StringBuilder();
    String state;
    if (open) state = "Open";
    else if (g.type.equals("fog")) state = "Can be walked through";
    else if (g.type.equals("static")) state = "Does not open";
    else if (g.type.equals("scripted") || g.type.equals("special")) state = "Opened by story events";
    else if (g.type.equals("lift") || g.type.equals("ladder"))
      state = g.levers.length > 0 ? "Operated by a lever nearby" : "Unknown";
    else {
      // side: 0 unknown, 1 or 2 one side, 3 either side
      Boolean from = player ? g.operableFrom(px, pz) : null;
      if (g.type.equals("lever") && g.side != 3 && g.side != 0)
        state = from == null ? "Opened by a lever"
            : from ? "Can open from here (lever on this side)"
            : "Lever is on the other side";
      else if (g.side == 3) state = "Can open from either side";
      else if (g.side == 0) state = "Unknown";
      else if (from != null)
        state = from
            ? (player && g.inRegion(px, py, pz) ? "Can open from here (in range)" : "Can open from here")
            : "Opens from the other side";
      else state = g.side == 1 || g.side == 2 ? "Opens from one side" : "Unknown";
    }
    body.append(state);
    if (g.type.equals("key") && !open) {
      body.append("\nNeeds ").append(g.keyName.isEmpty() ? "a key" : g.keyName).append(" (if you have it)");
    }
    int shown = 0;
    for (NavGate.Flag fl : g.flags) {
      // Lists at most 4 flags. The fifth adds "…" and stops.
      if (shown++ >= 4) { body.append("\n…"); break; }
      // A negative live value is shown as "?".
      int live = f.get(fl.id);
      body.append('\n').append(fl.id).append(' ').append(fl.kind).append(" (").append(fl.conf)
          .append("): ").append(live < 0 ? "?" : String.valueOf(live));
    }
    return new String[] { kind + (open ? " · open" : ""), body.toString() };
  }

  /** Panel chip detail for the destination row (main thread). */
  String chipDetail() {
    if (dest == null) return arrived() ? "Arrived" : "";
    if (!status.isEmpty()) return status;
    if (route != null) {
      // Rounding happens after the km test, so 999.6 m prints as "1000 m" and 1234 m as "1.2 km".
      String d = remaining() >= 1000
          ? String.format(Locale.ROOT, "%.1f km", remaining() / 1000f)
          : String.format(Locale.ROOT, "%d m", Math.round(remaining()));
      return needsKey.isEmpty() ? d : d + " · Route needs " + needsKey;
    }
    float straight = straightLine();
    return straight >= 0 ? String.format(Locale.ROOT, "%d m", Math.round(straight)) : "";
  }
}
