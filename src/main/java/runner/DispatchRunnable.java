/*
 * A Runnable that carries an owner, a number and a value. run() picks the owner's type by the
 * number and passes the value to that owner's callback or target through its a method.
 */
package runner;

import app.task.ResultDispatcher;

import datastore.ResultController;

/**
 * Delivers value to the owner's callback. DataStoreInitializer.dispatch numbers a ResultController
 * owner 1 to 3 and a TaskController owner 12 to 15.
 */
public final class DispatchRunnable implements Runnable {
  public final Object owner;
  public final int n;
  public final Object value;

  public DispatchRunnable(Object owner, int n, Object value) {
    this.owner = owner;
    this.n = n;
    this.value = value;
  }

  @Override
  public final void run() {
    // Any n below 12 takes the ResultController path: n = 2 calls callback(), while n = 13 calls
    // target() on a ResultDispatcher such as TaskController.
    if (n < 12) {
      ((ResultController) owner).callback().a(value);
    } else {
      ((ResultDispatcher) owner).target().a(value);
    }
  }
}
