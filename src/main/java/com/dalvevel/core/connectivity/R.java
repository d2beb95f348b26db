package com.dalvevel.core.connectivity;

public final class R {
  private R() {}
}
