package app.bluetooth.spp;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Completes result with null each time it runs. Both kind values behave the same.
 */
public final class ResultAction extends Lambda implements Function0 {
  public final int kind;
  public final MethodChannel.Result result;

  public ResultAction(MethodChannel.Result result, int kind) {
    super(0);
    this.kind = kind;
    this.result = result;
  }

  @Override
  public final Object invoke() {
    Unit unit = Unit.INSTANCE;
    switch (kind) {
      case 0:
        result.success(null);
        return unit;
      default:
        result.success(null);
        return unit;
    }
  }
}
