package com.dalvevel.core.performance;

public final class R {
  private R() {}
}
