/*
 * One accessor for the target that results go to; TaskController implements it for
 * DispatchRunnable.
 */
package app.task;

import l4.p_2;

/** Something whose results go to target(). */
public interface ResultDispatcher {
  p_2 target();
}
