// Stand-in for a minified view helper that holds a reflected field, unset here.
package f0;

import java.lang.reflect.Field;

public final class a0_2 {
  public static Field a;

  private a0_2() {}
}
