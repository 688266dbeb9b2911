package tech.jalreno.helpline;

/** App-local resource ids. */
public final class R {
  private R() {}

  public static final class color {
    public static int bg = 0x7f050021;
    public static int brand = 0x7f050022;
    public static int brand_dark = 0x7f050023;
    public static int ic_bg = 0x7f050043;

    private color() {}
  }

  public static final class drawable {
    public static int ic_stat = 0x7f070072;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_fg = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;
    public static int gcm_defaultSenderId = 0x7f0e0037;
    public static int google_api_key = 0x7f0e0038;
    public static int google_app_id = 0x7f0e0039;
    public static int google_crash_reporting_api_key = 0x7f0e003a;
    public static int google_storage_bucket = 0x7f0e003b;
    public static int project_id = 0x7f0e003c;

    private string() {}
  }

  public static final class style {
    public static int Theme_KGF = 0x7f0f010a;

    private style() {}
  }

  public static final class xml {
    public static int no_backup = 0x7f110000;
    public static int update_paths = 0x7f110001;

    private xml() {}
  }
}
