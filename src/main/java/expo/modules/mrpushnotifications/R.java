package expo.modules.mrpushnotifications;

public final class R {

  private R() {
  }

}
