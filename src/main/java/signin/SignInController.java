package signin;

/** A controller known to the datastore classes by its ID. */
public final class SignInController {
  public static final int ID = 4;
}
