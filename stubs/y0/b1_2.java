// Stand-in for a minified datastore lock key: the normalized path of the file it guards.
package y0;

public class b1_2 {
  public final String path;

  public b1_2(String path) {
    this.path = path;
  }
}
