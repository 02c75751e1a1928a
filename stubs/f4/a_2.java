// Stand-in under a minifier's name for kotlin's Intrinsics and CollectionsKt: each member hands on
// to kotlin-stdlib.
package f4;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class a_2 {
  private a_2() {}

  /** checkNotNullParameter */
  public static void H(Object value, String name) {
    Intrinsics.checkNotNullParameter(value, name);
  }

  /** checkNotNullExpressionValue */
  public static void G(Object value, String expression) {
    Intrinsics.checkNotNullExpressionValue(value, expression);
  }

  /** checkNotNull */
  public static void C(Object value) {
    Intrinsics.checkNotNull(value);
  }

  /** areEqual */
  public static boolean m(Object first, Object second) {
    return Intrinsics.areEqual(first, second);
  }

  /** throwUninitializedPropertyAccessException */
  public static void d1(String propertyName) {
    Intrinsics.throwUninitializedPropertyAccessException(propertyName);
  }

  /** listOf(element) */
  public static <T> List<T> x0(T element) {
    return CollectionsKt.listOf(element);
  }
}
