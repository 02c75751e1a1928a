// Stand-in for a minified library's pending action.
package u5;

public interface j_2 {
  void a();
}
