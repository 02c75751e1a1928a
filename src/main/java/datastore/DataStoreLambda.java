/*
 * Bundles several two-argument functions chosen by kind, for data store and coroutine plumbing.
 * Kinds 0 to 4 run f through ControllerSupport.runUnlessCancelled with the given
 * CancellationSignal. Kind 5 fails a pending update, and kind 6 turns a path into a b1_2. Kinds 7
 * and 8 are fold steps over coroutine context elements, one building a display string and one
 * merging contexts. runWithSignal gives kinds 0 to 4 a typed entry point, and shared instances are
 * built once in the static block.
 */
package datastore;

import android.os.CancellationSignal;

import androidx.lifecycle.k0_2;

import j5.r_2;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import r5.j_2;
import r5.q_2;

import kotlin.coroutines.CombinedContext;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import y0.b1_2;
import y0.s0_2;

public final class DataStoreLambda extends Lambda implements Function2 {
    public static final DataStoreLambda ROOT_SCOPE;
    public static final DataStoreLambda ROOT_SCOPE_CANCEL;
    public static final DataStoreLambda UPDATE_SCOPE;
    public static final DataStoreLambda PATH_SCOPE;
    public static final DataStoreLambda ACCUMULATE_PREFS;
    public static final DataStoreLambda MERGE_CONTEXT;
    /**
     * Kinds 0 to 4 all behave alike, and any value above 7 takes the context-merging default
     * branch.
     */
    public final int kind;

    public DataStoreLambda(int kind) {
        // super(2) declares an arity of two to the Kotlin Lambda base, matching Function2.invoke.
        super(2);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        switch (kind) {
            // Kinds 0 through 4 share one body: f runs through runUnlessCancelled with cs, and
            // invoke then returns Unit.
            case 0 -> {
                CancellationSignal cs = (CancellationSignal) arg1;
                Function0 f = (Function0) arg2;
                f4.a_2.H(f, "f");
                controller.ControllerSupport.runUnlessCancelled(cs, f);
                return Unit.INSTANCE;
            }
            case 1 -> {
                CancellationSignal cs = (CancellationSignal) arg1;
                Function0 f = (Function0) arg2;
                f4.a_2.H(f, "f");
                controller.ControllerSupport.runUnlessCancelled(cs, f);
                return Unit.INSTANCE;
            }
            case 2 -> {
                CancellationSignal cs = (CancellationSignal) arg1;
                Function0 f = (Function0) arg2;
                f4.a_2.H(f, "f");
                controller.ControllerSupport.runUnlessCancelled(cs, f);
                return Unit.INSTANCE;
            }
            case 3 -> {
                CancellationSignal cs = (CancellationSignal) arg1;
                Function0 f = (Function0) arg2;
                f4.a_2.H(f, "f");
                controller.ControllerSupport.runUnlessCancelled(cs, f);
                return Unit.INSTANCE;
            }
            case 4 -> {
                CancellationSignal cs = (CancellationSignal) arg1;
                Function0 f = (Function0) arg2;
                f4.a_2.H(f, "f");
                controller.ControllerSupport.runUnlessCancelled(cs, f);
                return Unit.INSTANCE;
            }
            case 5 -> {
                s0_2 s0 = (s0_2) arg1;
                Throwable th = (Throwable) arg2;
                f4.a_2.H(s0, "msg");
                // A null cause is replaced, so the pending update is always completed with a
                // non-null throwable.
                if (th == null) {
                    th = new CancellationException("DataStore scope was cancelled before updateData could complete");
                }
                // getClass() on s0.b makes a null value fail with NullPointerException before O is
                // reached.
                j5.p_2 it = (j5.p_2) s0.b;
                it.getClass();
                it.O(new r_2(th, false));
                return Unit.INSTANCE;
            }
            case 6 -> {
                q_2 path = (q_2) arg1;
                j_2 ignored = (j_2) arg2;
                f4.a_2.H(path, "path");
                // The second argument only goes to the H check and plays no part in the result.
                f4.a_2.H(ignored, "<anonymous parameter 1>");
                return new b1_2(k0_2.m(path.toString(), true).toString());
            }
            case 7 -> {
                String str = (String) arg1;
                CoroutineContext.Element f = (CoroutineContext.Element) arg2;
                f4.a_2.H(str, "acc");
                f4.a_2.H(f, "element");
                // Fold step: starting from "", elements A then B give "A" and then "A, B", so no
                // leading separator appears.
                return str.length() == 0 ? f.toString() : str + ", " + f;
            }
            default -> {
                CoroutineContext acc = (CoroutineContext) arg1;
                CoroutineContext.Element element = (CoroutineContext.Element) arg2;
                f4.a_2.H(acc, "acc");
                f4.a_2.H(element, "element");
                // Removing the element's key first means an element whose key is already in acc
                // replaces the old entry instead of appearing twice.
                CoroutineContext left = acc.minusKey(element.getKey());
                EmptyCoroutineContext empty = EmptyCoroutineContext.INSTANCE;
                // Example: when acc holds only the element's own key, left becomes empty and the
                // element alone is returned.
                if (left == empty) {
                    return element;
                }
                ContinuationInterceptor.Key interceptor = ContinuationInterceptor.Key;
                // If left still holds an interceptor, it is taken out and added last, after the
                // element and the rest.
                ContinuationInterceptor cont = (ContinuationInterceptor) left.get(interceptor);
                if (cont == null) {
                    return new CombinedContext(left, element);
                }
                CoroutineContext withoutInterceptor = left.minusKey(interceptor);
                if (withoutInterceptor == empty) {
                    return new CombinedContext(element, cont);
                }
                // Example: acc = Job + Dispatcher with element Name gives left = Job + Dispatcher,
                // cont = Dispatcher and withoutInterceptor = Job, so the result is ((Job, Name),
                // Dispatcher).
                CombinedContext combined = new CombinedContext(withoutInterceptor, element);
                return new CombinedContext(combined, cont);
            }
        }
    }

    /**
     * Every kind takes the same path here, so kind does not change the outcome.
     */
    public final void runWithSignal(CancellationSignal cs, Function0 f) {
        switch (kind) {
            case 0 -> {
                f4.a_2.H(f, "f");
                controller.ControllerSupport.runUnlessCancelled(cs, f);
            }
            case 1 -> {
                f4.a_2.H(f, "f");
                controller.ControllerSupport.runUnlessCancelled(cs, f);
            }
            case 2 -> {
                f4.a_2.H(f, "f");
                controller.ControllerSupport.runUnlessCancelled(cs, f);
            }
            case 3 -> {
                f4.a_2.H(f, "f");
                controller.ControllerSupport.runUnlessCancelled(cs, f);
            }
            default -> {
                f4.a_2.H(f, "f");
                controller.ControllerSupport.runUnlessCancelled(cs, f);
            }
        }
    }

    static {
        // Kinds 1 to 3 have no shared instance and must be constructed directly.
        ROOT_SCOPE = new DataStoreLambda(0);
        ROOT_SCOPE_CANCEL = new DataStoreLambda(4);
        UPDATE_SCOPE = new DataStoreLambda(5);
        PATH_SCOPE = new DataStoreLambda(6);
        ACCUMULATE_PREFS = new DataStoreLambda(7);
        MERGE_CONTEXT = new DataStoreLambda(8);
    }
}
