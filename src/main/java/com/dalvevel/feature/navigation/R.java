package com.dalvevel.feature.navigation;

public final class R {
  private R() {}
}
