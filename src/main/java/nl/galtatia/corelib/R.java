package nl.galtatia.corelib;

public final class R {
  private R() {
  }
}
