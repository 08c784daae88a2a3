package co.selnevia.SimulatorBusTelolet3D;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.selnevia.SimulatorBusTelolet3D";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 44;
  public static final String VERSION_NAME = "7.7";
}
