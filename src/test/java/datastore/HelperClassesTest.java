/*
 * Exercises small helpers under Robolectric: a notification-access check, a binder wrapper, and
 * DataStoreInitializer, DataStoreCallback and DataStoreLambda, whose integer kind picks the branch
 * that runs. Controllers and callbacks are wired to the shared queued and delivered lists, so a
 * test can show that nothing arrives before runQueued drains the queue, and then compare delivered
 * against an exact ordered list. Each test builds its own objects, but all of them share those two
 * lists and the static SDK_INT.
 */
package datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.View;

import app.notify.NotificationAccess;
import app.task.TaskController;
import app.wrapper.ObjectWrapper;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelperClassesTest {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Runnables handed to the controllers as their executor wait here until runQueued, so delivery
   * can be checked before and after.
   */
  final List<Runnable> queued = new ArrayList<>();
  /**
   * Every callback, counter and close hook appends here in call order; several tests assert its
   * exact contents.
   */
  final List<Object> delivered = new ArrayList<>();

  /**
   * Runs tasks in submission order and then empties the list; a task that queued another while
   * running would make ArrayList.forEach throw ConcurrentModificationException.
   */
  void runQueued() {
    queued.forEach(Runnable::run);
    queued.clear();
  }

  @Test
  public void notificationAccessAsksTheManagerOrTheAppOp() {
    // Turning the manager's switch off must make the check false at the runner's default SDK
    // level.
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    assertFalse(new NotificationAccess(app).areNotificationsEnabled());
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
    // Below API 24 the app-op answers: 11 is OP_POST_NOTIFICATION.
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
        11, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
    // Faking SDK 23 sends the check to the app-op path while the manager now reports enabled, so
    // false here can only come from MODE_IGNORED.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
    try {
      assertFalse(new NotificationAccess(app).areNotificationsEnabled());
    } finally {
      // SDK_INT is static and shared by later tests, so it is restored in finally even when the
      // assertion fails.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
  }

  @Test
  public void objectWrapperIsABinderUnderTheWrapperDescriptor() {
    Object held = new Object();
    ObjectWrapper wrapper = new ObjectWrapper(held);
    String descriptor = "com.google.android.gms.dynamic.IObjectWrapper";
    assertEquals(descriptor, wrapper.getInterfaceDescriptor());
    // A descriptor match makes queryLocalInterface return the wrapper object itself rather than
    // some other object.
    assertSame(wrapper, wrapper.queryLocalInterface(descriptor));
    // wrapped is the very object passed to the constructor.
    assertSame(held, wrapper.wrapped);
  }

  @Test
  public void storeFileLiesUnderTheFilesDirectory() {
    // Kind 14 builds the file from the delegate's name: "settings" becomes
    // <filesDir>/datastore/settings.preferences_pb.
    assertEquals(new File(app.getFilesDir(), "datastore/settings.preferences_pb"),
        new DataStoreInitializer(app, 14, new b1.b_2("settings")).invoke());
  }

  @Test
  public void resultsAndErrorsReachTheCallbackOnTheControllersExecutor() {
    // Both controllers get queued::add as executor and delivered::add as callback, so every
    // delivery waits for runQueued.
    ResultController results = new ResultController(queued::add, delivered::add);
    TaskController tasks = new TaskController(queued::add, delivered::add);
    // One value per kind: kinds 0 to 3 on results and 9 to 12 on tasks each deliver the value they
    // were given, so after the queue runs each value appears twice, the results copy first.
    List<Object> values = List.of(new j0.q_2(), new Ref.ObjectRef(), new k0.j_2(), new k0.i_2());
    for (int kind = 0; kind < 4; kind++) {
      new DataStoreInitializer(results, kind, values.get(kind)).invoke();
      new DataStoreInitializer(tasks, kind + 9, values.get(kind)).invoke();
    }
    Exception failure = new Exception();
    // Kind 13 on the task controller delivers the exception object itself.
    new DataStoreInitializer(tasks, 13, failure).invoke();
    k0.j_2 error = new k0.j_2();
    // Kind 0 on results and kind 4 on tasks pass the error on through both invoke and
    // dispatchError, four copies in all.
    new DataStoreCallback(0, results).invoke(error);
    new DataStoreCallback(4, tasks).invoke(error);
    new DataStoreCallback(0, results).dispatchError(error);
    new DataStoreCallback(4, tasks).dispatchError(error);
    // None of the thirteen deliveries has arrived yet, which shows every path posts through the
    // executor.
    assertTrue(delivered.isEmpty());
    runQueued();
    List<Object> expected = new ArrayList<>();
    // Worked order: q, q, ref, ref, j, j, i, i, then failure and the four errors, matching the
    // loop and call order above.
    values.forEach(value -> Collections.addAll(expected, value, value));
    Collections.addAll(expected, failure, error, error, error, error);
    assertEquals(expected, delivered);
  }

  @Test
  public void signalledFunctionsRunUnlessCancelled() {
    CancellationSignal signal = new CancellationSignal();
    kotlin.jvm.functions.Function0<Object> count = () -> delivered.add("ran");
    // Each of five kinds, through both invoke and runWithSignal, runs the function once while the
    // signal is live: 5 times 2 gives 10 entries.
    for (int kind = 0; kind < 5; kind++) {
      new DataStoreLambda(kind).invoke(signal, count);
      new DataStoreLambda(kind).runWithSignal(signal, count);
    }
    assertEquals(10, delivered.size());
    signal.cancel();
    // Once the signal is cancelled, neither call runs the function, so the count stays at 10.
    DataStoreLambda.ROOT_SCOPE.invoke(signal, count);
    DataStoreLambda.ROOT_SCOPE_CANCEL.runWithSignal(signal, count);
    assertEquals(10, delivered.size());
  }

  /**
   * Builds an element under key that prints as name, so merged contexts print as readable lists.
   */
  static CoroutineContext.Element element(CoroutineContext.Key<?> key, String name) {
    return new AbstractCoroutineContextElement(key) {
      @Override
      public String toString() {
        return name;
      }
    };
  }

  /**
   * Registers under ContinuationInterceptor.Key but throws if asked to intercept, so the tests
   * only merge it and print it.
   */
  static final class Interceptor extends AbstractCoroutineContextElement
      implements ContinuationInterceptor {
    Interceptor() {
      super(ContinuationInterceptor.Key);
    }

    @Override
    public <T> Continuation<T> interceptContinuation(Continuation<? super T> continuation) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void releaseInterceptedContinuation(Continuation<?> continuation) {}

    @Override
    public String toString() {
      return "interceptor";
    }
  }

  @Test
  public void contextsMergeWithTheInterceptorLastAndDescribeTheirElements() {
    // Two fresh anonymous keys: an element under one only ever replaces an element under the same
    // key.
    CoroutineContext.Key<?> first = new CoroutineContext.Key<>() {};
    CoroutineContext.Key<?> second = new CoroutineContext.Key<>() {};
    CoroutineContext.Element a = element(first, "a");
    DataStoreLambda merge = DataStoreLambda.MERGE_CONTEXT;
    // Merging an element into the empty context gives back that element itself.
    assertSame(a, merge.invoke(EmptyCoroutineContext.INSTANCE, a));
    Object context = merge.invoke(new Interceptor(), a);
    context = merge.invoke(context, element(second, "b"));
    // The interceptor stays last after each merge even though b was added after it.
    assertEquals("[a, b, interceptor]", context.toString());
    // a2 shares a's key, so a drops out and a2 is placed after b, still ahead of the interceptor.
    context = merge.invoke(context, element(first, "a2"));
    // Folding from "" joins the elements' texts with ", " in context order, giving "b, a2,
    // interceptor".
    assertEquals("b, a2, interceptor",
        ((CoroutineContext) context).fold("", DataStoreLambda.ACCUMULATE_PREFS));
    // An empty Kotlin collection, so kind 9 can be handed the collection itself as an element.
    AbstractCollection<Object> empty = new AbstractCollection<>() {
      @Override
      public int getSize() {
        return 0;
      }

      @Override
      public Iterator<Object> iterator() {
        return Collections.emptyIterator();
      }
    };
    // Kind 9 prints the collection itself as "(this Collection)" and any other element by its
    // text, so 7 gives "7".
    assertEquals("(this Collection)", new DataStoreCallback(9, empty).invoke(empty));
    assertEquals("7", new DataStoreCallback(9, empty).invoke(7));
    // Kind 11 puts its captured text first: "  " plus "line" gives "  line".
    assertEquals("  line", new DataStoreCallback(11, "  ").invoke("line"));
    // Kind 12 slices "abcdef" by the closed range 1..3, indices 1, 2 and 3, giving "bcd".
    assertEquals("bcd", new DataStoreCallback(12, "abcdef").invoke(new IntRange(1, 3)));
  }

  @Test
  public void remainingBranchesRunOnTheirStandIns() {
    j5.p_2 job = new j5.p_2();
    // Handed an update message, UPDATE_SCOPE completes the message's waiting job with a failed
    // state whose cause is a CancellationException.
    DataStoreLambda.UPDATE_SCOPE.invoke(new y0.s0_2(job), null);
    assertTrue(((j5.r_2) job.state).cause instanceof java.util.concurrent.CancellationException);
    // PATH_SCOPE normalizes the path's text: "/a/./b/../c" loses "." and the "b/.." pair to become
    // "/a/c".
    assertEquals("/a/c", ((y0.b1_2) DataStoreLambda.PATH_SCOPE
        .invoke(new r5.q_2("/a/./b/../c"), new r5.j_2())).path);

    // The opener yields a closeable that records "closed"; it is only opened when j.a() is first
    // called.
    y0.q0_2 store = new y0.q0_2(() -> (a1.i_2) () -> delivered.add("closed"));
    Throwable cause = new Throwable();
    new DataStoreCallback(5, store).invoke(cause);
    // With the resource still unopened, the kind-5 call closes nothing.
    assertTrue(delivered.isEmpty());
    // Opening the resource now gives the next kind-5 call something to close.
    store.j.a();
    new DataStoreCallback(5, store).invoke(null);
    // After the second call, with null, h's last message still carries the first cause, and the
    // resource was closed exactly once.
    assertSame(cause, ((y0.r0_2) store.h.last).cause);
    assertEquals(List.of("closed"), delivered);

    View view = new View(app);
    view.setTransitionName("hero");
    // Kind 6 is true when the entry's view has a transition name found in the captured list;
    // "hero" is there.
    assertEquals(true, new DataStoreCallback(6, List.of("hero"))
        .invoke(new AbstractMap.SimpleEntry<>("k", view)));

    u5.p_2 owner = new u5.p_2() {
      @Override
      public void d() {
        delivered.add("failed");
      }
    };
    owner.e = () -> delivered.add("pending");
    new DataStoreCallback(13, owner).invoke(true);
    new DataStoreCallback(13, owner).invoke(false);
    // Kind 13 runs the pending action on true and calls d() on false, adding "pending" then
    // "failed" after "closed".
    assertEquals(List.of("closed", "pending", "failed"), delivered);

    e1.p_2 transition = new e1.p_2();
    transition.c = new e1.j1_2();
    transition.m = new Object();
    // No assertion follows, so this only shows that kind 15 returns without throwing on this
    // holder.
    new DataStoreInitializer(transition, 15, null).invoke();
    w1.a_2 holder = new w1.a_2();
    e0.a_2 value = new e0.a_2();
    holder.d = (y1.a_2) delivered::add;
    new DataStoreInitializer(holder, 16, value).invoke();
    // Kind 16 hands the value to the holder's delegate, which records it fourth, at index 3, after
    // closed, pending and failed.
    assertSame(value, delivered.get(3));
  }
}
