package ro.cymerel.fexdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Online-multiplayer settings and their translation to the game's network
 * environment.
 */
final class OnlineSettings {
    private static final String PREFS = "bloodborne_online";
    private static final String K_ON = "online";
    private static final String K_POOL = "pool";
    private static final String K_NPID = "npid";
    private static final String K_PASSWORD = "password";
    private static final String K_SERVER = "server";
    private static final String K_WEBAPI = "webapi";
    private static final String K_RELAY = "relay";
    private static final String K_COMMUNITY = "community";
    private static final String K_THD_SERVER = "thd_server";
    private static final String K_THD_TOKEN = "thd_token";
    private static final String K_THD_ID = "thd_online_id";
    private static final String K_P2P_PORT = "p2p_port";
    private static final String K_UPNP = "upnp";
    private static final String K_BBSC = "bbsc";
    private static final String K_DEVICE = "device_id";
    private static final String K_LOG = "detailed_log";

    /** Relay modes. Empty = the default relay server; "auto" and "0" are
     *  passed through. Any other stored value reads as the default. */
    static final String RELAY_SERVER = "";
    static final String RELAY_AUTO = "auto";
    static final String RELAY_OFF = "0";

    static final String POOL_SEAMLESS = "seamless";
    static final String POOL_THD = "thd";

    private final SharedPreferences prefs;
    private volatile Map<String, String> launched;

    OnlineSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The secret list is static, so this constructor makes scrub mask the password and token
        // already stored, before anything is saved in this session.
        refreshSecrets();
    }

    // --- typed accessors --------------------------------------------------

    boolean enabled() { return prefs.getBoolean(K_ON, false); }
    void setEnabled(boolean on) { prefs.edit().putBoolean(K_ON, on).apply(); }

    String pool() {
        String pool = prefs.getString(K_POOL, POOL_SEAMLESS);
        // Any stored value other than "thd" reads as the seamless pool.
        return POOL_THD.equals(pool) ? POOL_THD : POOL_SEAMLESS;
    }
    void setPool(String pool) {
        // Only the two pool constants are ever stored.
        prefs.edit().putString(K_POOL, POOL_THD.equals(pool) ? POOL_THD : POOL_SEAMLESS)
            .apply();
    }

    String npid() { return prefs.getString(K_NPID, ""); }
    String password() { return prefs.getString(K_PASSWORD, ""); }
    String server() { return prefs.getString(K_SERVER, ""); }
    String webapi() { return prefs.getString(K_WEBAPI, ""); }
    String community() { return prefs.getString(K_COMMUNITY, ""); }
    String thdServer() { return prefs.getString(K_THD_SERVER, ""); }
    String p2pPort() { return prefs.getString(K_P2P_PORT, ""); }
    boolean upnp() { return prefs.getBoolean(K_UPNP, false); }
    boolean detailedLog() { return prefs.getBoolean(K_LOG, false); }
    void setDetailedLog(boolean on) { prefs.edit().putBoolean(K_LOG, on).apply(); }

    /** Generated once and then kept. */
    String deviceId() {
        String id = prefs.getString(K_DEVICE, "");
        // The id is created on first use and saved, so later calls return the same value.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(K_DEVICE, id).apply();
        }
        return id;
    }

    /** Seamless co-op (BBSC); only used with the Seamless Hunt pool. Off by
     *  default. */
    boolean bbsc() { return prefs.getBoolean(K_BBSC, false); }

    String relay() {
        String stored = prefs.getString(K_RELAY, RELAY_SERVER);
        // Values other than "auto" and "0" read as the default, which env() passes on by leaving
        // SHADPS4_P2P_RELAY unset.
        if (stored.equals(RELAY_AUTO) || stored.equals(RELAY_OFF)) return stored;
        return RELAY_SERVER;
    }

    /** The account the user signed in with at The Hunter's Dream. */
    String thdOnlineId() { return prefs.getString(K_THD_ID, ""); }
    boolean thdSignedIn() {
        // Both the id and the token must be non-empty; signOutThd clears both.
        return !thdOnlineId().isEmpty() && !prefs.getString(K_THD_TOKEN, "").isEmpty();
    }

    // --- saving -----------------------------------------------------------

    void saveSeamless(String npid, String password, String server,
                      String webapi, String community) {
        // The password is stored untrimmed, so surrounding spaces stay part of it; the other
        // fields are trimmed.
        prefs.edit()
            .putString(K_NPID, npid.trim())
            .putString(K_PASSWORD, password)
            .putString(K_SERVER, server.trim())
            .putString(K_WEBAPI, webapi.trim())
            .putString(K_COMMUNITY, community.trim())
            .apply();
        // The new password must be masked in log lines from now on.
        refreshSecrets();
    }

    void saveCommon(String thdServer, String p2pPort, boolean upnp,
                    boolean bbsc, String relay) {
        // An invalid port is stored as empty, and env() then omits BB_P2P_PORT. The relay is
        // stored as given; relay() normalizes it on read.
        prefs.edit()
            .putString(K_THD_SERVER, thdServer.trim())
            .putString(K_P2P_PORT, validPort(p2pPort) ? p2pPort.trim() : "")
            .putBoolean(K_UPNP, upnp)
            .putBoolean(K_BBSC, bbsc)
            .putString(K_RELAY, relay)
            .apply();
    }

    void saveThdAccount(String onlineId, String token) {
        prefs.edit().putString(K_THD_ID, onlineId).putString(K_THD_TOKEN, token).apply();
        // After sign-out both values are empty, so the token drops out of the masked set.
        refreshSecrets();
    }

    void signOutThd() { saveThdAccount("", ""); }

    static boolean validPort(String value) {
        if (value == null) value = "";
        value = value.trim();
        // At most five digits, so parseInt cannot overflow. For example, "00080" passes as 80 and
        // "65536" fails; the accepted range is 0 to 65535.
        if (value.isEmpty() || value.length() > 5) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return Integer.parseInt(value) <= 65535;
    }

    // --- derived state ----------------------------------------------------

    boolean hasCredentials() {
        // The THD pool needs only the sign-in; the Online ID and password are not checked.
        if (pool().equals(POOL_THD)) return thdSignedIn();
        String id = npid().trim();
        // The Online ID is an account name; an email address is not accepted.
        return !id.isEmpty() && id.indexOf('@') < 0 && !password().isEmpty();
    }

    /** True only when the session should actually carry network envs. */
    boolean playingOnline() { return enabled() && hasCredentials(); }

    String summary() {
        String pool = pool().equals(POOL_THD) ? "The Hunter's Dream" : "Seamless Hunt";
        if (!enabled()) return "Off";
        if (hasCredentials()) return "On · " + pool;
        // The email hint applies only to the seamless pool.
        if (pool().equals(POOL_SEAMLESS) && npid().indexOf('@') >= 0) {
            return "On · Online ID is not an email";
        }
        return "On · " + pool + " · " + (pool().equals(POOL_THD)
            ? "sign in needed" : "account needed");
    }

    /**
     * The full set of launch environments, or empty when online play cannot
     * actually start (toggle off or incomplete settings).
     */
    Map<String, String> env(File bhb) {
        // Insertion order gives a stable order for the launch variables; Map.equals does not
        // depend on it.
        Map<String, String> out = new LinkedHashMap<>();
        // An empty map compares equal to the empty map that differsFromLaunch uses when nothing
        // was launched online.
        if (!playingOnline()) return out;
        boolean thd = pool().equals(POOL_THD);
        out.put("BB_ONLINE", "1");
        out.put("BB_NET_GEN", "20");
        out.put("BB_NET_BANNER_FILE", new File(bhb, "net-banner.txt").getPath());
        out.put("BB_NET_STATUS_FILE", OnlineStatus.file(bhb).getPath());
        out.put("BB_UPNP", upnp() ? "1" : "0");
        out.put("BB_NET_DEVICE_ID", deviceId());
        if (detailedLog()) {
            out.put("BB_ONLINE_LOG", "1");
        }
        if (validPort(p2pPort())) out.put("BB_P2P_PORT", p2pPort().trim());
        if (!relay().isEmpty()) out.put("SHADPS4_P2P_RELAY", relay());

        if (thd) {
            String host = OnlineAddr.thdBase(thdServer());
            out.put("BB_NET_BACKEND", "thd");
            out.put("BB_COMMUNITY_SERVER", host);
            out.put("BB_THD_SERVER", host + ":18671");
            out.put("BB_THD_AUTH", host);
            out.put("BB_THD_RULESET", "vanilla");
            out.put("BB_THD_VERIFY_TLS", "1");
            out.put("BB_THD_ONLINE_ID", thdOnlineId());
            // The player name follows the signed-in account.
            out.put("BB_USER_NAME", thdOnlineId());
            out.put("BB_THD_TOKEN", prefs.getString(K_THD_TOKEN, ""));
        } else {
            String server = server().trim();
            // An empty server setting falls back to a fixed default address.
            if (server.isEmpty()) server = "play.seamlesshunt.com:31313";
            String community = OnlineAddr.communityAddress(community());
            out.put("BB_COMMUNITY_SERVER", community);
            out.put("BB_SHADNET_SERVER", server);
            out.put("BB_SHADNET_WEBAPI", OnlineAddr.webapiSetting(webapi(),
                server, community));
            out.put("BB_SHADNET_NPID", npid().trim());
            out.put("BB_USER_NAME", npid().trim());
            out.put("BB_SHADNET_PASSWORD", password());
            // BBSC is only passed with the seamless pool.
            if (bbsc()) out.put("BB_BBSC", "1");
        }
        return out;
    }

    /**
     * Writes the host overrides and adds the environments to inject. Returns
     * null when nothing needs to be reported, otherwise a message explaining
     * why the session starts offline. Errors never become exceptions.
     */
    String prepareLaunch(List<String> extraEnv, File bhb, List<String> log) {
        // Every early return below leaves launched null, so launchedOnline() stays false.
        launched = null;
        // Remove status files from a previous launch.
        new File(bhb, "net-banner.txt").delete();
        OnlineStatus.file(bhb).delete();
        if (!enabled()) return null;
        if (!hasCredentials()) {
            String reason;
            if (!pool().equals(POOL_THD)) {
                reason = npid().indexOf('@') >= 0
                    ? "the Online ID is the account name, not an email address"
                    : "enter the Seamless Hunt Online ID and password first";
            } else {
                reason = "sign in to The Hunter's Dream first";
            }
            log.add("Online: starting offline (" + reason + ")");
            return "Online play is on, but " + reason + ". Starting offline.";
        }
        Map<String, String> env = env(bhb);
        boolean thd = pool().equals(POOL_THD);
        File userDir = new File(bhb, "user");
        File overrides = new File(userDir, "host_overrides.json");
        // A hand-written override file is used as it is, instead of the
        // generated one, and is named in the session log.
        File custom = new File(userDir, "host_overrides.custom.json");
        try {
            userDir.mkdirs();
            // The custom file takes priority over the generated one in both pools.
            if (custom.isFile()) {
                log.add("Online: addresses from " + custom.getName());
                overrides = custom;
            } else if (thd) {
                SafeWrite.write(overrides, OnlineAddr.thdOverrides(
                    OnlineAddr.thdBase(thdServer())));
            } else {
                // Summon signs go through the web API only when it answers the
                // summon probe; otherwise through the community server.
                String webapi = env.get("BB_SHADNET_WEBAPI");
                // Any value but SUMMON_YES and SUMMON_NO means the probe got no answer.
                int summon = OnlineNet.summonStatus(webapi);
                boolean withSummons = summon == OnlineNet.SUMMON_YES;
                log.add("Online: " + (withSummons
                    ? "summon signs through " + webapi
                    : webapi + (summon == OnlineNet.SUMMON_NO ? " has no summon service"
                        : " did not answer the summon probe")
                        + "; summon signs through " + env.get("BB_COMMUNITY_SERVER")));
                SafeWrite.write(overrides, OnlineAddr.seamlessOverrides(
                    env.get("BB_COMMUNITY_SERVER"), webapi, withSummons));
            }
            // The override path is only set once the file exists or the custom file was chosen.
            env.put("SHADPS4_HTTP_HOST_OVERRIDES_JSON", overrides.getPath());
        } catch (IOException error) {
            log.add("Online: starting offline (the host overrides could not be written: "
                + error.getMessage() + ")");
            // On failure extraEnv is left untouched and launched stays null, so the session starts
            // offline.
            return "Online play could not start: " + error.getMessage();
        }
        log.add("Online: " + (thd
            ? "The Hunter's Dream " + env.get("BB_COMMUNITY_SERVER")
            : "Seamless Hunt, shadNet " + env.get("BB_SHADNET_SERVER")
                + ", game server " + env.get("BB_COMMUNITY_SERVER")
                + (bbsc() ? ", seamless co-op (BBSC)" : ""))
            + ", cheats off");
        // Each variable is passed as KEY=VALUE, in the order env() built them.
        for (Map.Entry<String, String> entry : env.entrySet()) {
            extraEnv.add(entry.getKey() + "=" + entry.getValue());
        }
        // The record of what was launched is kept without the override-path
        // entry, so differsFromLaunch compares it with env() directly.
        env.remove("SHADPS4_HTTP_HOST_OVERRIDES_JSON");
        // launched is only set after a successful launch setup.
        launched = env;
        return null;
    }

    boolean launchedOnline() { return launched != null; }

    /** True when the current settings no longer produce the environment the
     *  running session was started with. */
    boolean differsFromLaunch(File bhb) {
        Map<String, String> live = env(bhb);
        Map<String, String> was = launched;
        // A null record counts as empty. If online play is now off, the session reads as
        // unchanged; turning it on reads as different.
        return !live.equals(was == null ? new LinkedHashMap<String, String>() : was);
    }

    /**
     * Writes cheats.state: both flags off while online, otherwise the cheat
     * settings from bbport.ini.
     */
    void syncCheatState(File bhb) {
        try {
            File f = new File(bhb, "cheats.state");
            // Cheats stay off while the session that was launched online is still running, even if
            // online play has been switched off since.
            if (playingOnline() || launchedOnline()) {
                SafeWrite.write(f, "00\n");
                return;
            }
            boolean health = false, items = false;
            for (String line : SafeWrite.readLines(new File(bhb, "bbport.ini"))) {
                // 13 and 12 are the lengths of "cheat_health=" and "cheat_items=". Only an exact
                // "1" turns a cheat on, and a later line overrides an earlier one.
                if (line.startsWith("cheat_health=")) health = line.substring(13).trim().equals("1");
                else if (line.startsWith("cheat_items=")) items = line.substring(12).trim().equals("1");
            }
            // The format is two flags, health first and then items: health on and items off gives
            // "10\n".
            SafeWrite.write(f, (health ? "1" : "0") + (items ? "1" : "0") + "\n");
        } catch (IOException error) {
            // Failures are only logged, so an earlier cheats.state may remain.
            Log.w("Bloodborne", "cheats.state: " + error);
        }
    }

    // --- log hygiene ------------------------------------------------------
    //
    // The shadNet password and the THD token are masked in log lines.

    private static volatile String[] secrets = new String[0];

    private void refreshSecrets() {
        List<String> found = new ArrayList<>();
        String[] values = {password(), prefs.getString(K_THD_TOKEN, "")};
        // Values shorter than 4 characters are not masked.
        for (String value : values) if (value.length() >= 4) found.add(value);
        // The whole array is replaced in one assignment, so a scrub call in progress keeps using
        // one consistent set.
        secrets = found.toArray(new String[0]);
    }

    static String scrub(String line) {
        for (String secret : secrets) {
            if (line.contains(secret)) line = line.replace(secret, MASK);
        }
        return line;
    }

    private static final String MASK = "***";
}
