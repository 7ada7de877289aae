/*
 * Defines one permission name as a string constant inside a nested permission class.
 */
package cards.bobine.app;

public final class Manifest {

  public static final class permission {
    public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION =
        "cards.bobine.app.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
  }

}
