package net.jaltalia.secure;

public final class R {
  private R() {}
  public static final class style {
    public static int AppTheme = 0x7f030000;
    private style() {}
  }
  public static final class raw {
    public static int bip39_english = 0x7f020000;
    private raw() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f010000;
    public static int ic_launcher_round = 0x7f010001;
    private mipmap() {}
  }
}
