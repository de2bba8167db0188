package air.RobinsonAIR;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "air.RobinsonAIR";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1010060;
  public static final String VERSION_NAME = "30.09.2024";
}
