package com.dalvevel.data.routing;

public final class R {
  private R() {}
}
