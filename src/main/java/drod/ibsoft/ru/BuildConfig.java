package drod.ibsoft.ru;

/**
 * Automatic BuildConfig for the module of package drod.ibsoft.ru.
 */
public final class BuildConfig {
  /**
   * Is the build a debug version?
   */
  public static final boolean DEBUG = false;

  /**
   * The application id.
   */
  public static final String APPLICATION_ID = "drod.ibsoft.ru";

  /**
   * The application's version code.
   */
  public static final int VERSION_CODE = 22;

  /**
   * The application's version name.
   */
  public static final String VERSION_NAME = "1.0";

  public static final String BUILD_TYPE = "release";

  /**
   * Whitespace-separated base URLs of the replicas serving the downloadable
   * game data.
   */
  public static final String DATA_URLS = "https://mirror-a.example/data https://203.0.113.10/data https://mirror-b.example/data";

  /**
   * Version directory of the downloadable game data on the replicas.
   */
  public static final String DATA_VERSION = "1";
}
