package com.dalvevel.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background;

    private color() {}

    static {
      R.color.ic_launcher_background = 2130968580;
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground;

    private drawable() {}

    static {
      R.drawable.ic_launcher_foreground = 2131099654;
    }
  }

  public static final class mipmap {
    public static int ic_launcher;

    private mipmap() {}

    static {
      R.mipmap.ic_launcher = 2131361792;
    }
  }

  public static final class style {
    public static int Theme_Where;

    private style() {}

    static {
      R.style.Theme_Where = 2131492873;
    }
  }
}
