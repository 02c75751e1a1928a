package app.bluetooth.spp;

/**
 * Completes result with null each time a runs. Both kind values behave the same.
 */
public final class ResultAction extends b5.g_2 implements a5.a_2 {
  public final int kind;
  public final h4.o_2 result;

  public ResultAction(h4.o_2 result, int kind) {
    super(0);
    this.kind = kind;
    this.result = result;
  }

  @Override
  public final Object a() {
    q4.f_2 unit = q4.f_2.a;
    h4.o_2 result = this.result;
    switch (kind) {
      case 0:
        result.b(null);
        return unit;
      default:
        result.b(null);
        return unit;
    }
  }
}
