package com.melrelio.app;

public final class R {
  private R() {}

  public static final class color {
    public static int launcher_background = 2131099713;
    public static int window_background = 2131099752;

    private color() {}
  }

  public static final class drawable {
    public static int ic_back = 2131230838;
    public static int ic_bell = 2131230839;
    public static int ic_check = 2131230846;
    public static int ic_close = 2131230847;
    public static int ic_event = 2131230848;
    public static int ic_google = 2131230849;
    public static int ic_home = 2131230850;
    public static int ic_inbox = 2131230851;
    public static int ic_keyboard = 2131230852;
    public static int ic_launcher_foreground = 2131230853;
    public static int ic_mic = 2131230854;
    public static int ic_music = 2131230855;
    public static int ic_notification = 2131230856;
    public static int ic_people = 2131230860;
    public static int ic_phone_missed = 2131230861;
    public static int ic_plus = 2131230862;
    public static int ic_send = 2131230863;
    public static int ic_settings = 2131230864;
    public static int ic_sun = 2131230865;
    public static int ic_talk = 2131230866;

    private drawable() {}
  }

  public static final class font {
    public static int outfit = 2131296256;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131755040;
    public static int assistant_label = 2131755041;
    public static int control_description = 2131755070;
    public static int tile_label = 2131755168;
    public static int terms_link = 2131755264;
    public static int privacy_policy_link = 2131755265;
    public static int security_link = 2131755266;
    public static int i_agree_btn = 2131755267;
    public static int delete_account_btn = 2131755268;
    public static int delete_confirm_btn = 2131755269;
    public static int cancel_btn = 2131755270;
    public static int delete_account_title = 2131755271;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131820549;
    public static int AssistTheme = 2131820550;

    private style() {}
  }

  public static final class xml {
    public static int badde_control_service = 2131951616;
    public static int badde_interaction_service = 2131951617;
    public static int badde_recognition_service = 2131951618;
    public static int network_security_config = 2131951619;

    private xml() {}
  }

  public static final class raw {
    public static int badde_chime = 2131689472;

    private raw() {}
  }
}
