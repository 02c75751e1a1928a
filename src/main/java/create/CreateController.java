package create;

/** A controller known to the datastore classes by its ID. */
public final class CreateController {
  public static final int ID = 2;
}
