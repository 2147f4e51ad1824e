package com.lorbevex.rskdemo;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int brand_primary = 0x7f050021;

    public static final int colorAccent = 0x7f05002a;

    public static final int colorPrimary = 0x7f05002b;

    public static final int colorPrimaryDark = 0x7f05002c;

    public static final int danger = 0x7f05002d;

    public static final int divider = 0x7f050032;

    public static final int screen_background = 0x7f050051;

    public static final int success = 0x7f050056;

    public static final int text_primary = 0x7f05005d;

    public static final int text_secondary = 0x7f05005e;

    public static final int text_tertiary = 0x7f05005f;
  }

  public static final class drawable {
    private drawable() {}

    public static final int bg_button_primary = 0x7f07004f;

    public static final int bg_button_secondary = 0x7f070050;

    public static final int bg_card = 0x7f070051;

    public static final int bg_header = 0x7f070052;

    public static final int bg_header_icon = 0x7f070053;

    public static final int bg_photo = 0x7f070054;

    public static final int bg_stat_fail = 0x7f070055;

    public static final int bg_stat_success = 0x7f070056;

    public static final int bg_stat_time = 0x7f070057;

    public static final int bg_status_idle = 0x7f070058;

    public static final int ic_app_icon = 0x7f070061;

    public static final int ic_id_card = 0x7f070062;

    public static final int ic_launcher_background = 0x7f070063;

    public static final int ic_person_placeholder = 0x7f070064;
  }

  public static final class id {
    private id() {}

    public static final int btnStart = 0x7f08005c;

    public static final int btnStop = 0x7f08005d;

    public static final int checkRepeat = 0x7f080067;

    public static final int imageView = 0x7f0800a7;

    public static final int samtext = 0x7f0800e1;

    public static final int saveCode = 0x7f0800e2;

    public static final int textAddress = 0x7f080121;

    public static final int textFailCount = 0x7f080122;

    public static final int textIdNumber = 0x7f080123;

    public static final int textMaxTimeCost = 0x7f080124;

    public static final int textResult = 0x7f080125;

    public static final int textSuccessCount = 0x7f080128;

    public static final int textTimeCost = 0x7f080129;

    public static final int topBar = 0x7f080130;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0d0000;

    public static final int ic_launcher_round = 0x7f0d0001;
  }

  public static final class raw {
    private raw() {}

    public static final int voice_didi = 0x7f0e0000;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f0f001c;

    public static final int card_info = 0x7f0f001d;

    public static final int fail_count = 0x7f0f001e;

    public static final int id_photo_desc = 0x7f0f001f;

    public static final int max_time = 0x7f0f0020;

    public static final int page_subtitle = 0x7f0f0021;

    public static final int page_title = 0x7f0f0022;

    public static final int reader_icon_desc = 0x7f0f0023;

    public static final int repeat_read = 0x7f0f0024;

    public static final int sam_id_placeholder = 0x7f0f0025;

    public static final int save_activation_code = 0x7f0f0026;

    public static final int start_reading = 0x7f0f0028;

    public static final int status_ready = 0x7f0f002a;

    public static final int stop_reading = 0x7f0f002b;

    public static final int success_count = 0x7f0f002c;

    public static final int time_placeholder = 0x7f0f002d;

    public static final int waiting_for_card = 0x7f0f002e;
  }

  public static final class style {
    private style() {}

    public static final int AppTheme = 0x7f100005;

    public static final int SectionTitle = 0x7f1000bd;

    public static final int StatLabel = 0x7f1000be;

    public static final int StatValue = 0x7f1000bf;
  }
}
