package com.dalvevel.feature.datamanager;

public final class R {
  private R() {}
}
