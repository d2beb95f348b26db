package com.dalvevel.data.map;

public final class R {
  private R() {}
}
