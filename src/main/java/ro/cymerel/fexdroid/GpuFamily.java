package ro.cymerel.fexdroid;

import android.os.Build;

import java.io.File;
import java.util.Locale;

/**
 * The GPU's family, classified from the chip id when one is known, otherwise from the device nodes
 * and the SoC maker.
 */
final class GpuFamily {
  /** Adreno 6xx/7xx. */
  static final String MAIN = "main";
  /** Adreno 8xx. */
  static final String GEN8 = "gen8";
  /** Mali. */
  static final String MALI = "mali";

  /** The family, or null when unknown. */
  final String family;
  /** The chip id, when known. */
  final String chip;

  private GpuFamily(String family, String chip) {
    this.family = family;
    this.chip = chip;
  }

  /**
   * Classify from a chip id and the device's tells. A hex chip id decides between Adreno 8xx
   * ("0x44...") and Adreno 6xx/7xx; without one, a Mali node on a device with no kgsl node and no
   * Qualcomm SoC means Mali; anything else is unknown.
   */
  static GpuFamily classify(String chip, boolean kgsl, boolean mali, boolean qualcomm) {
    // Any "0x" chip id counts as Adreno. "0x44…" is the 8xx family, and every other hex id is
    // 6xx/7xx, whatever the device nodes or SoC say.
    if (chip != null && chip.startsWith("0x"))
      return new GpuFamily(chip.startsWith("0x44") ? GEN8 : MAIN, chip);
    // Mali is chosen only when no Adreno tell is present, so a device showing both node kinds
    // stays unknown.
    if (mali && !kgsl && !qualcomm) return new GpuFamily(MALI, null);
    // A non-hex chip id is kept for describe() but does not decide the family.
    return new GpuFamily(null, chip);
  }

  /** The running device's family. */
  static GpuFamily detect(String logPath) {
    String hex = LogReport.chipId(logPath);
    boolean kgsl = new File("/dev/kgsl-3d0").exists();
    boolean mali = new File("/dev/mali0").exists();
    // Locale.ROOT keeps lowercasing independent of the user's locale, such as the Turkish dotless
    // i.
    String board = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase(Locale.ROOT);
    // SOC_MANUFACTURER exists only from API 31, so older devices rely on HARDWARE alone.
    String vendor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MANUFACTURER != null
          ? Build.SOC_MANUFACTURER.toLowerCase(Locale.ROOT) : "";
    return classify(hex, kgsl, mali,
          board.equals("qcom") || vendor.contains("qualcomm") || vendor.equals("qti"));
  }

  /** Whether the family is an Adreno one. */
  boolean adreno() { return MAIN.equals(family) || GEN8.equals(family); }

  String label() {
    return GEN8.equals(family) ? "Adreno 8xx"
          : MAIN.equals(family) ? "Adreno 6xx/7xx"
          : MALI.equals(family) ? "Mali" : "unknown";
  }

  /** The label, with the chip id when known. */
  String describe() {
    return chip == null ? label() : label() + " (" + chip + ")";
  }
}
