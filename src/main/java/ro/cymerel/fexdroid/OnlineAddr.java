/*
 * Turns free-text address settings into scheme-plus-host origins, falling back to the defaults,
 * derives the WebAPI address, and builds the small JSON objects that map the game's host names to
 * the chosen server. thdBase and communityAddress both go through origin, which keeps only the
 * scheme and host. webapiSetting falls back to the shadNet server's host and then to the community
 * host. The override builders append port 20443 to such an origin and serialise through json.
 * Every method is static and keeps no state.
 */
package ro.cymerel.fexdroid;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The online servers' addresses as the settings give them, with the defaults filled in, and the
 * host overrides the game reads (SHADPS4_HTTP_HOST_OVERRIDES_JSON). Nothing here throws.
 */
final class OnlineAddr {
    private OnlineAddr() {}

    static final String THD_DEFAULT = "https://thehuntersdream.com";
    static final String COMMUNITY_DEFAULT = "http://play.seamlesshunt.com";
    static final int WEBAPI_PORT = 31315;
    /** The game's own hosts: its game server (the bb-eu service on port 20443) and the summon
     *  messenger. The overrides send them to the chosen server. */
    static final String GAME_HOST = "bb-eu";
    static final String SUMMON_HOST = "summon_messenger";

    /** The sign-in server as "scheme://host": no port, path or trailing slash. */
    static String thdBase(String setting) {
        return origin(setting, THD_DEFAULT, "https://");
    }

    /** The game server as "scheme://host". */
    static String communityAddress(String setting) {
        return origin(setting, COMMUNITY_DEFAULT, "http://");
    }

    /** The WebAPI: the setting (with a scheme added when it has none), or the shadNet server's
     *  host on port 31315. */
    static String webapiSetting(String setting, String server, String community) {
        String s = setting == null ? "" : setting.trim();
        // Unlike origin, a non-empty setting keeps its port and path; only a missing scheme is
        // added.
        if (!s.isEmpty()) return hasScheme(s) ? s : "http://" + s;
        String host = server == null ? "" : server.trim();
        int colon = host.lastIndexOf(':');
        // Strips a trailing ":port" from the server. The bracket test leaves "[::1]" whole,
        // because its last colon has a ']' after it, while "[::1]:5000" becomes "[::1]". colon > 0
        // leaves a leading colon alone.
        if (colon > 0 && host.indexOf(']', colon) < 0) host = host.substring(0, colon);
        // An empty server uses the community origin's host, which is the default community host
        // when that setting is empty too.
        if (host.isEmpty()) host = hostOf(communityAddress(community));
        return "http://" + host + ":" + WEBAPI_PORT;
    }

    static String thdOverrides(String thdBase) {
        Map<String, String> map = new LinkedHashMap<>();
        // thdBase carries no port, so appending ":20443" yields exactly one port.
        map.put(GAME_HOST, thdBase + ":20443");
        return json(map);
    }

    /** The summon messenger goes to the WebAPI only when it has the summon service; otherwise
     *  it stays with the game server. */
    static String seamlessOverrides(String community, String webapi, boolean withSummons) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put(GAME_HOST, community + ":20443");
        // Without summons, both hosts map to the same target.
        map.put(SUMMON_HOST, withSummons ? webapi : community + ":20443");
        return json(map);
    }

    private static String origin(String setting, String fallback, String scheme) {
        String s = setting == null ? "" : setting.trim();
        if (s.isEmpty()) return fallback;
        if (hasScheme(s)) {
            // Index just past "://".
            int at = s.indexOf("://") + 3;
            scheme = s.substring(0, at).toLowerCase(Locale.ROOT);
            s = s.substring(at);
        }
        String host = hostOf(s);
        return host.isEmpty() ? fallback : scheme + host;
    }

    /**
     * Only http and https count; any other prefix is left for hostOf to strip, and the default
     * scheme is used instead.
     */
    private static boolean hasScheme(String s) {
        String l = s.toLowerCase(Locale.ROOT);
        return l.startsWith("http://") || l.startsWith("https://");
    }

    /** The host of "[scheme://]host[:port][/path]", brackets of an IPv6 literal kept. */
    private static String hostOf(String s) {
        int at = s.indexOf("://");
        if (at >= 0) s = s.substring(at + 3);
        int end = s.length();
        // Cuts at the earliest of '/', '?' and '#', whichever comes first.
        for (char c : new char[] {'/', '?', '#'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < end) end = i;
        }
        s = s.substring(0, end);
        if (s.startsWith("[")) {
            int close = s.indexOf(']');
            // A bracket with no closing ']' gives "", which makes origin use the fallback.
            return close > 0 ? s.substring(0, close + 1) : "";
        }
        // Outside brackets, the first colon ends the host.
        int colon = s.indexOf(':');
        return colon >= 0 ? s.substring(0, colon) : s;
    }

    private static String json(Map<String, String> map) {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            // A comma goes before every entry but the first; the first is detected by the builder
            // still holding only "{".
            if (b.length() > 1) b.append(',');
            // Keys go in as they are; values have backslashes escaped before quotes, so a quote's
            // new backslash is not doubled.
            b.append('"').append(e.getKey()).append("\":\"")
                    .append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return b.append("}\n").toString();
    }
}
