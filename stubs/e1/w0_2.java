// Stand-in for a minified fragment manager's logging switch: L(level) tells whether that level is
// logged, as Android's Log says for the "FragmentManager" tag.
package e1;

import android.util.Log;

public final class w0_2 {
  private w0_2() {}

  public static boolean L(int level) {
    return Log.isLoggable("FragmentManager", level);
  }
}
