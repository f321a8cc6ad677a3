/*
 * Holds the app's cloud-to-device messaging permission name as a constant.
 */
package co.raldalin.app;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE = "co.raldalin.app.permission.C2D_MESSAGE";
  }
}
