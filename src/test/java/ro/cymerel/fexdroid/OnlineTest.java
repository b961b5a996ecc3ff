/*
 * Exercises the online settings against StandInServer and a local HttpServer. The saved dialog
 * addresses must turn into launch environment variables and a host_overrides.json. Device-code
 * sign-in and sign-out, the connection test and the live status line read from the status file are
 * covered too, along with the helpers in OnlineAddr, OnlineStatus, OnlineSettings and OnlineNet.
 * setUp gives every test a new activity with game_dir under its files folder, so tests that press
 * Play can start the game. openSeamless and close go in that order: the first fills the Online
 * dialog, the second saves it.
 */
package ro.cymerel.fexdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private StandInServer server;
    private MainActivity activity;
    private File base;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.get();
        StandInServer.routeHttps();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        base = activity.getFilesDir();
        activity.set("game_dir", new File(base, "game").getPath());
    }

    /**
     * Reads a file under the activity's files folder as UTF-8; Files.readAllBytes throws if the
     * app never wrote the file, which fails the test at once.
     */
    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(base, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Opens Online and fills in a Seamless Hunt account on the stand-in's servers. */
    private View openSeamless(String shadNet) {
        Ui.tap(activity, "Online");
        View d = Ui.dialog();
        Ui.tap(d, "Play online");
        Ui.type(d, "Online ID (the account name, not an email)", "hunter");
        Ui.type(d, "Password", "secret-pass");
        Ui.type(d, "shadNet server, play.seamlesshunt.com:31313", shadNet);
        // The WebAPI address typed here is server.base(), which later shows up as summon_messenger
        // in host_overrides.json.
        Ui.type(d, "WebAPI, http://play.seamlesshunt.com:31315", server.base());
        // This game server address becomes BB_COMMUNITY_SERVER and, with port 20443 added, the
        // bb-eu override.
        Ui.type(d, "Game server, http://play.seamlesshunt.com", "https://game.test");
        return d;
    }

    /**
     * Presses the positive button of the most recent dialog; after it the main screen shows "On ·
     * Seamless Hunt". The cast throws ClassCastException if the latest dialog is not an
     * AlertDialog.
     */
    private void close() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    @Test
    public void savedSettingsGiveTheLaunchEnvironment() throws Exception {
        openSeamless(server.shadNet());
        close();
        assertTrue(Ui.texts(activity).contains("On · Seamless Hunt"));
        Ui.tap(activity, "Play");
        Ui.until(() -> activity.gameRunning());
        String log = read("game.log");
        // Each variable appears in game.log as an "Env: NAME=value" line, so the trailing newline
        // checks that the value ends exactly there.
        assertTrue(log, log.contains("Env: BB_ONLINE=1\n"));
        assertTrue(log, log.contains("Env: BB_SHADNET_SERVER=" + server.shadNet() + "\n"));
        assertTrue(log, log.contains("Env: BB_COMMUNITY_SERVER=https://game.test\n"));
        assertTrue(log, log.contains("Env: SHADPS4_HTTP_HOST_OVERRIDES_JSON="));
        // bb-eu takes the game server with port 20443 appended, while summon_messenger keeps the
        // WebAPI address as typed; the file ends with a newline.
        assertEquals("{\"bb-eu\":\"https://game.test:20443\",\"summon_messenger\":\"" + server.base() + "\"}\n",
                read("user/host_overrides.json"));
        // cheats.state holds one character per cheat flag; with online on both are 0, and the
        // scrub test shows the first one follows cheat_health when online is off.
        assertEquals("00\n", read("cheats.state"));
    }

    @Test
    public void signsInWithADeviceCodeAndOut() throws Exception {
        Ui.tap(activity, "Online");
        View d = Ui.dialog();
        Ui.tap(d, "The Hunter's Dream (thehuntersdream.com)");
        Ui.tap(d, "Sign in with Discord");
        // The device code is only known once it appears in the dialog, so the test waits for any
        // text starting with CODE- and reads that text back.
        Ui.until(() -> Ui.texts(d).stream().anyMatch(t -> t.startsWith("CODE-")));
        String code = Ui.texts(d).stream().filter(t -> t.startsWith("CODE-")).findFirst().get();
        // Approving the code on the server side is what lets the dialog reach the signed-in state;
        // the wait after it covers the time the app takes to notice.
        server.approve(code, "hunter");
        Ui.until(() -> Ui.texts(d).contains("Signed in as hunter"));
        Ui.tap(d, "Sign out");
        // Signing out returns the dialog to the not-signed-in text with no wait.
        assertTrue(Ui.texts(d).contains("Not signed in. A Discord account linked to The Hunter's Dream is needed."));
    }

    @Test
    public void connectionTestFailsOnAClosedPort() throws Exception {
        View d = openSeamless(server.shadNet());
        // The first test must pass with the working addresses, so the later failure can come only
        // from the changed shadNet port.
        Ui.tap(d, "Test connection");
        Ui.until(() -> Ui.texts(d).stream().anyMatch(t -> t.endsWith("The servers answer.")));
        // Port 1 on the loopback address is expected to refuse connections; only this one field
        // changes.
        Ui.type(d, "shadNet server, play.seamlesshunt.com:31313", "127.0.0.1:1");
        Ui.tap(d, "Test connection");
        // The failure text names the unreachable server with its address and ends with the general
        // hint.
        Ui.until(() -> Ui.texts(d).stream().anyMatch(t -> t.contains("Not reachable  shadNet server: 127.0.0.1:1")
                && t.endsWith("Some servers did not answer: check the network and the addresses.")));
    }

    @Test
    public void menuShowsTheLiveStatus() throws Exception {
        openSeamless(server.shadNet());
        close();
        Ui.tap(activity, "Play");
        Ui.until(() -> activity.gameRunning());
        // The status file uses the state|text form that OnlineStatus.parse reads; it is written
        // while the game runs, and refresh makes the menu read it again.
        Files.write(OnlineStatus.file(base).toPath(), "online|Signed in to game.test as hunter · 3 players\n".getBytes());
        activity.refresh();
        TextView line = (TextView) Ui.find(activity.getWindow().getDecorView(),
                "Signed in to game.test as hunter · 3 players");
        // An online state colours the menu line OnlineStatus.GREEN.
        assertEquals(OnlineStatus.GREEN, line.getCurrentTextColor());
        Ui.tap(activity, "Online");
        // The Online dialog shows the same text after an "Online: " prefix.
        Ui.until(() -> Ui.texts(Ui.dialog()).stream().anyMatch(t -> t.contains("Online: Signed in to game.test")));
    }

    @Test
    public void addressForms() {
        // thdBase: empty gives the default https host and a bare host gets https. An explicit
        // scheme is kept while the port, path and trailing slash are dropped.
        assertEquals("https://thehuntersdream.com", OnlineAddr.thdBase(""));
        assertEquals("https://thd.test", OnlineAddr.thdBase("thd.test"));
        assertEquals("http://thd.test", OnlineAddr.thdBase("http://thd.test:8080/path/"));
        assertEquals("https://thd.test", OnlineAddr.thdBase("https://thd.test/"));
        // communityAddress treats a blank string like an empty one and gives the default, and a
        // bare host gets http rather than https.
        assertEquals("http://play.seamlesshunt.com", OnlineAddr.communityAddress(" "));
        assertEquals("http://game.test", OnlineAddr.communityAddress("game.test"));
        assertEquals("https://game.test", OnlineAddr.communityAddress("https://game.test/"));
        // webapiSetting with an empty first value takes the host of the shadNet address with port
        // 31315; a given value only gets the http scheme.
        assertEquals("http://shad.test:31315", OnlineAddr.webapiSetting("", "shad.test:31313", ""));
        assertEquals("http://web.test:9", OnlineAddr.webapiSetting("web.test:9", "shad.test:31313", ""));
        // With false as the third argument both entries point at the game server with port 20443,
        // and the WebAPI address is not used.
        assertEquals("{\"bb-eu\":\"http://g.test:20443\",\"summon_messenger\":\"http://g.test:20443\"}\n",
                OnlineAddr.seamlessOverrides("http://g.test", "http://w.test:31315", false));
    }

    @Test
    public void statusLinesAndMasking() {
        // Only the first line counts: the text after \r\n is ignored, and the part after the bar
        // becomes the menu line, coloured red for a rejected state.
        OnlineStatus s = OnlineStatus.parse("rejected|bad password\r\nmore");
        assertEquals("bad password", s.menuLine());
        assertEquals(OnlineStatus.RED, s.color());
        // A line without a bar, or with an unknown state, parses to null.
        assertNull(OnlineStatus.parse("online"));
        assertNull(OnlineStatus.parse("sleeping|x"));
        // forReport joins state and text with " | " and replaces both the signed-in name and the
        // name passed in with <account>.
        assertEquals("online | Signed in to host as <account> · with <account>",
                OnlineStatus.forReport(OnlineStatus.parse("online|Signed in to host as hunter · with friend"),
                        "friend", "x"));
    }

    @Test
    public void scrubMasksTheSavedPasswordAndCheatsStayOffOnline() throws Exception {
        // With cheat_health=1 and online off, syncCheatState writes 10: the first flag on, the
        // second off.
        activity.set("cheat_health", "1");
        OnlineSettings settings = new OnlineSettings(activity);
        settings.syncCheatState(base);
        assertEquals("10\n", read("cheats.state"));
        openSeamless(server.shadNet());
        close();
        // Built again after the Online dialog saved; now both flags are written as 0 although
        // cheat_health is still 1.
        settings = new OnlineSettings(activity);
        // scrub replaces the saved password typed by openSeamless with ***.
        assertEquals("login *** ok", OnlineSettings.scrub("login secret-pass ok"));
        settings.syncCheatState(base);
        assertEquals("00\n", read("cheats.state"));
    }

    @Test
    public void rawClientReadsChunkedAndSizedReplies() throws Exception {
        // Port 0 takes a free loopback port, read back through getAddress; 4 is the backlog.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
        http.createContext("/chunked", x -> StandInServer.reply(x, 200, "a chunked body".getBytes(), true));
        http.createContext("/sized", x -> StandInServer.reply(x, 201, "sized body".getBytes(), false));
        http.start();
        try {
            String at = "http://127.0.0.1:" + http.getAddress().getPort();
            OnlineNet.Reply r = OnlineNet.request(at + "/chunked", "GET", null, null, 3000, 1024);
            assertEquals(200, r.code);
            assertEquals("a chunked body", r.text());
            // The last argument, 5, caps the body kept: the sized reply "sized body" comes back as
            // its first five bytes.
            r = OnlineNet.request(at + "/sized", "POST", "text/plain", "x".getBytes(), 3000, 5);
            assertEquals(201, r.code);
            assertEquals("sized", r.text());
        } finally {
            // stop(0) in finally frees the port at once, even when an assertion fails.
            http.stop(0);
        }
    }
}
