/*
 * Kind 0 gives threads named bluetooth_spp-io, and any other kind gives bluetooth_spp-timeout; all
 * of them are daemons, so idle executor threads do not keep the process running.
 */
package app.bluetooth.spp;

import java.util.concurrent.ThreadFactory;

/** Daemon threads for the plugin's io and timeout executors. */
public final class ThreadFactoryNamed implements ThreadFactory {
    public final int kind;

    public ThreadFactoryNamed(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // Every thread from one factory gets the same name, so the names tell the executors apart
        // but not the threads.
        switch (kind) {
            case 0:
                {
                    Thread thread = new Thread(runnable, "bluetooth_spp-io");
                    thread.setDaemon(true);
                    return thread;
                }
            default:
                {
                    Thread thread = new Thread(runnable, "bluetooth_spp-timeout");
                    thread.setDaemon(true);
                    return thread;
                }
        }
    }
}
