// Stand-in for a minified datastore update message: b is the job that waits for its answer.
package y0;

public class s0_2 {
  public final Object b;

  public s0_2(Object b) {
    this.b = b;
  }
}
