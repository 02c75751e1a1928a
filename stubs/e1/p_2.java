// Stand-in for a minified fragment library transition holder: c is its view, m what it animates.
package e1;

public class p_2 {
  public Object c;
  public Object m;
}
