/*
 * Turns a JSON text into nested Java maps, lists, strings, numbers, booleans and nulls with a
 * recursive-descent parser whose only mutable state is the cursor pos over the fixed text. parse
 * is the entry point: it builds a fresh instance per call, skips whitespace, calls value, and then
 * requires that only whitespace remains. value dispatches on the first character to object, array,
 * string or number, and object and array call back into value for each member. Each step leaves
 * pos just past what it consumed, and every failure is reported through error as a line, column
 * and character offset.
 */
package ro.cymerel.fexdroid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON parser.
 *
 * Produces plain Java values: LinkedHashMap, List, String, Double/Long,
 * Boolean, null. Duplicate object keys are handled with plain last-write-wins
 * (standard LinkedHashMap.put semantics).
 */
final class MiniJson {

    /**
     * Checked, so every caller of parse must handle it; the message already contains the position
     * text built by error.
     */
    static final class ParseException extends Exception {
        ParseException(String message) { super(message); }
    }

    private final String text;
    /**
     * Index of the next unread character, shared by all parsing methods; only number ever moves it
     * backwards.
     */
    private int pos;

    private MiniJson(String text) { this.text = text; }

    /** Parses one complete JSON document; anything but whitespace after the value throws. */
    static Object parse(String text) throws ParseException {
        MiniJson parser = new MiniJson(text);
        parser.space();
        Object value = parser.value();
        parser.space();
        // Catches trailing content after a complete value, e.g. "1 2" stops at offset 2 and fails
        // with Extra data.
        if (parser.pos != text.length()) {
            throw parser.error("Extra data", parser.pos);
        }
        return value;
    }

    private ParseException error(String message, int at) {
        int line = 1;
        int lineStart = -1;
        for (int i = 0; i < at && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
                lineStart = i;
            }
        }
        return new ParseException(
                message + ": line " + line + " column " + (at - lineStart) + " (char " + at + ")");
    }

    private void space() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // Only the four JSON whitespace characters are skipped; any other space character is
            // left for the caller to reject.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') break;
            pos++;
        }
    }

    private Object value() throws ParseException {
        // Reached on empty input or when input ends where a value is required, e.g. after a comma.
        if (pos >= text.length()) throw error("Expecting value", pos);
        char c = text.charAt(pos);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        // Keywords are matched by prefix alone, so "truex" consumes "true" and the leftover "x"
        // fails at the caller's delimiter or Extra data check.
        if (text.startsWith("true", pos)) {
            pos += 4;
            return Boolean.TRUE;
        }
        if (text.startsWith("false", pos)) {
            pos += 5;
            return Boolean.FALSE;
        }
        if (text.startsWith("null", pos)) {
            pos += 4;
            return null;
        }
        // Only '-' or a digit starts a number; "+1" and ".5" fall through to the error.
        if (c == '-' || (c >= '0' && c <= '9')) return number();
        throw error("Expecting value", pos);
    }

    /** JSON number: optional '-', int part, optional fraction, optional exponent - fraction or exponent makes it Double, otherwise Long, with a Double fallback if a long-shaped literal overflows. */
    private Object number() throws ParseException {
        int start = pos;
        boolean fraction = false;
        // A lone "-" or "-x" has no digits after the sign and fails at the check below, reported
        // at the sign's offset.
        if (text.charAt(pos) == '-') pos++;
        int intStart = pos;
        while (pos < text.length() && Character.isDigit(text.charAt(pos)) && text.charAt(pos) < 0x80) pos++;
        if (pos == intStart) throw error("Expecting value", start);
        // A leading zero is the whole int part, so "01" leaves "1" to fail as extra data.
        if (text.charAt(intStart) == '0') pos = intStart + 1;
        // The fraction needs a digit after '.', so "1." stops before the dot and the dot fails at
        // the caller, while "1.5" sets fraction.
        if (pos < text.length() && text.charAt(pos) == '.' && pos + 1 < text.length() && isDigit(text.charAt(pos + 1))) {
            fraction = true;
            pos++;
            while (pos < text.length() && isDigit(text.charAt(pos))) pos++;
        }
        // An 'e' with no digits after it is not consumed: "2e" rewinds to "2" and returns Long 2,
        // while "2e3" returns Double 2000.0.
        if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
            int exponentStart = pos;
            pos++;
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) pos++;
            int digitsStart = pos;
            while (pos < text.length() && isDigit(text.charAt(pos))) pos++;
            if (pos == digitsStart) {
                pos = exponentStart; // Not actually an exponent - rewind.
            } else {
                fraction = true;
            }
        }
        String literal = text.substring(start, pos);
        // Long.valueOf throws on overflow, e.g. "9223372036854775808" falls to the catch and
        // becomes Double 9.223372036854776E18, losing exact digits.
        try {
            if (fraction) return Double.valueOf(literal);
            return Long.valueOf(literal);
        } catch (NumberFormatException tooImprecise) {
            return Double.valueOf(literal);
        }
    }

    private String string() throws ParseException {
        // Kept so an unterminated-string error points at the opening quote rather than at the end
        // of the text.
        int start = pos;
        pos++; // Opening quote.
        StringBuilder out = new StringBuilder();
        while (true) {
            if (pos >= text.length()) throw error("Unterminated string starting at", start);
            char c = text.charAt(pos++);
            if (c == '"') return out.toString();
            // Raw characters below 0x20 must be escaped; pos has already advanced, so pos - 1 is
            // the offending character.
            if (c < 0x20) throw error("Invalid control character at", pos - 1);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (pos >= text.length()) throw error("Unterminated string starting at", start);
            char escape = text.charAt(pos++);
            switch (escape) {
                case '"':  out.append('"');  break;
                case '\\': out.append('\\'); break;
                case '/':  out.append('/');  break;
                case 'b':  out.append('\b'); break;
                case 'f':  out.append('\f'); break;
                case 'n':  out.append('\n'); break;
                case 'r':  out.append('\r'); break;
                case 't':  out.append('\t'); break;
                case 'u':
                    // Needs four characters left; each escape yields one UTF-16 unit, so a
                    // surrogate pair arrives as two escapes appended in turn.
                    if (pos + 4 > text.length()) throw error("Invalid \\uXXXX escape", pos - 1);
                    try {
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException malformed) {
                        throw error("Invalid \\uXXXX escape", pos - 1);
                    }
                    pos += 4;
                    break;
                default:
                    // pos has moved past both the backslash and the escape letter, so pos - 2
                    // points at the backslash.
                    throw error("Invalid \\escape", pos - 2);
            }
        }
    }

    private List<Object> array() throws ParseException {
        List<Object> out = new ArrayList<>();
        pos++; // '['
        space();
        // Empty arrays are handled before the loop, so "[1,]" still reaches value on ']' and fails
        // with Expecting value.
        if (pos < text.length() && text.charAt(pos) == ']') {
            pos++;
            return out;
        }
        while (true) {
            space();
            out.add(value());
            space();
            if (pos >= text.length() || text.charAt(pos) != ',') break;
            pos++;
        }
        // A missing ']' reports the delimiter message, e.g. "[1 2" fails at the '2'.
        if (pos >= text.length() || text.charAt(pos) != ']') throw error("Expecting ',' delimiter", pos);
        pos++;
        return out;
    }

    private Map<String, Object> object() throws ParseException {
        Map<String, Object> out = new LinkedHashMap<>();
        pos++; // '{'
        space();
        // Same empty-container shortcut as array; a trailing comma such as {"a":1,} fails on the
        // missing property name.
        if (pos < text.length() && text.charAt(pos) == '}') {
            pos++;
            return out;
        }
        while (true) {
            space();
            if (pos >= text.length() || text.charAt(pos) != '"') {
                throw error("Expecting property name enclosed in double quotes", pos);
            }
            // Keys go through string, so escapes in keys are decoded just like values.
            String key = string();
            space();
            if (pos >= text.length() || text.charAt(pos) != ':') throw error("Expecting ':' delimiter", pos);
            pos++;
            space();
            // A repeated key replaces the value but LinkedHashMap keeps the key's first position:
            // {"a":1,"b":2,"a":3} gives {a=3, b=2}.
            out.put(key, value());
            space();
            if (pos >= text.length() || text.charAt(pos) != ',') break;
            pos++;
        }
        if (pos >= text.length() || text.charAt(pos) != '}') throw error("Expecting ',' delimiter", pos);
        pos++;
        return out;
    }

    /**
     * ASCII digits only, unlike Character.isDigit, which also accepts other scripts' digits.
     */
    private static boolean isDigit(char c) { return c >= '0' && c <= '9'; }
}
