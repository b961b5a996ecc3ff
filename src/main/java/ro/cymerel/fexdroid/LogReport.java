/*
 * Builds a zip report for a problem on the device. build reads the chip id from the current game
 * log and combines device facts with the launcher's Facts into the summary. It drops
 * secret-looking lines from the settings file, then writes every entry through put, which runs the
 * text through OnlineSettings.scrub. The finished zip stays in reportsDir and is then copied to
 * the Downloads folder. A failed copy does not fail the report: it leaves saved null and puts the
 * exception message in saveProblem. Errors while creating the folder or writing the zip are thrown
 * to the caller.
 */
package ro.cymerel.fexdroid;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The problem report: a zip of what ReportDialog promises (a summary, the settings without
 * secrets, the online state, the game logs of this and the previous run, the app's own log and
 * the door log when there is one), kept in the reports folder and copied to Downloads.
 */
final class LogReport {
    private LogReport() {}

    /** What only the launcher knows. */
    static final class Facts {
        /**
         * These start as empty strings because build calls isEmpty on gameDir and driver; a caller
         * that sets either to null makes build throw.
         */
        String app = "", driver = "", gameDir = "", online = "", mods = "";
        /** The online account names, masked in the report. */
        String firstAccount, secondAccount;
        boolean dll, doorLog;
    }

    static final class Result {
        /**
         * Always inside reportsDir, named after the moment the report was built.
         */
        File zip;
        /** The copy in Downloads, or null with saveProblem saying why. */
        File saved;
        String saveProblem;
        /** "Key: value" lines. */
        String summary;
    }

    /**
     * Takes the first hexadecimal id that follows the literal label, so a log line "GPU chip id:
     * 0x1a2b" yields "0x1a2b".
     */
    private static final Pattern CHIP = Pattern.compile("GPU chip id: (0x[0-9a-fA-F]+)");
    /**
     * Case-insensitive, and looks only at the text before the first '='. "api_Key = x" and
     * "password=y" are dropped, "fullscreen=1" is kept, and a line with no '=' never matches.
     */
    private static final Pattern SECRET = Pattern.compile("(?i)^[^=]*(pass|key|token|secret)[^=]*=");

    /**
     * Kept under the app's private files folder, beside game.log and the settings file that build
     * reads from the base folder.
     */
    static File reportsDir(Context context) {
        return new File(context.getFilesDir(), "reports");
    }

    /** The GPU chip id that the game log names, or null. */
    static String chipId(String logPath) {
        // A missing or unreadable log is searched as empty text, so the result is then null and
        // the summary shows "unknown".
        String text = SafeWrite.readText(new File(logPath));
        Matcher m = CHIP.matcher(text == null ? "" : text);
        return m.find() ? m.group(1) : null;
    }

    static Result build(Context context, File base, Facts facts, File downloads) throws IOException {
        File dir = reportsDir(context);
        // Fails before anything is written when the folder neither exists nor can be made.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        Result r = new Result();
        // Timestamped to the second with Locale.ROOT, which keeps the digits ASCII. Two reports
        // built in the same second get the same name, and the later one overwrites the earlier
        // both here and in Downloads.
        String name = "Bloodborne-logs-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".zip";
        r.zip = new File(dir, name);
        File log = new File(base, "game.log");
        String chip = chipId(log.getPath());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        r.summary = "Device: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nGPU: " + (chip == null ? "unknown" : chip)
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nRAM: " + memory.totalMem / (1024 * 1024) + " MB"
                + "\nApp: " + facts.app
                + "\nGame folder: " + (facts.gameDir.isEmpty() ? "none" : facts.gameDir)
                + "\nGPU driver: " + (facts.driver.isEmpty() ? "automatic" : facts.driver)
                + "\nOnline: " + facts.online
                + "\nMods: " + facts.mods
                + "\nLossless.dll: " + (facts.dll ? "present" : "absent")
                + "\nDoor log: " + (facts.doorLog ? "on" : "off") + "\n";
        StringBuilder settings = new StringBuilder();
        for (String line : SafeWrite.readLines(new File(base, "bbport.ini")))
            if (!SECRET.matcher(line).find()) settings.append(line).append('\n');
        String online = OnlineStatus.forReport(OnlineStatus.read(OnlineStatus.file(base)),
                facts.firstAccount, facts.secondAccount) + "\n";
        // The try block must close before the copy below, because closing writes the zip's central
        // directory; copying earlier would put an unreadable zip in Downloads.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(r.zip))) {
            put(zip, "summary.txt", r.summary);
            put(zip, "bbport.ini", settings.toString());
            put(zip, "online.txt", online);
            putFile(zip, "game.log", log);
            putFile(zip, "game.prev.log", new File(base, "game.prev.log"));
            put(zip, "app.log", appLog());
            File doors = AtlasDoorLog.file(base);
            // Added only when the door log file exists, under its own file name.
            if (doors.isFile()) putFile(zip, doors.getName(), doors);
        }
        try {
            // A null or unmakeable Downloads folder takes the same path as a failed copy and
            // becomes the saveProblem text.
            if (downloads == null || !downloads.isDirectory() && !downloads.mkdirs())
                throw new IOException("there is no Download folder");
            r.saved = new File(downloads, name);
            Files.copy(r.zip.toPath(), r.saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | SecurityException e) {
            r.saved = null;
            r.saveProblem = e.getMessage();
        }
        return r;
    }

    /**
     * Every entry passes through here, so the summary, settings, online state and logs are all run
     * through OnlineSettings.scrub before they are stored.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(OnlineSettings.scrub(text).getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static void putFile(ZipOutputStream zip, String name, File file) throws IOException {
        // An absent file still gets an entry, holding "(none)", so the zip always has the same set
        // of base entries.
        String text = SafeWrite.readText(file);
        put(zip, name, text == null ? "(none)\n" : text);
    }

    /** This app's system log, as logcat gives it to the app. */
    private static String appLog() {
        try {
            // "-d" dumps the buffer and exits, and "-t 2000" limits the output to the last 2000
            // lines. Because stderr is merged into the output, logcat's own errors show up in the
            // text. readAllBytes returns once the process closes its output.
            Process p = new ProcessBuilder("logcat", "-d", "-t", "2000").redirectErrorStream(true).start();
            try (InputStream in = p.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return "(the system log could not be read: " + e.getMessage() + ")\n";
        }
    }
}
