package com.minolin.tapresearchkotlinsdk;

public final class R {
  private R() {
  }

  public static final class anim {
    public static final int tap_research_fade_in = 2130772039;

    public static final int tap_research_fade_out = 2130772040;

    public static final int tap_research_slide_down = 2130772041;

    public static final int tap_research_slide_up = 2130772042;

    private anim() {
    }
  }

  public static final class bool {
    public static final int isTablet = 2130968578;

    private bool() {
    }
  }

  public static final class drawable {
    public static final int baseline_arrow_back_18 = 2131165310;

    public static final int baseline_arrow_back_20 = 2131165311;

    public static final int baseline_arrow_back_24 = 2131165312;

    public static final int baseline_arrow_back_36 = 2131165313;

    public static final int baseline_arrow_back_black_18 = 2131165314;

    public static final int baseline_arrow_back_black_20 = 2131165315;

    public static final int baseline_arrow_back_black_24 = 2131165316;

    public static final int baseline_arrow_back_black_36 = 2131165317;

    public static final int baseline_arrow_back_black_48 = 2131165318;

    public static final int ic_reload_black_24dp = 2131165374;

    public static final int mobile_devices_rotate = 2131165398;

    private drawable() {
    }
  }

  public static final class raw {
    public static final int mock_qq_config = 2131689472;

    private raw() {
    }
  }

  public static final class string {
    public static final int BASE_URL = 2131755008;

    public static final int LOCAL_BASE_URL = 2131755009;

    public static final int landscape = 2131755143;

    public static final int portrait = 2131755252;

    public static final int reload = 2131755257;

    public static final int rotate = 2131755259;

    private string() {
    }
  }

  public static final class style {
    public static final int DialogAnimation = 2131820833;

    public static final int QuickQuestionsAnimation = 2131820871;

    public static final int Theme_MinoLin_Translucent = 2131821186;

    private style() {
    }
  }
}
