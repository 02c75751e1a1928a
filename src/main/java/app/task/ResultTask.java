/*
 * Runnable that passes its result to a on the owner's target; both kind values run the same call,
 * so kind changes nothing.
 */
package app.task;

import k0.j_2;

public final class ResultTask implements Runnable {
    public final int kind;

    public final ResultDispatcher owner;
    public final j_2 result;

    public ResultTask(ResultDispatcher owner, j_2 result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.target().a(result);
                return;
            default:
                owner.target().a(result);
                return;
        }
    }
}
