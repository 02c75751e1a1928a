// Stand-in for a minified holder of statics: l marks a value not yet made, m(path, normalize) is a
// file-system path, normalized when asked (handed on to java.nio).
package androidx.lifecycle;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class k0_2 {
  public static final Object l = new Object();

  private k0_2() {}

  public static Path m(String path, boolean normalize) {
    Path result = Paths.get(path);
    return normalize ? result.normalize() : result;
  }
}
