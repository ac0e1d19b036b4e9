package cn.taldador.relay;

public final class R {
  private R() {}
}
