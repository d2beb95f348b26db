package com.dalvevel.feature.search;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_mode_bike;

    public static int ic_mode_car;

    public static int ic_mode_walk;

    private drawable() {}

    static {
      R.drawable.ic_mode_bike = 2131099655;
      R.drawable.ic_mode_car = 2131099656;
      R.drawable.ic_mode_walk = 2131099657;
    }
  }
}
