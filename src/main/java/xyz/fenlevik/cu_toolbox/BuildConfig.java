package xyz.fenlevik.cu_toolbox;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
