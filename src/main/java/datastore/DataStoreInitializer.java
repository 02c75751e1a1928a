/*
 * Runs one of many zero-argument actions chosen by kind, using first and second as its inputs.
 * invoke returns a File for kind 14 and otherwise calls dispatch and returns Unit. In dispatch,
 * most kinds wrap second in a new runnable queued on the executor of the ResultController or
 * TaskController held in first. Kind 17 and the default branch instead report a connection or
 * write outcome to a Flutter MethodChannel.Result, with the error mapped to a string code and a
 * detail message.
 */
package datastore;

import android.content.Context;
import android.util.Log;

import app.bluetooth.spp.ConnectionClosedException;
import app.task.ResultTask;
import app.task.TaskController;

import io.flutter.plugin.common.MethodChannel;

import e1.j1_2;
import e1.p_2;
import e1.w0_2;

import j0.q_2;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

import k0.i_2;
import k0.j_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class DataStoreInitializer extends Lambda implements Function0 {
    public final int kind;
    /**
     * Role depends on kind: for most kinds the controller whose executor is used, for kind 17 the
     * channel result, and for the default branch the write error, which may be null.
     */
    public final Object first;
    public final Object second;

    /**
     * The kind argument sits between the two objects, so call sites read as (first, kind, second).
     */
    public DataStoreInitializer(Object obj1, int kind, Object obj2) {
        // super(0) declares an arity of zero to the Kotlin Lambda base, matching Function0.invoke.
        super(0);
        this.kind = kind;
        this.first = obj1;
        this.second = obj2;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 14 -> {
                Context ctx = (Context) first;
                f4.a_2.G(ctx, "applicationContext");
                String storeName = ((b1.b_2) second).a;
                f4.a_2.H(storeName, "name");
                // Example: a store named "settings" becomes "settings.preferences_pb", placed at
                // datastore/settings.preferences_pb under the application context's files
                // directory.
                String fileName = storeName + ".preferences_pb";
                f4.a_2.H(fileName, "fileName");
                return new File(ctx.getApplicationContext().getFilesDir(), "datastore/" + fileName);
            }
            default -> {
                // Every kind except 14 reaches dispatch, so kind 14 never meets dispatch's default
                // branch, which would cast its Context to Throwable.
                dispatch();
                return Unit.INSTANCE;
            }
        }
    }

    public final void dispatch() {
        switch (kind) {
            // Kinds 0 to 3 queue work on the ResultController's executor. Kinds 0, 1 and 3 map to
            // DispatchRunnable kinds 1, 2 and 3, while kind 2 wraps the error in a
            // DataStoreRunnable of kind 1; nothing runs on the calling thread.
            case 0 -> {
                ResultController owner = (ResultController) first;
                Executor executor = owner.executor();
                q_2 value = (q_2) second;
                executor.execute(new runner.DispatchRunnable(owner, 1, value));
            }
            case 1 -> {
                ResultController owner = (ResultController) first;
                Executor executor = owner.executor();
                Ref.ObjectRef value = (Ref.ObjectRef) second;
                executor.execute(new runner.DispatchRunnable(owner, 2, value));
            }
            case 2 -> {
                ResultController owner = (ResultController) first;
                Executor executor = owner.executor();
                j_2 value = (j_2) second;
                executor.execute(new DataStoreRunnable(owner, value, 1));
            }
            case 3 -> {
                ResultController owner = (ResultController) first;
                Executor executor = owner.executor();
                i_2 value = (i_2) second;
                executor.execute(new runner.DispatchRunnable(owner, 3, value));
            }
            case 4 -> {
                ((create.CreateController) first).getClass();
                f4.a_2.d1("executor");
                throw null;
            }
            case 5, 6 -> {
                ((register.RegisterController) first).getClass();
                f4.a_2.d1("executor");
                throw null;
            }
            case 7 -> {
                androidx.datastore.preferences.protobuf.h_2.A(first);
                throw null;
            }
            case 8 -> {
                androidx.datastore.preferences.protobuf.h_2.A(first);
                throw null;
            }
            // Kinds 9 to 13 mirror this for a TaskController: 9, 10, 12 and 13 map to
            // DispatchRunnable kinds 12 to 15, and 11 posts a ResultTask of kind 1.
            case 9 -> {
                TaskController handler = (TaskController) first;
                Executor executor = handler.executor();
                q_2 value = (q_2) second;
                executor.execute(new runner.DispatchRunnable(handler, 12, value));
            }
            case 10 -> {
                TaskController handler = (TaskController) first;
                Executor executor = handler.executor();
                Ref.ObjectRef value = (Ref.ObjectRef) second;
                executor.execute(new runner.DispatchRunnable(handler, 13, value));
            }
            case 11 -> {
                TaskController handler = (TaskController) first;
                handler.executor().execute(new ResultTask(handler, (j_2) second, 1));
            }
            case 12 -> {
                TaskController handler = (TaskController) first;
                Executor executor = handler.executor();
                i_2 value = (i_2) second;
                executor.execute(new runner.DispatchRunnable(handler, 14, value));
            }
            case 13 -> {
                TaskController handler = (TaskController) first;
                Executor executor = handler.executor();
                Exception value = (Exception) second;
                executor.execute(new runner.DispatchRunnable(handler, 15, value));
            }
            case 15 -> {
                // The log line is written only when w0_2.L(Log.VERBOSE) is true; the rest of the
                // branch runs either way.
                if (w0_2.L(Log.VERBOSE)) {
                    Log.v("FragmentManager", "Animating to start");
                }
                p_2 transition = (p_2) first;
                Object view = transition.c;
                f4.a_2.C(transition.m);
                ((j1_2) view).getClass();
            }
            case 16 -> {
                w1.a_2 owner = (w1.a_2) first;
                // owner.d is cast to y1.a_2 and given second, as an e0.a_2, through b.
                Object delegate = owner.d;
                e0.a_2 value = (e0.a_2) second;
                ((y1.a_2) delegate).b(value);
            }
            case 17 -> {
                // Kind 17 always reports failure with the code "connect_failed"; it never calls
                // success.
                MethodChannel.Result result = (MethodChannel.Result) first;
                IOException t = (IOException) second;
                f4.a_2.H(t, "t");
                String msg = t.getMessage();
                // Falls back to the exception's class name when it has no message, so a bare
                // IOException reports the detail "IOException".
                String detail = msg != null ? msg : t.getClass().getSimpleName();
                result.error("connect_failed", detail, null);
            }
            default -> {
                // A null Throwable means success, and the result gets success(null). Any other value is
                // reported through error(code, detail, null).
                Throwable writeErr = (Throwable) first;
                if (writeErr == null) {
                    ((MethodChannel.Result) second).success(null);
                    return;
                }
                MethodChannel.Result result = (MethodChannel.Result) second;
                // ConnectionClosedException is tested before the other types, so it keeps
                // "not_connected" although it is an IOException.
                if (writeErr instanceof ConnectionClosedException) {
                    String msg = writeErr.getMessage();
                    String detail = msg != null ? msg : writeErr.getClass().getSimpleName();
                    result.error("not_connected", detail, null);
                } else {
                    // Example: an IllegalArgumentException with message "bad address" gives
                    // error("invalid_argument", "bad address", null), while a plain
                    // RuntimeException maps to "unknown".
                    String errorCode = writeErr instanceof SecurityException ? "permission_denied" :
                            writeErr instanceof IllegalArgumentException ? "invalid_argument" :
                            writeErr instanceof IOException ? "io_error" : "unknown";

                    String msg = writeErr.getMessage();
                    String detail = msg != null ? msg : writeErr.getClass().getSimpleName();
                    result.error(errorCode, detail, null);
                }
            }
        }
    }
}
