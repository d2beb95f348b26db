package com.dalvevel.feature.place;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_profile_bike;

    public static int ic_profile_car;

    public static int ic_profile_walk;

    private drawable() {}

    static {
      R.drawable.ic_profile_bike = 2131099658;
      R.drawable.ic_profile_car = 2131099659;
      R.drawable.ic_profile_walk = 2131099660;
    }
  }
}
