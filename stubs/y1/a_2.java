// Stand-in for a minified library delegate that receives one value through b.
package y1;

public interface a_2 {
  void b(e0.a_2 value);
}
