package com.dalvevel.core.database;

public final class R {
  private R() {}
}
