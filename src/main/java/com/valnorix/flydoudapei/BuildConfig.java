package com.valnorix.flydoudapei;

/** Автоматически сгенерированный класс. Не редактируйте. */
public final class BuildConfig {
  public final static boolean DEBUG = true;
}
