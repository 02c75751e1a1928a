/*
 * Pairs an executor with a callback, both fixed at construction; DispatchRunnable uses callback()
 * for any number below 12.
 */
package datastore;

import java.util.concurrent.Executor;

import l4.p_2;

/** Hands results and errors to its callback on its executor. */
public final class ResultController {
  private final Executor executor;
  private final p_2 callback;

  public ResultController(Executor executor, p_2 callback) {
    this.executor = executor;
    this.callback = callback;
  }

  public Executor executor() {
    return executor;
  }

  public p_2 callback() {
    return callback;
  }
}
