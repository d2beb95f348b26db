package com.dalvevel.data.poi;

public final class R {
  private R() {}
}
