// Stand-in for a minified file-system path: it prints as the path it was made from.
package r5;

public class q_2 {
  private final String path;

  public q_2(String path) {
    this.path = path;
  }

  @Override
  public String toString() {
    return path;
  }
}
