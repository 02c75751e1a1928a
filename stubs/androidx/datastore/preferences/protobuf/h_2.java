// Stand-in for a minified helper class: A(owner) always throws, s(builder, a, b) appends a then b
// and returns the text.
package androidx.datastore.preferences.protobuf;

public final class h_2 {
  private h_2() {}

  public static void A(Object owner) {
    throw new IllegalStateException("Not available on " + owner);
  }

  public static String s(StringBuilder builder, String first, String second) {
    return builder.append(first).append(second).toString();
  }
}
