package ro.cymerel.fexdroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Live connection state, read from the status file the game writes. Its
 * first line has the form
 *
 *   {@code connecting} | {@code online} | {@code offline} | {@code rejected} | {@code error}|&lt;detail&gt;
 */
final class OnlineStatus {
    /**
     * These values index the state words in forReport, so their order must match.
     */
    static final int CONNECTING = 0;
    static final int ONLINE = 1;
    static final int OFFLINE = 2;
    static final int REJECTED = 3;
    static final int ERROR = 4;

    /** Status colors: green when online, amber while connecting, red
     *  otherwise. */
    static final int GREEN = 0xFF5FCF6F;
    static final int AMBER = 0xFFE8B04A;
    static final int RED = 0xFFE0584A;

    final int state;
    final String detail;

    OnlineStatus(int state, String detail) {
        this.state = state;
        this.detail = detail == null ? "" : detail;
    }

    static File file(File bhb) {
        return new File(bhb, "net-status.txt");
    }

    /** Null when the file cannot be read or holds no valid status line. */
    static OnlineStatus read(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            // At most 4096 bytes are read, up to the length measured when the file was opened.
            int cap = (int) Math.min(Math.max(file.length(), 0), 4096);
            byte[] buffer = new byte[cap];
            int read = 0;
            while (read < cap) {
                int n = in.read(buffer, read, cap - read);
                // If the file ends early, whatever has been read is parsed.
                if (n <= 0) break;
                read += n;
            }
            return parse(new String(buffer, 0, read, StandardCharsets.UTF_8));
        } catch (IOException error) {
            return null;
        }
    }

    static OnlineStatus parse(String content) {
        if (content == null) return null;
        int newline = content.indexOf('\n');
        // Only the first line counts. Control characters, including a trailing '\r', become spaces
        // and are trimmed.
        String line = (newline >= 0 ? content.substring(0, newline) : content)
            .replaceAll("[\\p{Cntrl}]", " ").trim();
        int separator = line.indexOf('|');
        // A line with no '|' or an empty state word gives null; a bare "online" is rejected.
        if (separator <= 0) return null;
        int state;
        switch (line.substring(0, separator)) {
            case "connecting": state = CONNECTING; break;
            case "online": state = ONLINE; break;
            case "offline": state = OFFLINE; break;
            case "rejected": state = REJECTED; break;
            case "error": state = ERROR; break;
            // Unknown states are ignored.
            default: return null;
        }
        // The detail is everything after the first '|' and may itself contain '|'.
        return new OnlineStatus(state, line.substring(separator + 1).trim());
    }

    String shortText() {
        switch (state) {
            case ONLINE: return "Online";
            case CONNECTING: return "Connecting…";
            case REJECTED: return "Rejected";
            case ERROR: return "Error";
            default: return "Offline";
        }
    }

    int color() {
        // OFFLINE, REJECTED and ERROR all show red.
        return state == ONLINE ? GREEN : state == CONNECTING ? AMBER : RED;
    }

    /** Session-menu row, using the reported detail where there is one. */
    String menuLine() {
        switch (state) {
            case CONNECTING: return "Connecting…";
            case ONLINE: return detail.isEmpty() ? "Online" : detail;
            case OFFLINE: return "Offline: " + (detail.isEmpty() ? "no connection" : detail);
            // REJECTED and ERROR show the detail, or the short word when there is none.
            default: return detail.isEmpty() ? shortText() : detail;
        }
    }

    boolean same(OnlineStatus other) {
        return other != null && other.state == state && other.detail.equals(detail);
    }

    /**
     * The lazy match keeps the prefix and the separator. For example, "Signed in to host as name ·
     * 3 players" becomes "Signed in to host as <account> · 3 players".
     */
    private static final Pattern ACCOUNT =
        Pattern.compile("(Signed in to .+? as ).+?( · |$)");

    /**
     * One line for the session log: the last reported state, with the
     * account names masked and known secrets scrubbed.
     */
    static String forReport(OnlineStatus status, String firstAccount, String secondAccount) {
        if (status == null) {
            return "none (the game ran offline, or has not reported)";
        }
        // state is always 0 to 4, set only by parse or the constructor callers, and it picks the
        // matching word.
        String word = new String[]{"connecting", "online", "offline", "rejected", "error"}[status.state];
        String detail = ACCOUNT.matcher(status.detail)
            .replaceFirst("$1<account>$2");
        for (String account : new String[]{firstAccount, secondAccount}) {
            // Names shorter than 3 characters after trimming are not replaced; longer ones are
            // replaced at every occurrence.
            if (account != null && account.trim().length() >= 3) {
                detail = detail.replace(account.trim(), "<account>");
            }
        }
        // Secrets are scrubbed last, after account masking.
        return word + " | " + OnlineSettings.scrub(detail);
    }
}
