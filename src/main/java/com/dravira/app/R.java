package com.dravira.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorAccent = 2131099700;

    public static int colorPrimary = 2131099701;

    public static int colorPrimaryDark = 2131099702;

    public static int ic_launcher_background = 2131099762;

    public static int vrux_notification_accent = 2131100612;

    public static int vrux_offline_accent = 2131100613;

    public static int vrux_offline_bg = 2131100614;

    public static int vrux_offline_body = 2131100615;

    public static int vrux_offline_title = 2131100616;

    public static int vrux_splash_bg = 2131100617;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230892;

    public static int ic_launcher_foreground = 2131230893;

    public static int ic_stat_vrux = 2131230903;

    public static int launch_background = 2131230906;

    public static int offline_button_bg = 2131230980;
  }

  public static final class id {
    private id() {}

    public static int offline_message = 2131296609;

    public static int offline_retry = 2131296610;

    public static int offline_root = 2131296611;

    public static int offline_title = 2131296612;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131492895;

    public static int view_offline = 2131492984;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623937;

    public static int ic_launcher_foreground = 2131623938;

    public static int ic_launcher_round = 2131623939;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820572;

    public static int custom_url_scheme = 2131820610;

    public static int default_notification_channel_id = 2131820612;

    public static int default_web_client_id = 2131820613;

    public static int gcm_defaultSenderId = 2131820630;

    public static int google_api_key = 2131820634;

    public static int google_app_id = 2131820635;

    public static int google_crash_reporting_api_key = 2131820636;

    public static int google_storage_bucket = 2131820637;

    public static int offline_message_offline = 2131820749;

    public static int offline_message_server = 2131820750;

    public static int offline_retry = 2131820751;

    public static int offline_title_offline = 2131820752;

    public static int offline_title_server = 2131820753;

    public static int package_name = 2131820754;

    public static int project_id = 2131820760;

    public static int title_activity_main = 2131820769;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886091;

    public static int AppTheme_NoActionBar = 2131886093;

    public static int AppTheme_NoActionBarLaunch = 2131886094;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2132017152;

    public static int file_paths = 2132017153;

    public static int network_security_config = 2132017161;
  }
}
