package com.caldatro.orp;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_ilo_orb = 2130771968;

    private drawable() {}
  }

  public static final class xml {
    public static int accessibility_service = 2130968576;
    public static int network_security_config = 2130968577;

    private xml() {}
  }

  public static final class string {
    public static int accessibility_description = 2130837504;

    private string() {}
  }

  public static final class style {
    public static int Theme_IloOrp = 2130903040;

    private style() {}
  }
}
