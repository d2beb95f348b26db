package com.dalvevel.data.search;

public final class R {
  private R() {}
}
