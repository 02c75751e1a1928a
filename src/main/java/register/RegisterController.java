package register;

/** A controller that the datastore classes take as a target. */
public final class RegisterController {}
