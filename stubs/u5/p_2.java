// Stand-in for a minified library owner: e is its pending action, d() what it does on failure.
package u5;

public abstract class p_2 {
  public j_2 e;

  public abstract void d();
}
