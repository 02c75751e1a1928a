/*
 * Packs several unrelated one-argument callbacks into one Kotlin function, with the constructor's
 * kind choosing the branch and target supplying the object that branch works on. Kinds 0 and 4
 * forward an error to an executor. Kinds 7 and 8 test an Android permission. Kinds 9, 11 and 12 do
 * string work, kind 6 tests collection membership, and kind 5 and the default branch react to a
 * completion. checkPermission, failExecutor and dispatchError repeat single branches with typed
 * parameters, so the kind given at construction decides which of them fits.
 */
package datastore;

import a1.i_2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.lifecycle.k0_2;

import app.bluetooth.spp.BluetoothSppPlugin;
import app.bluetooth.spp.BluetoothStateListener;
import app.task.ResultTask;
import app.task.TaskController;

import f0.t_2;

import kotlin.collections.AbstractCollection;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import java.util.Collection;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import y0.q0_2;
import y0.r0_2;

public final class DataStoreCallback extends Lambda implements Function1 {
    /**
     * Each branch casts target to its own type, so kind and target must be paired by whoever
     * constructs this. Kind 10 and any value above 12 fall to invoke's default Boolean branch.
     */
    public final int kind;
    public final Object target;

    /**
     * super(1) declares an arity of one to the Kotlin Lambda base, matching Function1.invoke.
     */
    public DataStoreCallback(int kind, Object target) {
        super(1);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object p) {
        switch (kind) {
            case 0 -> {
                k0.j_2 e = (k0.j_2) p;
                f4.a_2.H(e, "e");
                ResultController owner = (ResultController) target;
                // The runnable is queued on the owner's executor, and invoke returns Unit at once
                // without waiting for the error to reach the callback; dispatchError kind 0 does
                // the same.
                owner.executor().execute(new DataStoreRunnable(owner, e, 0));
                return Unit.INSTANCE;
            }
            case 1 -> {
                k0.e_2 e = (k0.e_2) p;
                f4.a_2.H(e, "e");
                ((create.CreateController) target).getClass();
                f4.a_2.d1("executor");
                throw null;
            }
            case 2 -> {
                k0.e_2 e = (k0.e_2) p;
                f4.a_2.H(e, "e");
                ((register.RegisterController) target).getClass();
                f4.a_2.d1("executor");
                throw null;
            }
            case 3 -> {
                k0.j_2 e = (k0.j_2) p;
                f4.a_2.H(e, "e");
                androidx.datastore.preferences.protobuf.h_2.A(target);
                throw null;
            }
            case 4 -> {
                k0.j_2 e = (k0.j_2) p;
                f4.a_2.H(e, "e");
                TaskController handler = (TaskController) target;
                handler.executor().execute(new ResultTask(handler, e, 0));
                return Unit.INSTANCE;
            }
            case 5 -> {
                Throwable th = (Throwable) p;
                // A non-null throwable is posted to target.h as an r0_2 before the close check;
                // with null, only the close check runs.
                if (th != null) {
                    ((q0_2) target).h.q(new r0_2(th));
                }
                q0_2 store = (q0_2) target;
                if (store.j.g != k0_2.l) {
                    ((i_2) store.j.a()).close();
                }
                return Unit.INSTANCE;
            }
            case 6 -> {
                Map.Entry entry = (Map.Entry) p;
                f4.a_2.H(entry, "entry");
                Collection<View> collection = (Collection<View>) target;
                // The boxed Boolean is true when t_2.d of the entry's View value is among the
                // target views.
                return CollectionsKt.contains(collection, t_2.d((View) entry.getValue()));
            }
            case 7 -> {
                String permission = (String) p;
                f4.a_2.H(permission, "p");
                Context ctx = ((BluetoothSppPlugin) target).context;
                // The plugin's context may be null, and only a non-null one is asked about the
                // permission. The result is true just for PERMISSION_GRANTED, so PERMISSION_DENIED
                // gives false.
                if (ctx != null) {
                    return ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                }
                f4.a_2.d1("context");
                throw null;
            }
            case 8 -> {
                String permission = (String) p;
                f4.a_2.H(permission, "it");
                Context context = ((BluetoothStateListener) target).context;
                f4.a_2.H(context, "context");
                return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
            case 9 -> {
                Object elem = p;
                // Reference comparison catches a collection that holds itself, and prints a marker
                // instead of calling its toString, which would recurse without end.
                if (elem == (AbstractCollection) target) {
                    return "(this Collection)";
                }
                return String.valueOf(elem);
            }
            case 11 -> {
                String line = (String) p;
                f4.a_2.H(line, "line");
                return androidx.datastore.preferences.protobuf.h_2.s(new StringBuilder(), (String) target, line);
            }
            case 12 -> {
                IntRange it = (IntRange) p;
                f4.a_2.H(it, "it");
                // Takes the characters covered by the inclusive range: target "bluetooth" with
                // 0..3 yields "blue".
                return StringsKt.substring((CharSequence) target, it);
            }
            default -> {
                // Unboxing means p must be a non-null Boolean. True runs the pending action in
                // owner.e if one is set; false calls owner.d() instead.
                boolean success = (Boolean) p;
                u5.p_2 owner = (u5.p_2) target;
                if (success) {
                    u5.j_2 pending = owner.e;
                    if (pending != null) {
                        pending.a();
                    }
                } else {
                    owner.d();
                }
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Typed form of invoke kinds 7 and 8. Kind 7 reads the plugin's nullable context, and any
     * other kind treats target as a BluetoothStateListener, so a mismatched target fails the cast.
     */
    public final Boolean checkPermission(String permission) {
        return switch (kind) {
            case 7 -> {
                f4.a_2.H(permission, "p");
                BluetoothSppPlugin plugin = (BluetoothSppPlugin) target;
                Context ctx = plugin.context;
                if (ctx != null) {
                    yield ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                }
                f4.a_2.d1("context");
                throw null;
            }
            default -> {
                f4.a_2.H(permission, "it");
                BluetoothStateListener listener = (BluetoothStateListener) target;
                Context ctx = listener.context;
                f4.a_2.H(ctx, "context");
                yield ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        };
    }

    /**
     * Typed form of invoke kinds 1 and 2: kind 1 expects a CreateController target and any other
     * kind a RegisterController.
     */
    public final void failExecutor(k0.e_2 e) {
        switch (kind) {
            case 1 -> {
                f4.a_2.H(e, "e");
                ((create.CreateController) target).getClass();
                f4.a_2.d1("executor");
                throw null;
            }
            default -> {
                f4.a_2.H(e, "e");
                ((register.RegisterController) target).getClass();
                f4.a_2.d1("executor");
                throw null;
            }
        }
    }

    /**
     * Typed form of invoke kinds 0, 3 and 4; every kind other than 0 and 3 takes the
     * TaskController path and posts a ResultTask with kind 0.
     */
    public final void dispatchError(k0.j_2 e) {
        switch (kind) {
            case 0 -> {
                f4.a_2.H(e, "e");
                ResultController handle = (ResultController) target;
                handle.executor().execute(new DataStoreRunnable(handle, e, 0));
            }
            case 3 -> {
                f4.a_2.H(e, "e");
                androidx.datastore.preferences.protobuf.h_2.A(target);
                throw null;
            }
            default -> {
                f4.a_2.H(e, "e");
                TaskController handler = (TaskController) target;
                handler.executor().execute(new ResultTask(handler, e, 0));
            }
        }
    }
}
