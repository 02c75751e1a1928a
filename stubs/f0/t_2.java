// Stand-in for a minified view helper: d(view) is the view's transition name.
package f0;

import android.view.View;

public final class t_2 {
  private t_2() {}

  public static String d(View view) {
    return view.getTransitionName();
  }
}
