// Stand-in for a minified library's result callback: a(result) receives one result.
package l4;

public interface p_2 {
  void a(Object result);
}
