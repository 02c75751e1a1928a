// Stand-in for a minified datastore message: the store was closed with this cause.
package y0;

public class r0_2 {
  public final Throwable cause;

  public r0_2(Throwable cause) {
    this.cause = cause;
  }
}
