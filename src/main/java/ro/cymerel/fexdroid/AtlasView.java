/*
 * Draws one area of the map model onto a canvas and turns touches into pan, zoom, area choice and
 * cards. Each onDraw picks the shown area, browsed or the player's, and asks area() for it; that
 * call queues geometry loading through job() and returns null until the area is ready. The frame
 * then draws the cached floor layer, features, route, player and texts, and records the tappable
 * Spots that tap() later searches. Geometry and layer caches are built off the UI thread. The
 * building set is changed only on the UI thread, through post, and keeps one job per key. The mini
 * variant ignores touches and draws no buttons.
 */
package ro.cymerel.fexdroid;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * The map: the player's area and floor from the model, drawn around the live position from
 * atlas.shm, with lamps, pickups, NPCs, gates, the route as footprints and the destination. The
 * mini map follows the player; the full and second-screen maps also pan, zoom, browse the pack's
 * areas by name ("Areas") and take taps: a lamp, pickup, conversation site or floor spot opens a
 * card whose Navigate sets the destination, a gate shows its card, a long press clears the
 * destination. The full map also has a Close button. Pickups take the Map dialog's colours by the
 * words in their category's name: "vial" red, "insight" purple, "equipment" blue, "coldblood"
 * gold, any other category one plain colour. Geometry and fog caches are built on the jobs
 * executor.
 */
final class AtlasView extends View {
    private static final int PARCHMENT = 0xFF2E261A, FLOOR = 0xFF8C7A55, WALL = 0xFF3B2F1E,
            INK = 0xFFE8DFC9, GOLD = 0xFFC6AD76, PLAYER = 0xFFE0584A, ROUTE = 0xFF5FA8E0,
            LAMP = 0xFFF2C14E, NPC = 0xFF9FD07A;
    /** Gate colours by AtlasNav's draw state (open, shut, one way, free), none of them the player's. */
    private static final int[] GATE = {0xFF5FCF6F, 0xFF202020, 0xFFE8B04A, 0xFFA0A0A0};
    private static final int VIAL = 0xFFC62828, INSIGHT = 0xFF9C4DCC, EQUIPMENT = 0xFF3F7FE0,
            COLDBLOOD = 0xFFE0B020, OTHER = 0xFFD8D8D8;
    /** Where a card's panel begins, as a share of the map's height. */
    private static final float CARD_TOP = 0.55f;
    /** How long a tap's problem stands over the status line. */
    private static final long PROBLEM_MS = 4000;

    /**
     * The shared executor for geometry and cache builds; job() copes with it refusing work.
     */
    private final ExecutorService jobs;
    /**
     * Mini maps start 60 metres wide instead of 120, use larger text for their height, pass
     * touches to View and draw no buttons.
     */
    private final boolean mini;
    private Typeface titleFace, bodyFace;
    private AtlasState state;
    private AtlasNav nav;
    private AtlasModel model;
    /**
     * While the shown area can't be drawn, error takes its place as the message. banner fills the
     * top strip unless a problem newer than PROBLEM_MS is shown instead.
     */
    private String error, banner, problem;
    private long problemUntil;
    /**
     * Sets the footprint spacing and size in drawRoute: each unit adds 0.6 m between prints and
     * 0.12 m to their width.
     */
    private int printSize = 1;
    /**
     * artSet records that setArt has run, even when it was given null bitmaps.
     */
    private boolean pickups = true, fog, footAnimation = true, artSet;
    private String npcMode = "all";
    private Bitmap background, parchment;

    /** Metres shown per screen width, and the centre when panned away from the player. */
    private float span, cx, cz;
    /**
     * While true and the player is in the shown area, every frame recentres on the player; panning
     * or browsing turns it off.
     */
    private boolean follow = true;
    /** The area browsed by name, or null to show the player's. */
    private String browse;
    /**
     * The open card's title and body, where the body may hold newlines; null when no card is
     * shown.
     */
    private String[] card;
    /** What the open card's Navigate goes to; null for a gate's card. */
    private Spot cardSpot;
    /** What the last frame drew that a tap can pick. */
    private final List<Spot> spots = new ArrayList<>();
    private final RectF closeBox = new RectF(), areasBox = new RectF(), navigateBox = new RectF();
    private Runnable closer;
    /**
     * Keys of queued or running jobs, so a layer or area is never built twice at once.
     */
    private final Set<Object> building = new HashSet<>();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG),
            text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scale;
    private final GestureDetector gestures;

    /** The second-screen map. */
    AtlasView(Context context, ExecutorService jobs, Typeface title, Typeface body) {
        this(context, jobs, title, body, false);
    }

    /**
     * Sets up pinch zoom and the pan, tap and long-press gestures; mini maps build them too, but
     * onTouchEvent never feeds them events.
     */
    AtlasView(Context context, ExecutorService jobs, Typeface title, Typeface body, boolean mini) {
        super(context);
        this.jobs = jobs;
        this.mini = mini;
        titleFace = title;
        bodyFace = body;
        line.setStyle(Paint.Style.STROKE);
        // mini must already be set here, since the starting span depends on it.
        resetView();
        scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Dividing by the scale factor makes spreading fingers shrink the span, and so
                // zoom in: a factor of 2 at 120 m gives 60 m. The span is kept between 10 and 2000
                // metres.
                span = Math.max(10, Math.min(2000, span / d.getScaleFactor()));
                invalidate();
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy) {
                // Panning stops following, so the next frame doesn't snap back to the player.
                follow = false;
                // The scroll distance is the previous position minus the current one, in pixels.
                // Moving the centre by that many metres makes the map follow the finger.
                cx += dx / pixelsPerMetre();
                cz += dy / pixelsPerMetre();
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press only clears the destination; the view and any card stay as they
                // are.
                if (nav != null) nav.clear();
            }
        });
    }

    /** Something drawn that a tap can pick: a gate, or a place with a name to navigate to. */
    private static final class Spot {
        /**
         * y is carried so Navigate can set the destination's height; picking a spot uses only x
         * and z.
         */
        final float x, y, z;
        final String title, body;
        /**
         * Non-null only for gates, whose card comes from AtlasNav.gateCard and has no Navigate.
         */
        final NavGate gate;

        Spot(float x, float y, float z, String title, String body, NavGate gate) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.title = title;
            this.body = body;
            this.gate = gate;
        }
    }

    void setState(AtlasState state) { this.state = state; }

    /** The full map's Close button runs this. */
    void setCloser(Runnable closer) { this.closer = closer; }

    void setNav(AtlasNav nav) { this.nav = nav; }

    void setPrintSize(int size) {
        if (size != printSize) {
            printSize = size;
            invalidate();
        }
    }

    /** Called every second: redraws only on a change. */
    void setOptions(boolean pickups, String npcMode, boolean fog) {
        // npcMode must not be null, since equals is called on it; the method returns early when
        // nothing differs, so calling it every second costs no redraw.
        if (pickups == this.pickups && npcMode.equals(this.npcMode) && fog == this.fog) return;
        this.pickups = pickups;
        this.npcMode = npcMode;
        this.fog = fog;
        invalidate();
    }

    void setBanner(String text) {
        banner = text;
        invalidate();
    }

    void setFootAnimation(boolean on) {
        footAnimation = on;
        invalidate();
    }

    /** The live state moved. */
    void onState() { invalidate(); }

    void setModel(AtlasModel model, String error) {
        this.model = model;
        this.error = error;
        // Any open card refers to the previous model's places, so it is dropped.
        card = null;
        invalidate();
    }

    AtlasModel model() { return model; }

    boolean artSet() { return artSet; }

    void setBodyFace(Typeface face) {
        // A null face keeps the current one, but the view still redraws.
        if (face != null) bodyFace = face;
        invalidate();
    }

    /** The pack's art; markers are drawn as plain shapes, so the icon sheet is not used. */
    void setArt(Bitmap background, Bitmap parchment, Bitmap icons) {
        this.background = background;
        this.parchment = parchment;
        artSet = true;
        invalidate();
    }

    /** Back to following the player at the default zoom. */
    void resetView() {
        // Also ends browsing and closes any card. The centre is left as is until a frame finds the
        // player and recentres on them.
        follow = true;
        browse = null;
        span = mini ? 60 : 120;
        card = null;
        invalidate();
    }

    // --- Geometry -------------------------------------------------------------------------------

    private float pixelsPerMetre() {
        // At least one pixel of width is used, so a view not yet laid out never gives zero. For
        // example, 1080 px over 120 m is 9 px per metre.
        return Math.max(1, getWidth()) / span;
    }

    /**
     * Maps world x to screen x, with the centre at mid-width; sy maps world z to screen y the same
     * way.
     */
    private float sx(float x) { return (x - cx) * pixelsPerMetre() + getWidth() / 2f; }

    private float sy(float z) { return (z - cz) * pixelsPerMetre() + getHeight() / 2f; }

    private boolean located() {
        // The player's position counts only when the state is both mapped and valid.
        return state != null && state.mapped && state.valid;
    }

    /** The browsed area, else the player's; null when there is none. */
    private AtlasModel.Area shownArea() {
        if (model == null) return null;
        if (browse != null) return model.byId(browse);
        // areaForBlock's index is treated as no area when negative.
        int i = located() ? model.areaForBlock(state.block) : -1;
        return i < 0 ? null : model.areas.get(i);
    }

    /** Whether the shown area is the player's, so the player is drawn in it. */
    private boolean here(AtlasModel.Area area) {
        // While browsing, the player is drawn only if the browsed area has the same index as the
        // player's own area.
        return located() && (browse == null || model.areaForBlock(state.block) == model.areas.indexOf(area));
    }

    /** The shown area, its geometry loaded on the jobs executor; null until it can be drawn. */
    private AtlasModel.Area area() {
        AtlasModel.Area area = shownArea();
        if (area == null) return null;
        // Stamped with the time on every frame that shows the area.
        area.used = SystemClock.uptimeMillis();
        // Loading runs at most once at a time per area through job(). The evict call runs on the
        // same worker, after the load.
        if (area.state == AtlasModel.UNLOADED) job(area, () -> {
            model.loadGeometry(area);
            model.evict(3, area, null);
        });
        // Any state other than READY, FAILED included, yields null, so onDraw shows a message
        // instead.
        return area.state == AtlasModel.READY ? area : null;
    }

    /** Runs work once per key on the jobs executor, then redraws; a shut-down executor is not a
     *  crash. */
    private void job(Object key, Runnable work) {
        // A key already in the set means its work is queued or running, so the call is dropped.
        if (!building.add(key)) return;
        try {
            jobs.execute(() -> {
                try {
                    work.run();
                } finally {
                    // The key is released and a redraw asked for on the UI thread even when the
                    // work throws, so the same key can be queued again.
                    post(() -> {
                        building.remove(key);
                        invalidate();
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            // If the executor refuses the work, the key is released so a later frame can try
            // again.
            building.remove(key);
        }
    }

    /** The layer's cache for the fog setting; a fog cache follows the flags. */
    private AtlasModel.Cache cache(AtlasModel.Area area, AtlasModel.Layer layer) {
        AtlasModel.Cache c = layer.cache;
        // Plain and fog caches differ by key. A fog key carries the flags version, so a cache
        // keyed "fog:7" stops matching once the version becomes 8, and a rebuild is queued.
        Object key = fog ? "fog:" + state.flagsVersion : "plain";
        if (c == null || !Objects.equals(c.key, key)) {
            AtlasModel m = model;
            // The flags are taken here, on the UI thread, and handed to the worker with the model
            // and area.
            AtlasFeatures.Flags flags = state.snapshot();
            job(layer, () -> layer.cache = m.buildCache(area, layer, fog, flags, key));
        }
        // A stale cache is not drawn while its replacement builds, so the floor is missing for
        // those frames.
        return c != null && Objects.equals(c.key, key) ? c : null;
    }

    // --- Drawing --------------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // The parchment is preferred over the background; either one is stretched to fill the
        // view.
        Bitmap paper = parchment != null ? parchment : background;
        if (paper != null) canvas.drawBitmap(paper, null, new Rect(0, 0, w, h), null);
        else canvas.drawColor(PARCHMENT);
        text.setTypeface(bodyFace);
        // Text size follows the view's height, with 12 px at least: a full map 700 px tall gets 25
        // px.
        text.setTextSize(Math.max(12, h / (mini ? 14f : 28f)));
        text.setColor(INK);
        AtlasModel.Area area = area();
        // Cleared every frame, so taps only pick what the latest frame drew.
        spots.clear();
        if (area == null) {
            AtlasModel.Area wanted = shownArea();
            // The checks run in order: a model error, no model yet, no player position while not
            // browsing, no area for the place, a failed load with its own error, and otherwise
            // still loading.
            String why = error != null ? error : model == null ? "Loading the map…"
                    : !located() && browse == null ? "Waiting for the game…"
                    : wanted == null ? "No map for this place"
                    : wanted.state == AtlasModel.FAILED ? wanted.error : "Loading the map…";
            canvas.drawText(why == null ? "" : why, 12, h / 2f, text);
            drawBanner(canvas);
            drawButtons(canvas);
            return;
        }
        boolean here = here(area);
        // The centre moves before anything is drawn, so every sx and sy call in this frame uses
        // the player's position.
        if (follow && here) {
            cx = state.x;
            cz = state.z;
        }
        AtlasFeatures.Flags flags = state.snapshot();
        // A layer is picked by position only in the player's area. Otherwise, or when none fits,
        // the primary layer is used; with no layer at all the floor is skipped.
        int li = here ? AtlasModel.autoLayer(area, state.x, state.y, state.z) : -1;
        if (li < 0) li = AtlasModel.primaryLayer(area);
        if (li >= 0) drawFloor(canvas, area, area.layers[li]);
        drawFeatures(canvas, area, flags);
        drawRoute(canvas, area);
        if (here) drawPlayer(canvas);
        drawTexts(canvas, area, here);
        drawBanner(canvas);
        drawButtons(canvas);
    }

    private void drawFloor(Canvas canvas, AtlasModel.Area area, AtlasModel.Layer layer) {
        AtlasModel.Cache c = cache(area, layer);
        if (c == null) return;
        // All the shown triangles go into one path, which is filled with a single call.
        Path floor = new Path();
        for (int t = 0; t < layer.triCount; t++) {
            // A mask entry of 0 leaves that triangle out; with no mask, every triangle is drawn.
            if (c.mask != null && c.mask[t] == 0) continue;
            // Each triangle takes six floats: x and z for each of its three corners.
            int o = t * 6;
            floor.moveTo(sx(layer.tri[o]), sy(layer.tri[o + 1]));
            floor.lineTo(sx(layer.tri[o + 2]), sy(layer.tri[o + 3]));
            floor.lineTo(sx(layer.tri[o + 4]), sy(layer.tri[o + 5]));
            floor.close();
        }
        fill.setColor(FLOOR);
        canvas.drawPath(floor, fill);
        canvas.save();
        // The canvas is moved into world metres, so the cached wall paths are drawn without
        // converting their points.
        canvas.translate(getWidth() / 2f - cx * pixelsPerMetre(), getHeight() / 2f - cz * pixelsPerMetre());
        canvas.scale(pixelsPerMetre(), pixelsPerMetre());
        line.setColor(WALL);
        // The width is divided by the scale, so walls stay 2 px wide on screen at any zoom.
        line.setStrokeWidth(2 / pixelsPerMetre());
        for (AtlasModel.Chunks chunks : new AtlasModel.Chunks[] {c.outline, c.walls})
            if (chunks != null) for (Path p : chunks.paths) canvas.drawPath(p, line);
        canvas.restore();
    }

    private void dot(Canvas canvas, float x, float z, float radius, int color) {
        fill.setColor(color);
        canvas.drawCircle(sx(x), sy(z), radius, fill);
    }

    private void drawFeatures(Canvas canvas, AtlasModel.Area area, AtlasFeatures.Flags flags) {
        // Marker radius grows with the view's width, with 3 px at least; lamps, NPCs and gates
        // scale it up from there.
        float r = Math.max(3, getWidth() / 120f);
        AtlasFeatures features = model.features;
        AtlasFeatures.Area fa = features.areas.get(area.id);
        // A copy, so appending the discovered lamps leaves the area's own list unchanged.
        List<AtlasFeatures.Lamp> lamps = new ArrayList<>(area.mapLamps);
        if (fa != null) {
            features.refreshLamps(fa, true, flags);
            for (AtlasFeatures.Lamp lamp : fa.lamps) if (lamp.discovered) lamps.add(lamp);
        }
        for (AtlasFeatures.Lamp lamp : lamps) {
            dot(canvas, lamp.x, lamp.z, r * 1.5f, LAMP);
            spots.add(new Spot(lamp.x, lamp.y, lamp.z, lamp.name, "Lamp", null));
        }
        if (fa != null && pickups) {
            // Every category found among the area's pickups is collected and passed to
            // features.pickups.
            Set<String> categories = new HashSet<>();
            for (AtlasFeatures.Pickup p : fa.pickups)
                for (AtlasFeatures.Item item : p.items) categories.add(item.category);
            for (AtlasFeatures.PickupView p : features.pickups(fa, true, fog, flags, categories)) {
                dot(canvas, p.x, p.z, r, pickupColor(p.category));
                // The label's first line becomes the card's title and the rest its body; a
                // one-line label gets the body "Pickup".
                String[] lines = p.label.split("\n", 2);
                spots.add(new Spot(p.x, p.y, p.z, lines[0], lines.length > 1 ? lines[1] : "Pickup", null));
            }
        }
        for (AtlasModel.Marker m : area.markers)
            if (m.kind.equals("npc") && features.npcVisible(area.id, m.entity, npcMode, flags)) {
                dot(canvas, m.x, m.z, r * 1.3f, NPC);
                spots.add(new Spot(m.x, m.y, m.z, m.name, "Conversation", null));
            }
        NavGate[] gates = nav == null ? null : nav.gates(area.id);
        // Draw states are asked for only when the area has gates; they line up with the gates by
        // index.
        byte[] states = gates == null ? null : nav.drawStates(area.id, state);
        for (int i = 0; states != null && i < gates.length; i++) {
            // The low two bits pick one of the four gate colours.
            dot(canvas, gates[i].x, gates[i].z, r * 1.4f, GATE[states[i] & 3]);
            // A gate's spot has an empty title and body; open() builds its card from the gate
            // itself.
            spots.add(new Spot(gates[i].x, gates[i].y, gates[i].z, "", "", gates[i]));
        }
    }

    /** The Map dialog's colour for a pickup category, by the words in its name. */
    private static int pickupColor(String category) {
        String c = category.toLowerCase(Locale.ROOT);
        // The words are checked in this order, so a name holding both "coldblood" and "vial" is
        // gold. "Vial Pack" lower-cases to contain "vial", so it is red.
        return c.contains("coldblood") ? COLDBLOOD : c.contains("vial") ? VIAL : c.contains("insight") ? INSIGHT
                : c.contains("equipment") ? EQUIPMENT : OTHER;
    }

    /** The route as footprints from the player's progress on, and the destination. */
    private void drawRoute(Canvas canvas, AtlasModel.Area area) {
        if (nav == null) return;
        AtlasNav.Dest dest = nav.dest();
        NavData.Route route = nav.route();
        float ppm = pixelsPerMetre();
        // Footprints are drawn only when the route lies in the shown area and has points.
        if (route != null && route.area.equals(area.id) && route.x != null) {
            // With printSize 1, prints fall 1.8 m apart and are 0.37 m wide (2 px at least) and
            // twice as tall.
            float step = 1.2f + printSize * 0.6f, size = Math.max(2, (0.25f + printSize * 0.12f) * ppm);
            // The offset runs from 0 to one step over each second, so the prints seem to move
            // along the route.
            float shift = footAnimation ? (SystemClock.uptimeMillis() % 1000) / 1000f * step : 0;
            fill.setColor(ROUTE);
            int i = 0, n = route.x.length;
            // Starting at progressLength leaves the stretch already walked without prints. A route
            // with a single point has no segment, so the loop does not run.
            for (float d = nav.progressLength() + shift; d < route.length && n > 1; d += step) {
                while (i < n - 2 && route.cum[i + 1] < d) i++;
                float seg = route.cum[i + 1] - route.cum[i];
                // A zero-length segment uses its start point rather than dividing by zero.
                float f = seg > 0 ? (d - route.cum[i]) / seg : 0;
                float x = route.x[i] + (route.x[i + 1] - route.x[i]) * f;
                float z = route.z[i] + (route.z[i + 1] - route.z[i]) * f;
                canvas.drawOval(sx(x) - size / 2, sy(z) - size, sx(x) + size / 2, sy(z) + size, fill);
            }
            // Redraws about 20 times a second while animating; this stops once no route is drawn
            // in the area.
            if (footAnimation) postInvalidateDelayed(50);
        }
        if (dest != null && dest.area.equals(area.id)) {
            float r = Math.max(5, getWidth() / 60f);
            line.setColor(PLAYER);
            line.setStrokeWidth(r / 3);
            // The destination is a cross in the player's colour, with arms reaching r each way.
            canvas.drawLine(sx(dest.x) - r, sy(dest.z) - r, sx(dest.x) + r, sy(dest.z) + r, line);
            canvas.drawLine(sx(dest.x) - r, sy(dest.z) + r, sx(dest.x) + r, sy(dest.z) - r, line);
        }
    }

    private void drawPlayer(Canvas canvas) {
        float r = Math.max(4, getWidth() / 50f);
        float px = sx(state.x), pz = sy(state.z);
        dot(canvas, state.x, state.z, r, PLAYER);
        line.setColor(PLAYER);
        line.setStrokeWidth(r / 2);
        // The heading line puts sin(yaw) on x and cos(yaw) on z, so a yaw of 0 points down the
        // screen. It is 2.5 radii long.
        canvas.drawLine(px, pz, px + (float) Math.sin(state.yaw) * r * 2.5f,
                pz + (float) Math.cos(state.yaw) * r * 2.5f, line);
    }

    private void drawTexts(Canvas canvas, AtlasModel.Area area, boolean here) {
        float size = text.getTextSize();
        text.setTypeface(titleFace);
        text.setColor(GOLD);
        // In the player's area the title depends on the position; a browsed area shows its name.
        canvas.drawText(here ? AtlasModel.title(area, state.x, state.y, state.z) : area.name,
                size / 2, size * 1.3f, text);
        text.setTypeface(bodyFace);
        text.setColor(INK);
        if (here) canvas.drawText(AtlasModel.subtitle(area, state.x, state.y, state.z), size / 2, size * 2.5f, text);
        String chip = nav == null ? "" : nav.chipDetail();
        if (!chip.isEmpty()) canvas.drawText(chip, size / 2, getHeight() - size * 0.8f, text);
        if (card != null) {
            fill.setColor(0xE0201A12);
            // The card covers the lower 45% of the view, from CARD_TOP down.
            canvas.drawRect(0, getHeight() * CARD_TOP, getWidth(), getHeight(), fill);
            text.setColor(GOLD);
            canvas.drawText(card[0], size / 2, getHeight() * CARD_TOP + size * 1.4f, text);
            text.setColor(INK);
            String[] lines = card[1].split("\n");
            for (int i = 0; i < lines.length; i++)
                canvas.drawText(lines[i], size / 2, getHeight() * CARD_TOP + size * (2.7f + 1.2f * i), text);
            // Navigate sits at the card's top right. navigateBox keeps where it was drawn, which
            // tap() tests.
            if (cardSpot != null) button(canvas, navigateBox, "Navigate", getWidth() - size * 6.5f,
                    getHeight() * CARD_TOP + size * 0.4f);
        }
    }

    private void drawBanner(Canvas canvas) {
        // A problem replaces the banner only until problemUntil; after that the banner shows again
        // with no other change.
        String shown = problem != null && SystemClock.uptimeMillis() < problemUntil ? problem : banner;
        if (shown == null || shown.isEmpty()) return;
        float size = text.getTextSize();
        fill.setColor(0xC0000000);
        canvas.drawRect(0, 0, getWidth(), size * 1.6f, fill);
        text.setColor(Color.WHITE);
        canvas.drawText(shown, size / 2, size * 1.15f, text);
    }

    /** The full and second-screen maps' buttons, top right under the banner: Areas, and Close. */
    private void drawButtons(Canvas canvas) {
        if (mini) return;
        float size = text.getTextSize(), right = getWidth() - size * 6.5f;
        if (closer != null) button(canvas, closeBox, "Close", right, size * 1.8f);
        // When Close is shown, Areas moves one button's width to its left.
        button(canvas, areasBox, "Areas", closer != null ? right - size * 6.5f : right, size * 1.8f);
    }

    /** A plain button: a dark box with its word, its place kept for taps. */
    private void button(Canvas canvas, RectF box, String word, float left, float top) {
        float size = text.getTextSize();
        // The box keeps the place where it was last drawn; one never drawn stays empty and matches
        // no tap.
        box.set(left, top, left + size * 6, top + size * 1.8f);
        fill.setColor(0xE0201A12);
        canvas.drawRect(box, fill);
        text.setColor(GOLD);
        canvas.drawText(word, left + size * 0.6f, top + size * 1.25f, text);
    }

    /** A tap's problem, shown over the status line for a few seconds. */
    private void showProblem(String text) {
        problem = text;
        problemUntil = SystemClock.uptimeMillis() + PROBLEM_MS;
        invalidate();
        // A redraw once the time is up gives the banner back its place without further input.
        postInvalidateDelayed(PROBLEM_MS);
    }

    /** Picks an area of the pack by name to show, or goes back to following the player. */
    private void chooseArea() {
        if (model == null) return;
        // Copied when the dialog opens; the choice's index is looked up in this copy.
        List<AtlasModel.Area> areas = new ArrayList<>(model.areas);
        String[] names = new String[areas.size() + 1];
        names[0] = "Follow the player";
        for (int i = 0; i < areas.size(); i++) names[i + 1] = areas.get(i).name;
        AlertDialog list = new AlertDialog.Builder(getContext()).setTitle("Areas").setItems(names, (d, which) -> {
            // Every choice resets the view first. "Follow the player", at index 0, stops there;
            // any other choice browses the area at which−1 and centres on the midpoints of its
            // bounds, so bounds of 10 and 90 give 50.
            resetView();
            if (which == 0) return;
            AtlasModel.Area a = areas.get(which - 1);
            browse = a.id;
            follow = false;
            cx = (a.bounds[0] + a.bounds[2]) / 2;
            cz = (a.bounds[1] + a.bounds[3]) / 2;
        }).setNegativeButton("Cancel", null).create();
        // A sub-window of the map's own window, which an activity and a presentation both accept.
        WindowManager.LayoutParams lp = list.getWindow().getAttributes();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        // The view's window token, so this needs the view to be attached.
        lp.token = getWindowToken();
        list.getWindow().setAttributes(lp);
        list.show();
    }

    // --- Touch ----------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The mini map leaves touches to View's default handling.
        if (mini) return super.onTouchEvent(event);
        // Both detectors see every event; returning true keeps the rest of the gesture coming to
        // this view.
        scale.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    /**
     * The buttons first. With a card open, its Navigate sets the destination, and a tap above the
     * card closes it. Else a tap on a gate shows its card; on a lamp, pickup or conversation site,
     * or on a floor spot, a card with Navigate.
     */
    private void tap(float x, float y) {
        // Any shown problem is cleared on every tap.
        problem = null;
        invalidate();
        // Fetched before the buttons, so Navigate and floor taps use the area being drawn; null
        // while it loads.
        AtlasModel.Area area = area();
        if (closer != null && closeBox.contains(x, y)) closer.run();
        else if (areasBox.contains(x, y)) chooseArea();
        else if (card != null) {
            // Only a place's card has Navigate; the last argument of setDest is true only when the
            // spot's title is "Marked point".
            boolean go = cardSpot != null && navigateBox.contains(x, y);
            if (go && area != null) nav.setDest(area.id, cardSpot.x, cardSpot.y, cardSpot.z, cardSpot.title,
                    cardSpot.title.equals("Marked point"));
            // A tap inside the card but not on Navigate leaves the card open.
            if (go || y < getHeight() * CARD_TOP) card = null;
        } else if (area != null && nav != null) {
            Spot near = null;
            // The reach starts at 24 dp and shrinks to each closer hit, so the nearest spot wins:
            // spots 10 and 15 px away both fall within reach, and the one at 10 px is picked.
            double reach = 24 * getResources().getDisplayMetrics().density;
            for (Spot s : spots) {
                double d = Math.hypot(sx(s.x) - x, sy(s.z) - y);
                if (d <= reach) {
                    near = s;
                    reach = d;
                }
            }
            if (near != null) {
                open(near);
                return;
            }
            // The inverse of sx and sy: at 9 px per metre, a tap 90 px right of centre lands 10 m
            // past cx.
            float wx = cx + (x - getWidth() / 2f) / pixelsPerMetre();
            float wz = cz + (y - getHeight() / 2f) / pixelsPerMetre();
            int li = AtlasModel.primaryLayer(area);
            // The snap's height is the player's when they are shown here, else the primary layer's
            // anchor, else 0.
            float wy = here(area) ? state.y : li < 0 ? 0 : area.layers[li].anchor;
            // The callback either opens a "Marked point" card at the snapped spot or shows the
            // problem it was given.
            nav.snapPoint(area.id, wx, wy, wz, 4f, (snap, problem) -> {
                if (snap != null) open(new Spot(snap.x, snap.y, snap.z, "Marked point", "", null));
                else showProblem(problem);
            });
        }
    }

    /** Opens a spot's card: a gate's own, or a place's with Navigate. */
    private void open(Spot s) {
        // A gate's card is built from the gate and the player's position; a place's card comes
        // from its own title and body.
        card = s.gate != null ? AtlasNav.gateCard(s.gate, state, true, state.x, state.y, state.z)
                : new String[] {s.title, s.body};
        cardSpot = s.gate != null ? null : s;
        invalidate();
    }
}
