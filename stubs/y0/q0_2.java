// Stand-in for a minified datastore: h receives the message it was closed with, j holds its lazily
// opened resource (g is k0_2.l until a() first opens it).
package y0;

import androidx.lifecycle.k0_2;

import java.util.function.Supplier;

public class q0_2 {
  public final Inbox h = new Inbox();
  public final Lazy j;

  public q0_2(Supplier<Object> opener) {
    j = new Lazy(opener);
  }

  public static class Inbox {
    public Object last;

    public void q(Object message) {
      last = message;
    }
  }

  public static class Lazy {
    public Object g = k0_2.l;
    private final Supplier<Object> opener;

    Lazy(Supplier<Object> opener) {
      this.opener = opener;
    }

    public Object a() {
      if (g == k0_2.l) {
        g = opener.get();
      }
      return g;
    }
  }
}
