// Stand-in for a minified datastore delegate whose field a is the store's name.
package b1;

public class b_2 {
  public final String a;

  public b_2(String a) {
    this.a = a;
  }
}
