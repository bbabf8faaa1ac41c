package talsalio.eventiparrocchiapoviglio;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
