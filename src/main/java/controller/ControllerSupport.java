/*
 * A static helper that runs f at once on the calling thread, unless the signal is already
 * cancelled, in which case f never runs.
 */
package controller;

import android.os.CancellationSignal;

import kotlin.jvm.functions.Function0;

/** What the controllers share. */
public final class ControllerSupport {
  private ControllerSupport() {}

  /** Runs f unless the signal is cancelled. */
  public static void runUnlessCancelled(CancellationSignal signal, Function0 f) {
    if (!signal.isCanceled()) {
      f.invoke();
    }
  }
}
