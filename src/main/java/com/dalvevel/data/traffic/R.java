package com.dalvevel.data.traffic;

public final class R {
  private R() {}
}
