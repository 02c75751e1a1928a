// Stand-in for a minified coroutine completion state: failed with a cause, handled or not.
package j5;

public class r_2 {
  public final Throwable cause;
  public final boolean handled;

  public r_2(Throwable cause, boolean handled) {
    this.cause = cause;
    this.handled = handled;
  }
}
