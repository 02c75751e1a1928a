/*
 * Built from an already connected socket. The constructor sets up a single-thread writer executor,
 * a WriteLoop over the output stream and a ReadLoop over the input stream. It creates the reader
 * thread but does not start it. close sets both loops' closed flags before closing the socket, so
 * the read loop does not report the resulting IOException as a close.
 */
package app.bluetooth.spp;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One open SPP connection: the socket plus the reader and writer that move bytes over it. Closing
 * it ends both directions.
 */
public final class SppConnection {
    public final String id;
    public final BluetoothSocket socket;
    public final ExecutorService writer;
    public final WriteLoop writeLoop;
    public final ReadLoop readLoop;
    public final Thread readerThread;

    public SppConnection(String id, BluetoothSocket socket, DataCallback onData, DataCallback onClosed)
            throws IOException {
        this.id = id;
        this.socket = socket;
        writer = Executors.newSingleThreadExecutor(new WriterThreadFactory(this));
        OutputStream outputStream = socket.getOutputStream();
        f4.a_2.G(outputStream, "getOutputStream(...)");
        OutputHolder output = new OutputHolder(outputStream);
        f4.a_2.G(writer, "writer");
        writeLoop = new WriteLoop(output, writer);
        InputStream inputStream = socket.getInputStream();
        f4.a_2.G(inputStream, "getInputStream(...)");
        readLoop = new ReadLoop(inputStream, onData, onClosed);
        String name = "bluetooth_spp-read-".concat(id);
        Thread thread = new Thread(readLoop, name);
        // A daemon thread, so a read blocked on the socket does not keep the process alive.
        thread.setDaemon(true);
        readerThread = thread;
    }

    public final void close() {
        // Flags are set before the socket closes so the reader treats the failure as deliberate
        // and later writes fail with ConnectionClosedException.
        this.readLoop.closed = true;
        writeLoop.closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        // shutdown stops new tasks from being accepted but does not interrupt queued ones.
        writer.shutdown();
    }
}
