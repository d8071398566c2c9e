/*
 * Holds the C2D_MESSAGE permission name, prefixed with the lite application id.
 */
package co.obvolio;

public final class Manifest {
  public static final class permission {
    public final static String C2D_MESSAGE = "co.obvolio.lite.permission.C2D_MESSAGE";
  }
}
