// Stand-in for a minified library resource that can be closed.
package a1;

public interface i_2 {
  void close();
}
