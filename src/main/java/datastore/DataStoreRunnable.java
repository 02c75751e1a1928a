/*
 * Queued on a ResultController's executor, it passes the stored j_2 error to owner.callback().a
 * when run. Both kind branches make the same call, so kind does not change behavior.
 */
package datastore;

import k0.j_2;

public final class DataStoreRunnable implements Runnable {
    public final int kind;
    public final ResultController owner;
    public final j_2 error;

    public DataStoreRunnable(ResultController owner, j_2 error, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                owner.callback().a(error);
            }
            default -> {
                owner.callback().a(error);
            }
        }
    }
}
