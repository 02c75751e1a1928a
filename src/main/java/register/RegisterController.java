package register;

/** A controller known to the datastore classes by its ID. */
public final class RegisterController {
  public static final int ID = 3;
}
