package datastore;

import k0.j_2;

import l4.p_2;

/**
 * Delivers the stored j_2 to the owner's callback. Both kind values do the same thing, so kind
 * does not change behaviour here.
 */
public final class DataStoreRunnable implements Runnable {
    public final int kind;
    public final ResultController owner;
    public final j_2 callback;

    public DataStoreRunnable(ResultController owner, j_2 callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                ResultController target = owner;
                j_2 error = callback;
                ((p_2) target.callback()).a(error);
            }
            default -> {
                ResultController target = owner;
                j_2 error = callback;
                ((p_2) target.callback()).a(error);
            }
        }
    }
}
