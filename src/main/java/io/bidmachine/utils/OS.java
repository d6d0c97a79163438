package io.bidmachine.utils;

/** OS properties.
 */
public class OS
{
  OS() {}

  /**
   * Read and lowercased once, at class load; all flags below are fixed for the life of the JVM.
   */
  private static final String name = System.getProperty("os.name").toLowerCase();
  private static final boolean isWindows = name.contains("win");
  private static final boolean isMac = name.contains("mac");
  /**
   * These flags are separate checks, not mutually exclusive.
   */
  private static final boolean isUnix = (name.contains("nix") || name.contains("nux") || name.contains("aix"));
  private static final boolean isSolaris = name.contains("sunos");

  /** Appended to folder names. For URL it might not work.
   */
  private static String dirSlash;

  static {
    // A backslash only on Windows; every other system gets "/".
    if (isWindows) { dirSlash="\\"; } else { dirSlash = "/"; }
  }

  public static boolean isWindows() { return isWindows; }
  public static boolean isMac() { return isMac; }
  public static boolean isUnix() { return isUnix; }
  public static boolean isSolaris() { return isSolaris; }

  /** Appended to folder names so they are ready to be concatenated.
   *  It might not work in URLs.
   */
  public static String getDirSlash() { return dirSlash; }
}
