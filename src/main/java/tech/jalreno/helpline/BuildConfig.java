package tech.jalreno.helpline;

/**
 * Build configuration constants for this app.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "tech.jalreno.helpline";
  /** The build type used to produce this build. */
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final boolean HAS_PUSH = true;
  public static final int VERSION_CODE = 10601;
  public static final String VERSION_NAME = "1.6.1";
}
