/*
 * Holds an executor and a target, both fixed at construction; DispatchRunnable reaches the target
 * through target() when its number is 12 or more.
 */
package app.task;

import java.util.concurrent.Executor;

import l4.p_2;

/** Hands a task's results and errors to its target on its executor. */
public final class TaskController implements ResultDispatcher {
  private final Executor executor;
  private final p_2 target;

  public TaskController(Executor executor, p_2 target) {
    this.executor = executor;
    this.target = target;
  }

  public Executor executor() {
    return executor;
  }

  @Override
  public p_2 target() {
    return target;
  }
}
