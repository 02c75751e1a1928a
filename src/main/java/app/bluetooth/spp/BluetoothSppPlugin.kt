/*
 * Exposes Android Bluetooth Classic adapter queries, enabling, bonding and RFCOMM connections to
 * Dart over one method channel and three event channels. onAttachedToEngine builds the channels,
 * listeners and executors, and onDetachedFromEngine takes them apart, setting detached first so
 * work that finishes later is dropped or closed instead of published. A connect call validates its
 * arguments, reserves the id in the registry and hands a ConnectTask to the pool;
 * registerConnection later moves that id from reserved to open, replies and starts the reader.
 * Writes and disconnects look the id up under the registry lock, and replies from worker threads
 * in this code reach Dart through postEvent or sendEvent, which re-check detached on the main
 * thread.
 */
package app.bluetooth.spp

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import datastore.DataStoreCallback
import datastore.DataStoreInitializer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService

/**
 * Bluetooth Classic Serial Port Profile (SPP / RFCOMM).
 *
 * Thread model:
 *  - Method-channel handlers run on the platform thread. Anything that
 *    can block is handed to a cached thread pool; replies/events are
 *    posted back to the main thread.
 *  - Each connection has its own reader thread and writer executor; the
 *    ConnectionRegistry holds the open connections and reserved ids.
 *  - Teardown: onDetachedFromEngine drains the registry synchronously
 *    and runs the closing work on the pool, or on a separate thread
 *    when no pool is left.
 */
@SuppressLint("MissingPermission")
class BluetoothSppPlugin :
    FlutterPlugin,
    MethodCallHandler,
    ActivityAware,
    ActivityResultListener {
    /**
     * Application context from the engine binding; being lateinit, any use before
     * onAttachedToEngine throws, and that includes every read of the bluetoothAdapter getter.
     */
    internal lateinit var context: Context

    // --- Engine-attachment scoped wiring ---------------------------
    private var methodChannel: MethodChannel? = null
    /**
     * Each event channel gets its stream handler in onAttachedToEngine and has it cleared before
     * the field is nulled on detach.
     */
    private var adapterStateChannel: EventChannel? = null
    private var discoveryChannel: EventChannel? = null
    private var connectionsChannel: EventChannel? = null
    /**
     * Both listeners are BluetoothStateListener instances built with different last arguments;
     * detach calls unregisterStateReceiver on the first and stopDiscovery(true) on the second.
     */
    private var adapterStateReceiver: BluetoothStateListener? = null
    private var discoveryReceiver: BluetoothStateListener? = null

    // Cached pool for blocking work.
    private var executor: ExecutorService? = null

    // Single timer thread.
    @JvmField
    internal var scheduledExecutor: ScheduledExecutorService? = null

    /**
     * Read on the main thread by EventDispatch for payload events; nulled on detach, and while it
     * is null payload events are not delivered.
     */
    @JvmField
    var eventSink: EventChannel.EventSink? = null

    // Volatile (cross-thread): set by onDetachedFromEngine on the
    // platform thread, read by worker threads.
    @Volatile
    @JvmField
    internal var detached = false

    // --- Activity scope ------------------------------------------------
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Result of a requestEnable call waiting for onActivityResult. Only one can be pending, since
     * requestEnable replies busy while it is set. It is cleared by onActivityResult,
     * onDetachedFromActivity, a SecurityException from startActivityForResult, or engine detach,
     * which drops it without a reply.
     */
    private var pendingEnableResult: Result? = null

    /**
     * Main-looper handler; sendEvent and postEvent post through it so channel replies and events
     * from worker threads are delivered on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Open connections and reserved ids, guarded by the registry lock.
    @JvmField
    val connectionRegistry = ConnectionRegistry(10)

    /**
     * Drained under its own monitor in onDetachedFromEngine, and each drained id is passed to
     * connectionRegistry.discard on the teardown runnable.
     */
    @JvmField
    internal val pendingIds = Collections.synchronizedSet(HashSet<String>())

    // Per-bond one-shot receivers keyed by device address.
    @JvmField
    internal val bondReceivers = HashMap<String, BroadcastReceiver>()

    /**
     * Looked up fresh on every read instead of cached. It is null when there is no
     * BluetoothManager or no adapter, which callers turn into -1, false, a no-op, or a
     * bluetooth_unavailable error.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() {
            // The safe cast yields null rather than throwing when the service is missing or of
            // another type.
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            return manager?.adapter
        }

    // --- FlutterPlugin ---------------------------------------------------

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        // Reset because a previous detach left it true, and EventDispatch drops everything while
        // it is set.
        detached = false
        // A fresh pool and timer thread are built on each attach, because detach shuts both down
        // and nulls the fields.
        executor = Executors.newCachedThreadPool(ThreadFactoryNamed(0))
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor(
            ThreadFactoryNamed(1),
        )

        // Every method call arrives at onMethodCall on the platform thread.
        methodChannel = MethodChannel(
            binding.binaryMessenger,
            "dev.example/bluetooth_spp/methods",
        ).apply { setMethodCallHandler(this@BluetoothSppPlugin) }

        // The listeners get a lambda, not an adapter value, so they read the adapter through the
        // getter each time they call it.
        adapterStateReceiver = BluetoothStateListener(context, { bluetoothAdapter }, 0)
        discoveryReceiver = BluetoothStateListener(context, { bluetoothAdapter }, 1)

        adapterStateChannel = EventChannel(
            binding.binaryMessenger,
            "dev.example/bluetooth_spp/adapter_state",
        ).apply { setStreamHandler(adapterStateReceiver) }

        discoveryChannel = EventChannel(
            binding.binaryMessenger,
            "dev.example/bluetooth_spp/discovery",
        ).apply { setStreamHandler(discoveryReceiver) }

        connectionsChannel = EventChannel(
            binding.binaryMessenger,
            "dev.example/bluetooth_spp/connections",
        ).apply {
            setStreamHandler(ReceiverBinding(this@BluetoothSppPlugin))
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Set before anything is drained. registerConnection re-reads it under the registry lock,
        // and EventDispatch checks it before delivering, so results that finish on other threads
        // after this point are closed or dropped.
        detached = true

        // Handlers are cleared before the fields are nulled so no further calls or stream
        // subscriptions reach this instance.
        methodChannel?.setMethodCallHandler(null)
        adapterStateChannel?.setStreamHandler(null)
        discoveryChannel?.setStreamHandler(null)
        connectionsChannel?.setStreamHandler(null)
        methodChannel = null
        adapterStateChannel = null
        discoveryChannel = null
        connectionsChannel = null
        eventSink = null

        adapterStateReceiver?.unregisterStateReceiver()
        discoveryReceiver?.stopDiscovery(true)
        adapterStateReceiver = null
        discoveryReceiver = null
        // Each bond receiver is unregistered on its own; an IllegalArgumentException for one that
        // is no longer registered is ignored so the remaining ones are still removed.
        bondReceivers.values.forEach { receiver ->
            try {
                context.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {
            }
        }
        bondReceivers.clear()
        // Dropped without a reply here, unlike onDetachedFromActivity, which answers it with
        // activity_unavailable.
        pendingEnableResult = null

        // The pending set and the registry are drained synchronously;
        // the closing work runs afterwards on the pool (or its own
        // thread when the pool is already gone).
        val pending = synchronized(pendingIds) {
            // Iterating a synchronizedSet needs its monitor held. The snapshot and the clear
            // happen under that one lock, so no id is lost between them.
            pendingIds.toList().also { pendingIds.clear() }
        }
        // Takes the open connections out of the registry here, on the platform thread; only
        // closing them is deferred to the teardown runnable.
        val connections = connectionRegistry.takeAll()
        // shutdownNow cancels queued timer tasks and interrupts the timer thread instead of
        // letting them run.
        scheduledExecutor?.shutdownNow()
        scheduledExecutor = null
        // The pool is moved into a local and the field is nulled before teardown runs. After this
        // point connect answers not_connected and disconnect closes inline.
        val engineExecutor = executor
        executor = null
        val teardown = Runnable {
            for (id in pending) connectionRegistry.discard(id)
            for (connection in connections) connection.close()
        }
        if (engineExecutor != null) {
            // execute comes before shutdown: shutdown still runs tasks already submitted but
            // rejects new ones, so the reverse order would lose the teardown.
            engineExecutor.execute(teardown)
            engineExecutor.shutdown()
        } else {
            // Without a pool, closing runs on a new thread so this platform-thread callback does
            // not block on socket close.
            Thread(teardown, "bluetooth_spp-teardown").start()
        }
    }

    // --- ActivityAware --------------------------------------------------

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        // Needed so the result of the enable dialog reaches onActivityResult.
        binding.addActivityResultListener(this)
    }

    /**
     * A config change removes the listener but keeps pendingEnableResult; once the reattach adds
     * the listener again, a later REQUEST_ENABLE result can still complete it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * A final detach answers any pending enable request with an error, since no result for it will
     * arrive through this binding.
     */
    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        pendingEnableResult?.error(
            "activity_unavailable",
            "Activity detached before the enable request finished",
            null,
        )
        pendingEnableResult = null
    }

    // --- Method dispatch (platform thread) --------------------------------

    override fun onMethodCall(call: MethodCall, result: Result) {
        // SecurityException and IllegalArgumentException thrown synchronously by any branch,
        // including normalizeAddress, parseUuid and the require checks, become permission_denied
        // and invalid_argument replies. Exceptions raised later on pool threads are not caught
        // here.
        try {
            when (call.method) {
                "permissionsStatus" -> result.success(getPermissionStatus())
                "adapterState" -> result.success(
                    bluetoothAdapter?.state ?: -1,
                )
                "isEnabled" -> result.success(bluetoothAdapter?.isEnabled ?: false)
                "requestEnable" -> requestEnable(result)
                "bondedDevices" -> {
                    // Bonded devices are listed even while Bluetooth is off; a null set becomes an
                    // empty list.
                    val adapter = ensureAdapter(result, requireEnabled = false) ?: return
                    val devices = adapter.bondedDevices ?: emptySet()
                    result.success(devices.map(::deviceToMap))
                }
                "bond" -> bond(call, result)
                "removeBond" -> removeBond(call, result)
                "cancelDiscovery" -> {
                    // With no adapter this is a no-op that still replies success.
                    bluetoothAdapter?.cancelDiscovery()
                    result.success(null)
                }
                "connect" -> connect(call, result)
                "write" -> write(call, result)
                "disconnect" -> disconnect(call, result)
                else -> result.notImplemented()
            }
        } catch (e: SecurityException) {
            result.error("permission_denied", e.message ?: e.javaClass.simpleName, null)
        } catch (e: IllegalArgumentException) {
            result.error("invalid_argument", e.message ?: e.javaClass.simpleName, null)
        }
    }

    // --- Permissions & adapter --------------------------------------------

    private fun getPermissionStatus(): Map<String, Any?> {
        // Only API 31 and above has a runtime connect permission. Below that the list is empty, so
        // connectGranted is true there because all() on an empty list is true.
        val requiredRuntime = if (Build.VERSION.SDK_INT >= 31) {
            listOf(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            emptyList()
        }
        // One scan-related permission per level: BLUETOOTH_SCAN on 31+, ACCESS_FINE_LOCATION on 29
        // and 30, ACCESS_COARSE_LOCATION below 29.
        val scan = if (Build.VERSION.SDK_INT >= 31) {
            Manifest.permission.BLUETOOTH_SCAN
        } else if (Build.VERSION.SDK_INT >= 29) {
            Manifest.permission.ACCESS_FINE_LOCATION
        } else {
            Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // Bound method reference used as the predicate for each permission name in the three
        // checks below.
        val checker = DataStoreCallback(7, this)::checkPermission
        // Scan permission first, then connect. For example, on API 31 with only connect granted,
        // missing is [BLUETOOTH_SCAN]. linkedMapOf keeps the keys in the order written.
        val all = (listOf(scan) + requiredRuntime).distinct()
        return linkedMapOf(
            "sdkInt" to Build.VERSION.SDK_INT,
            "connectGranted" to requiredRuntime.all(checker),
            "scanGranted" to listOf(scan).all(checker),
            "missing" to all.filterNot(checker),
        )
    }

    private fun requestEnable(result: Result) {
        val adapter = ensureAdapter(result, requireEnabled = false) ?: return
        // Already on replies true without showing any system UI.
        if (adapter.isEnabled) {
            result.success(true)
            return
        }
        val activity = activityBinding?.activity
        if (activity == null) {
            result.error(
                "activity_unavailable",
                "requestEnable needs a foreground activity",
                null,
            )
            return
        }
        if (pendingEnableResult != null) {
            result.error("busy", "An enable request is already showing", null)
            return
        }
        // Stored before the activity starts so onActivityResult can find it when the dialog
        // returns.
        pendingEnableResult = result
        try {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                REQUEST_ENABLE,
            )
        } catch (e: SecurityException) {
            // No request is showing; onMethodCall reports the denial.
            pendingEnableResult = null
            // Rethrown so onMethodCall turns it into permission_denied.
            throw e
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false lets other listeners handle request codes that are not ours; returning
        // true claims the result.
        if (requestCode != REQUEST_ENABLE) return false
        // A REQUEST_ENABLE result with nothing pending, because it was already answered or
        // dropped, is still claimed.
        val result = pendingEnableResult ?: return true
        pendingEnableResult = null
        // A non-OK result still counts as enabled when the adapter is on.
        val enabled = resultCode == Activity.RESULT_OK ||
            (bluetoothAdapter?.isEnabled == true)
        // For example, RESULT_CANCELED while the adapter is already on still replies true.
        result.success(enabled)
        return true
    }

    /** The adapter, or null after replying with why not. */
    private fun ensureAdapter(result: Result, requireEnabled: Boolean): BluetoothAdapter? {
        // Read once so both checks and the returned value refer to the same adapter.
        val adapter = bluetoothAdapter
        if (adapter == null) {
            result.error("bluetooth_unavailable", "This device has no Bluetooth adapter", null)
            return null
        }
        if (requireEnabled && !adapter.isEnabled) {
            result.error("bluetooth_disabled", "Bluetooth is off", null)
            return null
        }
        return adapter
    }

    /**
     * Replies true for a bonded device, busy while a bond with the same address is in flight, and
     * false if pairing cannot start. Otherwise nothing is replied here: the result goes to the
     * DiscoveryReceiver constructed with it.
     */
    private fun bond(call: MethodCall, result: Result) {
        // The address is validated before the adapter check, so a malformed address gets
        // invalid_argument even while Bluetooth is off.
        val address = normalizeAddress(call)
        val adapter = ensureAdapter(result, requireEnabled = true) ?: return
        val device = adapter.getRemoteDevice(address)

        // Already bonded counts as success.
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            result.success(true)
            return
        }
        // Keyed by the normalized address, so "aa:bb:cc:dd:ee:ff" and "AA:BB:CC:DD:EE:FF" count as
        // the same in-flight bond.
        if (bondReceivers.containsKey(address)) {
            result.error("busy", "Already bonding with $address", null)
            return
        }

        // The one-shot listener is registered before createBond().
        val receiver = DiscoveryReceiver(address, this, result, 0)
        // The map entry goes in before registration, so a second bond call for this address is
        // refused even before createBond runs.
        bondReceivers[address] = receiver
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        // Android 13+ takes an explicit export flag.
        val flags = if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the overload taking flags is used with RECEIVER_EXPORTED; earlier levels
            // use the two-argument overload.
            Context.RECEIVER_EXPORTED
        } else {
            null
        }
        if (flags != null) {
            context.registerReceiver(receiver, filter, flags)
        } else {
            context.registerReceiver(receiver, filter)
        }
        // SecurityException propagates to onMethodCall's error reply;
        // the entry and receiver are dropped first so a retry isn't busy.
        val pairingStarted = try {
            // A device already in BOND_BONDING counts as started without calling createBond again;
            // otherwise createBond's boolean decides.
            device.bondState == BluetoothDevice.BOND_BONDING || device.createBond()
        } catch (e: SecurityException) {
            bondReceivers.remove(address)
            try {
                context.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {
            }
            throw e
        }
        // When pairing did not start, the entry and receiver are removed so a retry is not refused
        // as busy, and the call replies false.
        if (!pairingStarted) {
            bondReceivers.remove(address)
            try {
                context.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {
            }
            result.success(false)
        }
    }

    private fun removeBond(call: MethodCall, result: Result) {
        val address = normalizeAddress(call)
        // Removing a bond does not require Bluetooth to be on, only an adapter.
        val adapter = ensureAdapter(result, requireEnabled = false) ?: return
        val device = adapter.getRemoteDevice(address)
        // Not bonded: nothing to remove.
        if (device.bondState == BluetoothDevice.BOND_NONE) {
            result.success(true)
            return
        }
        // Hidden API BluetoothDevice.removeBond, called via reflection.
        // SecurityException propagates to onMethodCall's
        // 'permission_denied' reply.
        var accepted = false
        try {
            val method = device.javaClass.getMethod("removeBond")
            // A null or non-Boolean return from the reflected call becomes false.
            accepted = method.invoke(device) as? Boolean ?: false
        } catch (e: InvocationTargetException) {
            // Unwrap a permission denial so it maps to 'permission_denied'.
            val cause = e.cause
            if (cause is SecurityException) throw cause
            // Any other failure keeps the false fallback.
        } catch (_: ReflectiveOperationException) {
            // Hidden API unavailable on this build — false fallback.
        }
        result.success(accepted)
    }

    // --- Connections --------------------------------------------------------

    private fun connect(call: MethodCall, result: Result) {
        // The id, address, service UUID and timeout are all checked here on the platform thread,
        // so bad input fails synchronously with invalid_argument.
        val id = call.argument<String>("id") ?: throw IllegalArgumentException("id is required")
        // Arguments are validated before the adapter is checked.
        val address = normalizeAddress(call)
        val uuidText = call.argument<String>("uuid")
            ?: "00001101-0000-1000-8000-00805F9B34FB"
        val serviceUuid = parseUuid(uuidText)
        // Number accepts either an Int or a Long from Dart; 0 or a negative value fails the
        // require below.
        val timeoutMs = (call.argument<Number>("timeoutMs")?.toLong()) ?: 15_000L
        require(timeoutMs > 0) { "timeoutMs must be positive" }

        val secure = call.argument<Boolean>("secure") ?: true
        val insecureFallback = call.argument<Boolean>("insecureFallback") ?: false
        val channelFallback = call.argument<Boolean>("channelFallback") ?: false
        // Order of socket kinds to try. secure=true, insecureFallback=true, channelFallback=true
        // gives [SECURE, INSECURE, CHANNEL_1_SECURE]; secure=false with channelFallback gives
        // [INSECURE, CHANNEL_1_INSECURE]. insecureFallback is ignored when secure is false.
        val sequence = ArrayList<SocketKind>()
        if (secure) {
            sequence.add(SocketKind.SECURE)
            if (insecureFallback) sequence.add(SocketKind.INSECURE)
        } else {
            sequence.add(SocketKind.INSECURE)
        }
        if (channelFallback) {
            sequence.add(if (secure) SocketKind.CHANNEL_1_SECURE else SocketKind.CHANNEL_1_INSECURE)
        }

        val adapter = ensureAdapter(result, requireEnabled = true) ?: return
        // The pool is null only after detach, which nulls the field.
        val pool = executor ?: run {
            result.error("not_connected", "Plugin is detached", null)
            return
        }
        // Reserve the id unless it is open or already reserved.
        val reserved = synchronized(connectionRegistry.lock) {
            // Checking open and reserved ids and adding the reservation in one locked block means
            // two connects with the same id cannot both reserve it.
            !connectionRegistry.connections.containsKey(id) &&
                !connectionRegistry.pending.contains(id) &&
                connectionRegistry.pending.add(id)
        }
        if (!reserved) {
            result.error(
                "invalid_argument",
                "Connection id '$id' is in use",
                null,
            )
            return
        }
        val device = adapter.getRemoteDevice(address)
        // The blocking connect runs on the pool.
        pool.execute(
            ConnectTask(
                this,
                id,
                adapter,
                device,
                serviceUuid,
                sequence,
                timeoutMs,
                result,
            ),
        )
    }

    /**
     * Publishes a connected socket under an id that connect reserved. On success the id moves from
     * pending to open, the reply is posted and the reader starts. On detach or a failure building
     * the connection, the socket is closed and the reservation discarded.
     */
    fun registerConnection(id: String, socket: BluetoothSocket, result: Result) {
        if (detached) {
            // Teardown already drained the registry: close and drop the
            // reserved id.
            try {
                socket.close()
            } catch (_: IOException) {
            }
            connectionRegistry.discard(id)
            return
        }
        // If building the connection throws IOException, the socket is closed, the reservation is
        // dropped and the failure is posted to the main thread together with the result.
        val connection = try {
            SppConnection(
                id,
                socket,
                DataCallback(this, id, 0),
                DataCallback(this, id, 1),
            )
        } catch (e: IOException) {
            try {
                socket.close()
            } catch (_: IOException) {
            }
            connectionRegistry.discard(id)
            postEvent(DataStoreInitializer(result, 17, e))
            return
        }
        // Publish the connection before replying and before the reader
        // starts.
        // detached is read again under the lock: teardown sets it before takeAll, so a detach
        // that came after the check above either drains this connection or closes it here.
        val published = synchronized(connectionRegistry.lock) {
            // check throws IllegalStateException if the id is already open, which connect's
            // reservation normally rules out.
            check(!connectionRegistry.connections.containsKey(id)) {
                "Connection id '$id' is already in use"
            }
            // Removed whether or not the connection is published, so the reservation is released
            // either way.
            connectionRegistry.pending.remove(id)
            val open = !detached
            if (open) connectionRegistry.connections[id] = connection
            open
        }
        // Closed outside the lock so a blocking close does not hold up other users of the
        // registry.
        if (!published) {
            connection.close()
            return
        }
        // The reply is queued on the main handler before the reader thread starts, so anything
        // posted through this plugin's handler after the start is queued behind it.
        postEvent(ResultAction(result, 0))
        connection.readerThread.start()
    }

    private fun disconnect(call: MethodCall, result: Result) {
        val id = call.argument<String>("id") ?: throw IllegalArgumentException("id is required")
        // Removing the connection under the lock first means a concurrent write finds no
        // connection and replies not_connected.
        val connection = synchronized(connectionRegistry.lock) {
            connectionRegistry.connections.remove(id)
        } ?: run {
            result.error("not_connected", "No open connection '$id'", null)
            return
        }
        // Close on the pool (closing can block), then reply on the main
        // thread; without a pool, close inline.
        val pool = executor
        // With no pool after detach, the close blocks the platform thread briefly instead of being
        // skipped.
        if (pool == null) {
            connection.close()
            result.success(null)
            return
        }
        // The reply is posted only after close returns, so Dart learns of the disconnect once the
        // socket is closed.
        pool.execute {
            connection.close()
            postEvent(ResultAction(result, 1))
        }
    }

    private fun write(call: MethodCall, result: Result) {
        val id = call.argument<String>("id") ?: throw IllegalArgumentException("id is required")
        val bytes = call.argument<ByteArray>("bytes") ?: throw IllegalArgumentException(
            "bytes is required",
        )
        // Only the lookup is under the lock; queuing and writing happen outside it.
        val connection = synchronized(connectionRegistry.lock) {
            connectionRegistry.connections[id]
        }
        if (connection == null) {
            result.error("not_connected", "No open connection '$id'", null)
            return
        }
        // DataStoreInitializer's default kind replies success, or the error's code.
        val onComplete: (Throwable?) -> Unit = { error ->
            postEvent(DataStoreInitializer(error, -1, result))
        }
        // Queue on the connection's writer; a closed or shut-down writer
        // completes with ConnectionClosedException.
        val writer = connection.writeLoop
        // A writer whose executor is shut down after the closed check throws
        // RejectedExecutionException, and both paths end in the same ConnectionClosedException.
        val failure = if (writer.closed) {
            ConnectionClosedException()
        } else {
            try {
                writer.executor.execute { writer.write(bytes, onComplete) }
                // Returning here skips the failure path; on success, completion comes later from
                // writer.write calling onComplete.
                return
            } catch (_: RejectedExecutionException) {
                ConnectionClosedException()
            }
        }
        // Failures also go through onComplete, so the error reply is posted to the main thread
        // like a normal completion.
        onComplete(failure)
    }

    // --- Event delivery (any thread → main thread) ----------

    fun sendEvent(id: String, event: String, value: Any?) {
        val payload = hashMapOf<String, Any?>(
            "id" to id,
            "event" to event,
        )
        // For example, sendEvent("a", "data", bytes) gives {id=a, event=data, bytes=...}; any
        // other event name puts the value under "error".
        payload[if (event == "data") "bytes" else "error"] = value
        mainHandler.post(
            EventDispatch(payload = payload, plugin = this),
        )
    }

    /**
     * Runs the block on the main thread unless the plugin has been detached by then.
     */
    fun postEvent(block: () -> Any?) {
        mainHandler.post(EventDispatch(plugin = this, target = block))
    }

    // Runs on the main thread; delivers an event or runs a reply block
    // unless the plugin has been detached in the meantime.
    private class EventDispatch private constructor(
        private val plugin: BluetoothSppPlugin,
        private val payload: Map<String, Any?>?,
        private val target: (() -> Any?)?,
    ) : Runnable {
        constructor(plugin: BluetoothSppPlugin, payload: Map<String, Any?>) :
            this(plugin, payload, null)

        constructor(plugin: BluetoothSppPlugin, target: () -> Any?) :
            this(plugin, null, target)

        /**
         * Payload events need a sink and are dropped silently when none is set; reply blocks run
         * whether or not a sink exists. After detach, neither runs.
         */
        override fun run() {
            val sink = plugin.eventSink
            if (plugin.detached) return
            val current = payload
            if (current != null) {
                sink?.success(current)
            } else {
                target?.invoke()
            }
        }
    }

    companion object {
        /**
         * Identifies the enable dialog's result in onActivityResult.
         */
        private const val REQUEST_ENABLE = 21328

        /**
         * Trims and uppercases the "address" argument, then validates it.
         */
        private fun normalizeAddress(call: MethodCall): String {
            val raw = call.argument<String>("address")
                ?: throw IllegalArgumentException("address is required")
            // For example, " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF" before matching; the
            // error message quotes the raw input.
            val normalized = raw.trim().uppercase()
            require(AddressFormat.pattern.matches(normalized)) { "Invalid Bluetooth address: '$raw'" }
            return normalized
        }

        /**
         * Accepts the canonical 128-bit form or a short form (expanded
         * onto the Bluetooth base UUID).
         */
        private fun parseUuid(value: String): UUID {
            val text = value.trim()
            // Canonical input is parsed as it is, after trimming.
            if (UuidFormat.canonical.matches(text)) return UUID.fromString(text)
            // The first captured group of a short form is left-padded to eight digits and
            // uppercased; a captured "1101" becomes "00001101", giving
            // 00001101-0000-1000-8000-00805F9B34FB.
            val match = UuidFormat.shortForm.matchEntire(text)
                ?.groupValues
                ?.get(1)
                ?.padStart(8, '0')
                ?.uppercase()
            require(match != null) { "Invalid service UUID: '$value'" }
            return UUID.fromString("$match-0000-1000-8000-00805F9B34FB")
        }

        /** The device's fields as the channels send them. */
        @JvmStatic
        fun deviceToMap(device: BluetoothDevice): HashMap<String, Any?> = hashMapOf(
            "address" to device.address,
            "name" to device.name,
            "type" to device.type,
            "bondState" to device.bondState,
        )

        /** Creates the socket for one connect attempt of the given kind. */
        @JvmStatic
        fun createSocket(device: BluetoothDevice, serviceUuid: UUID, kind: SocketKind): BluetoothSocket = when (kind) {
            // SECURE and INSECURE resolve the RFCOMM channel from the service UUID.
            SocketKind.SECURE -> device.createRfcommSocketToServiceRecord(serviceUuid)
            SocketKind.INSECURE -> device.createInsecureRfcommSocketToServiceRecord(serviceUuid)
            // Channel 1 variants go through hidden methods via reflection.
            SocketKind.CHANNEL_1_SECURE, SocketKind.CHANNEL_1_INSECURE -> {
                // The method is looked up with a primitive int parameter. Reflection failures such
                // as NoSuchMethodException or InvocationTargetException are not caught here and
                // reach the caller.
                val method = device.javaClass.getMethod(
                    if (kind == SocketKind.CHANNEL_1_SECURE) {
                        "createRfcommSocket"
                    } else {
                        "createInsecureRfcommSocket"
                    },
                    Int::class.javaPrimitiveType,
                )
                // The argument 1 selects RFCOMM channel 1; the serviceUuid is not used for these
                // kinds.
                method.invoke(device, 1) as BluetoothSocket
            }
        }
    }
}
