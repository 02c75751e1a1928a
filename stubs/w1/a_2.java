// Stand-in for a minified library class whose field d holds its delegate.
package w1;

public class a_2 {
  public Object d;
}
