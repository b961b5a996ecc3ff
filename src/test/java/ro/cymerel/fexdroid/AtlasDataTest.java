/*
 * Robolectric tests that build a small atlas pack in a temporary folder through AtlasFixture, load
 * it as the screen does, and drive the live state by writing the shared-memory file and then
 * polling it. load registers the flag request as generation 5, and live writes the four flag bytes
 * in the request order. The routing tests tick AtlasNav on the main looper until a route appears
 * or the status starts with "No". The last test checks NavGate parsing and its state codes
 * directly.
 */
package ro.cymerel.fexdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Application for shared preferences and the main Looper for the nav
 * Handler.
 */
@RunWith(RobolectricTestRunner.class)
public class AtlasDataTest {
    private File base;
    private AtlasState state;
    private List<Integer> ids;

    @Before
    public void setUp() throws Exception {
        // A fresh folder for each test, so packs and state files never carry over.
        base = Files.createTempDirectory("atlas").toFile();
        state = new AtlasState(new File(base, "atlas.shm"));
    }

    /** Loads the pack as the screen does and asks for its flags: gen 5, the ids in request order. */
    private AtlasModel load(String gateType) throws Exception {
        AtlasFixture.pack(base, gateType);
        AtlasModel model = AtlasModel.load(AtlasPack.dir(base));
        // Feature flags come first and nav flags after them; live writes its bytes in this same
        // order.
        ids = new ArrayList<>(model.features.flagIds);
        ids.addAll(model.navFlagIds);
        AtlasState.writeFlags(new File(base, "atlas.flags"), 5, AtlasState.limited(ids));
        // The state learns the generation and ids to expect; live values are then matched to ids
        // by position.
        state.expect(5, ids);
        return model;
    }

    /** The game writes the flags in request order: lamp, reveal, item, gate. */
    private void live(float x, int gen, int gate) throws Exception {
        AtlasFixture.shm(base, x, 0, gen, (byte) 1, (byte) 0, (byte) 0, (byte) gate);
        // Polling after writing makes the state reflect the new file.
        state.poll();
    }

    @Test
    public void loadsThePack() throws Exception {
        AtlasModel model = load("door");
        assertNull(model.error);
        assertEquals(0, model.areaForBlock(AtlasFixture.BLOCK));
        assertEquals("Test Ward", model.areas.get(0).name);
        assertTrue(model.navAvailable());
        assertEquals(1, model.areas.get(0).gates.length);
        assertEquals(Arrays.asList(AtlasFixture.GATE_FLAG), new ArrayList<>(model.navFlagIds));
        assertEquals(Arrays.asList(AtlasFixture.LAMP_FLAG, AtlasFixture.REVEAL_FLAG,
                AtlasFixture.ITEM_FLAG), new ArrayList<>(model.features.flagIds));
    }

    @Test
    public void geometryLoadUnderWayIsNotStartedAgain() throws Exception {
        AtlasModel model = load("door");
        AtlasModel.Area area = model.areas.get(0);
        area.state = AtlasModel.LOADING; // another map's load of this area is running
        // While the area is LOADING, loadGeometry leaves it untouched; resetting it to UNLOADED
        // lets the load run through to READY.
        model.loadGeometry(area);
        assertEquals(AtlasModel.LOADING, area.state);
        assertTrue(area.mapLamps.isEmpty());
        area.state = AtlasModel.UNLOADED;
        model.loadGeometry(area);
        assertEquals(AtlasModel.READY, area.state);
    }

    @Test
    public void readsTheLiveStateAndRequestsFlags() throws Exception {
        load("door");
        // The request file is a "gen" line followed by one id per line, in request order.
        assertEquals("gen 5\n2001\n3001\n4001\n1001\n",
                new String(Files.readAllBytes(new File(base, "atlas.flags").toPath())));
        // A gate byte of 1 makes the gate flag read 1, and the item byte of 0 reads 0.
        live(2.5f, 5, 1);
        assertTrue(state.mapped && state.valid);
        assertEquals(2.5f, state.x, 0);
        assertEquals(AtlasFixture.BLOCK, state.block);
        assertEquals(1, state.get(AtlasFixture.GATE_FLAG));
        assertEquals(0, state.get(AtlasFixture.ITEM_FLAG));
    }

    @Test
    public void staleGenerationReadsEveryFlagUnknown() throws Exception {
        load("door");
        // The frame is still valid, but generation 4 does not match the expected 5, so every
        // requested flag reads -1.
        live(2.5f, 4, 1);
        assertTrue(state.valid);
        for (int id : ids) assertEquals(-1, state.get(id));
    }

    private AtlasNav nav(AtlasModel model) {
        // Private preferences and a main-looper handler, as the screen would give it.
        AtlasNav nav = new AtlasNav(base, RuntimeEnvironment.getApplication()
                .getSharedPreferences("t", Context.MODE_PRIVATE), new Handler(Looper.getMainLooper()));
        nav.setModel(model);
        return nav;
    }

    /** Routes from x 0.5 to x 7.5 with the gate flag given, as the screen's ticks do. */
    private AtlasNav route(String type, int gate) throws Exception {
        AtlasNav nav = nav(load(type));
        live(0.5f, 5, gate);
        nav.setDest(AtlasFixture.AREA, 7.5f, 0, 0, "End", false);
        // Up to 100 ticks. Each one feeds the state, runs 500 ms of main-looper work and sleeps 10
        // ms so the search can progress.
        for (int i = 0; i < 100 && nav.route() == null && !nav.status().startsWith("No"); i++) {
            nav.onState(state);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
        return nav;
    }

    @Test
    public void routesThroughAnOpenGate() throws Exception {
        AtlasNav nav = route("door", 1);
        // The status is the assertion message, so a failure shows why no route was found.
        assertNotNull(nav.status(), nav.route());
        assertEquals("", nav.needsKey());
        assertEquals("7 m", nav.chipDetail());
    }

    @Test
    public void closedGateBlocksTheRoute() throws Exception {
        // A static gate whose flag reads 0 is blocked, so no route exists.
        AtlasNav nav = route("static", 0);
        assertNull(nav.route());
        assertEquals("No route found", nav.chipDetail());
    }

    @Test
    public void keyDoorIsPassableWithItsKey() throws Exception {
        // The key gate is closed, yet the route passes it and the chip names the key.
        AtlasNav nav = route("key", 0);
        assertNotNull(nav.status(), nav.route());
        assertEquals("7 m · Route needs Iron Key", nav.chipDetail());
    }

    @Test
    public void snapsATappedPointOntoTheFloor() throws Exception {
        AtlasNav nav = nav(load("door"));
        AtlasNav.Snap[] got = new AtlasNav.Snap[1];
        nav.snapPoint(AtlasFixture.AREA, 5.2f, 1.5f, 0.3f, 2f, (snap, error) -> got[0] = snap);
        // Ui.until waits for the snap callback to run; the point is expected to land at (5.5, 0).
        Ui.until(() -> got[0] != null);
        assertEquals(5.5f, got[0].x, 0.001);
        assertEquals(0f, got[0].z, 0.001);
    }

    @Test
    public void gateCardTellsStateAndFlags() throws Exception {
        AtlasModel model = load("key");
        live(0.5f, 5, 0);
        String[] card = AtlasNav.gateCard(model.areas.get(0).gates[0], state, true, 0.5f, 0, 0);
        assertEquals("Key door", card[0]);
        // The card lists the gate's sides, its key and one line per flag giving id, kind,
        // confidence and live value.
        assertEquals("Can open from either side\nNeeds Iron Key (if you have it)\n1001 open (high): 0", card[1]);
        live(0.5f, 5, 1);
        // Once the open flag reads 1, " · open" is appended to the title.
        assertEquals("Key door · open",
                AtlasNav.gateCard(model.areas.get(0).gates[0], state, true, 0.5f, 0, 0)[0]);
    }

    @Test
    public void doorLogWritesAGateFlagChange() throws Exception {
        AtlasModel model = load("door");
        // Runs log work on the calling thread, so the file is written before it is read.
        Executor now = Runnable::run;
        AtlasDoorLog log = new AtlasDoorLog(base, now);
        live(0.5f, 5, 0);
        log.poll(model, state, "Test Ward");
        live(0.5f, 5, 1);
        // The first poll records the flag at 0; this one sees 1 and logs the 0->1 change.
        log.poll(model, state, "Test Ward");
        String text = new String(Files.readAllBytes(AtlasDoorLog.file(base).toPath()));
        assertTrue(text, text.contains("gate=m10_00_00_00:o000100(door o10_0001) open/high flag=1001 0->1"));
    }

    @Test
    public void featureConditionsAndPickupFilter() throws Exception {
        AtlasModel model = load("door");
        live(0.5f, 5, 1);
        AtlasFeatures f = model.features;
        // reveal flag is 0: the second half of the corridor stays hidden
        assertTrue(f.revealed(AtlasFixture.AREA, 1, 0, 0, true, state));
        assertFalse(f.revealed(AtlasFixture.AREA, 6, 0, 0, true, state));
        JSONArray and = new JSONArray("[\"and\",[\"flag\",1001],[\"flag\",9]]");
        // flag 9 was never requested and reads unknown, so "and" with a flag reading 1 gives -1,
        // with a flag reading 0 gives 0, and "or" with 1 gives 1.
        assertEquals(-1, AtlasFeatures.evaluate(and, state, 0));
        assertEquals(0, AtlasFeatures.evaluate(new JSONArray("[\"and\",[\"flag\",3001],[\"flag\",9]]"), state, 0));
        assertEquals(1, AtlasFeatures.evaluate(new JSONArray("[\"or\",[\"flag\",1001],[\"flag\",9]]"), state, 0));
        // "==" against 0 is true for a flag that reads 0.
        assertEquals(1, AtlasFeatures.evaluate(new JSONArray("[\"==\",[\"flag\",4001],0]"), state, 0));
        AtlasFeatures.Area area = f.areas.get(AtlasFixture.AREA);
        List<AtlasFeatures.PickupView> shown = f.pickups(area, true, true, state,
                Collections.singleton("consumable"));
        assertEquals("Blood Vial x3", shown.get(0).label);
        assertTrue(f.pickups(area, true, true, state, Collections.singleton("key")).isEmpty());
        // Setting the item byte to 1 hides the consumable pickup.
        AtlasFixture.shm(base, 0.5f, 0, 5, (byte) 1, (byte) 0, (byte) 1, (byte) 1);
        state.poll();
        assertTrue(f.pickups(area, true, true, state, Collections.singleton("consumable")).isEmpty());
    }

    @Test
    public void gatesFileRules() throws Exception {
        try {
            // A gate without "type" must make the parse throw.
            NavGate.parse("[{\"side\":1}]");
            throw new AssertionError("a gate without a type was read");
        } catch (Exception expected) {
        }
        AtlasModel model = load("door");
        // A broken gates file costs the area its nav data and gates, but the pack still loads.
        AtlasFixture.write(new File(base, "atlas/maps/nav/" + AtlasFixture.AREA + ".gates.json"), "{broken");
        model = AtlasModel.load(AtlasPack.dir(base));
        assertFalse(model.areas.get(0).navData);
        assertNull(model.areas.get(0).gates);
        NavGate[] gates = NavGate.parse("[{\"type\":\"key\",\"side\":1,\"flags\":[{\"id\":1}]},"
                + "{\"type\":\"oneway\"},{\"type\":\"fog\"},{\"type\":\"door\",\"side\":3,\"flags\":[{\"id\":2}]}]");
        NavGate.Flags unknown = id -> -1;
        // Unknown flags give key side 1 → 1, oneway → 2, fog → 3 and door side 3 → 3. With keys
        // the key gate becomes 2. When all flags read 1, the two gates that have open flags become
        // 0.
        assertArrayEquals(new byte[] {1, 2, 3, 3}, NavGate.states(gates, unknown, false));
        assertArrayEquals(new byte[] {2, 2, 3, 3}, NavGate.states(gates, unknown, true));
        assertArrayEquals(new byte[] {0, 2, 3, 0}, NavGate.states(gates, id -> 1, false));
    }
}
