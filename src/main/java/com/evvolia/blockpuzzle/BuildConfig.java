package com.evvolia.blockpuzzle;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
