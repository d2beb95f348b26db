package com.dalvevel.core.location;

public final class R {
  private R() {}
}
