/*
 * Drives one BLE GATT connection to the configured device through fixed phases (connecting, MTU
 * negotiation, service discovery, notification subscription, then ready and running) and bridges
 * it to a StreamRelay that consumes device notifications and produces outgoing frames. GATT work
 * runs on one private handler thread: binder callbacks are reposted there through dispatch, and
 * phase, operation, pending and relay are used only from it. Outgoing frames from send are bounded
 * by two semaphores and queued, and pump writes one frame at a time, control frames first,
 * advancing only when the write callback arrives. The setup steps arm timeouts keyed by the
 * operation counter, and stop tears everything down once, reports "stopped" and ends the thread.
 */
package cn.taldador.relay;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the sink the relay writes frames to and reports state through; close only posts a stop,
 * so teardown happens later on the handler thread.
 */
final class GattLink implements StreamRelay.Sink, AutoCloseable {

  /**
   * Receives a state name, the active stream count and an error code; every call comes from the
   * GATT handler thread.
   */
  interface State {
    void changed(String state, int streams, String error);
  }

  /**
   * RX under this service is written by this side and TX is notified by the device; CCCD is the
   * standard Client Characteristic Configuration descriptor used to switch notifications on.
   */
  static final UUID SERVICE =
      UUID.fromString("f18b1001-32d5-4c6e-9bf0-131428845dc0");
  static final UUID RX = UUID.fromString("f18b1002-32d5-4c6e-9bf0-131428845dc0");
  static final UUID TX = UUID.fromString("f18b1003-32d5-4c6e-9bf0-131428845dc0");
  static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  private final Context context;
  private final RelayRuntime.Config config;
  private final State observer;
  private final HandlerThread thread = new HandlerThread("taldador-relay-gatt");
  private final Handler handler;
  /**
   * Flips to false exactly once, in stop; posted tasks check it, so work queued before a stop
   * turns into a no-op.
   */
  private final AtomicBoolean alive = new AtomicBoolean(true);
  /**
   * Queue capacities equal the permits of controlSlots and dataSlots; send takes a permit before
   * offering and release returns it once the frame is written or discarded, so senders wait for
   * space instead of being refused.
   */
  private final ArrayBlockingQueue<byte[]> controls =
      new ArrayBlockingQueue<>(16);
  private final ArrayBlockingQueue<byte[]> data =
      new ArrayBlockingQueue<>(64);
  private final Semaphore controlSlots =
      new Semaphore(16);
  private final Semaphore dataSlots =
      new Semaphore(64);
  /**
   * Copies of notifications taken on the binder thread, drained on the handler thread; a full
   * queue stops the link.
   */
  private final ArrayBlockingQueue<byte[]> incoming =
      new ArrayBlockingQueue<>(128);
  /**
   * Keeps at most one drainIncoming task posted at a time.
   */
  private final AtomicBoolean drainScheduled = new AtomicBoolean();
  /**
   * Ensures many bad notifications post only one stop.
   */
  private final AtomicBoolean incomingFault = new AtomicBoolean();
  /**
   * Notifications that arrive before the relay exists, at most 8, replayed in arrival order once
   * subscription completes.
   */
  private final ArrayDeque<byte[]> early = new ArrayDeque<>();

  /**
   * Volatile because current() reads it from the binder thread in onCharacteristicChanged.
   */
  private volatile BluetoothGatt gatt;
  private BluetoothGattCharacteristic rx;
  private StreamRelay relay;
  /**
   * 23 is the default ATT MTU; the usable payload per packet is mtu - 3.
   */
  private int mtu = 23;
  /**
   * The frame whose write is in flight; while non-null, pump starts nothing new.
   */
  private byte[] pending;
  /**
   * Bumped whenever a timeout is armed or a step completes; a delayed check fires only if the
   * counter still holds the value it captured, so any later step cancels older timeouts.
   */
  private int operation;
  private String phase = "connecting";
  private int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
  private long pendingSince;
  private long writeCallbacks;
  private long writeBytes;
  private long writeMicros;
  private long maxWriteMicros;
  private long lastMetrics;

  GattLink(
      Context context,
      RelayRuntime.Config config,
      State observer
  ) {
    this.context = context.getApplicationContext();
    this.config = config;
    this.observer = observer;
    // The thread must be started first, since getLooper returns null for a thread that is not
    // running.
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  void connect() {
    // autoConnect is false, so this is a direct connection attempt, and TRANSPORT_LE forces a
    // low-energy link.
    handler.post(() -> {
      try {
        BluetoothManager manager = (BluetoothManager)
            context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null
            ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
          stop("bluetooth_off");
          return;
        }
        observer.changed("connecting", 0, "");
        gatt = adapter.getRemoteDevice(config.device).connectGatt(
            context,
            false,
            callbacks,
            BluetoothDevice.TRANSPORT_LE
        );
        if (gatt == null) {
          stop("gatt_unavailable");
          return;
        }
        // phase already starts as "connecting", so this timeout fires if no connected callback
        // arrives within 12 s.
        timeout("connecting", 12_000L);
      } catch (SecurityException e) {
        stop("bluetooth_permission_required");
      }
    });
  }

  /**
   * Example: the connect timeout captures operation 1; the connected callback arms the MTU timeout
   * as operation 2, so the first check sees 1 ≠ 2 and does nothing.
   */
  private void timeout(String expected, long milliseconds) {
    int expectedOperation = ++operation;
    handler.postDelayed(() -> {
      if (alive.get()
          && expectedOperation == operation
          && expected.equals(phase)) {
        stop("gatt_timeout_" + expected);
      }
    }, milliseconds);
  }

  /**
   * Rejects callbacks after stop, which nulls gatt, and callbacks from any other BluetoothGatt
   * instance.
   */
  private boolean current(BluetoothGatt candidate) {
    return alive.get() && candidate == gatt;
  }

  /**
   * Moves callback work onto the handler thread and turns a lost permission or any runtime failure
   * into a stop instead of an uncaught exception.
   */
  private void dispatch(Runnable action) {
    handler.post(() -> {
      try {
        action.run();
      } catch (SecurityException e) {
        stop("bluetooth_permission_revoked");
      } catch (RuntimeException e) {
        stop("gatt_operation_failed");
      }
    });
  }

  /**
   * Reached from onMtuChanged, from the 3-second MTU fallback, or directly when requestMtu is
   * refused.
   */
  private void discover() {
    phase = "discovering";
    if (!gatt.discoverServices()) {
      stop("discovery_rejected");
      return;
    }
    timeout(phase, 10_000L);
  }

  /**
   * Handles at most 32 notifications per pass and then reposts itself, so writes and timeouts
   * queued on the same thread can interleave with a burst.
   */
  private void drainIncoming() {
    if (!alive.get()) {
      incoming.clear();
      return;
    }
    for (int count = 0; count < 32; count += 1) {
      byte[] notification = incoming.poll();
      if (notification == null) break;
      // With mtu 247 the limit is 244 bytes, unless Wire.MAX_VALUE is smaller; the binder thread
      // checks only Wire.MAX_VALUE because mtu belongs to this thread.
      int maximumTransport =
          Math.min(mtu - 3, Wire.MAX_VALUE);
      if (notification.length > maximumTransport) {
        stop("invalid_notification");
        return;
      }
      StreamRelay active = relay;
      if (active != null) {
        active.receive(notification);
      } else if (early.size() >= 8) {
        stop("early_notification_overflow");
        return;
      } else {
        early.add(notification);
      }
    }
    // The flag is cleared before the recheck: a notification offered after the last poll, whose
    // own compareAndSet failed because the flag was still set, gets picked up here and not left in
    // the queue.
    drainScheduled.set(false);
    if (!incoming.isEmpty()
        && drainScheduled.compareAndSet(false, true)) {
      handler.post(this::drainIncoming);
    }
  }

  /**
   * Blocks the caller for up to 2 s waiting for queue space; returns false if the link is down, no
   * permit frees up, or the thread is interrupted.
   */
  @Override
  public boolean send(byte[] frame) {
    if (!alive.get()) {
      return false;
    }
    // DATA and CLOSE frames share the data queue, and every other kind goes to the control queue.
    // A frame needs at least two bytes.
    boolean control = (frame[1] & 0xff) != Wire.DATA
        && (frame[1] & 0xff) != Wire.CLOSE;
    Semaphore slots = control ? controlSlots : dataSlots;
    try {
      if (!slots.tryAcquire(2, TimeUnit.SECONDS)) {
        return false;
      }
      // stop may have run and drained the queues while this call waited, so the permit is handed
      // back instead of queuing a frame nobody will write.
      if (!alive.get()) {
        slots.release();
        return false;
      }
      if (!(control ? controls : data).offer(frame)) {
        slots.release();
        return false;
      }
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
      return false;
    }
    // Each accepted frame posts a pump; extra pumps return at once while a write is pending.
    handler.post(this::pump);
    return true;
  }

  /**
   * Classifies the frame exactly as send did, so the permit returns to the semaphore it came from.
   */
  private void release(byte[] frame) {
    boolean control = (frame[1] & 0xff) != Wire.DATA
        && (frame[1] & 0xff) != Wire.CLOSE;
    (control ? controlSlots : dataSlots).release();
  }

  /**
   * Writes only once subscription has finished (phase ready or running) and rx is known;
   * completion, for either write type, is taken from onCharacteristicWrite.
   */
  private void pump() {
    if (!alive.get() || pending != null || rx == null
        || !("ready".equals(phase)
        || "running".equals(phase))) {
      return;
    }
    pending = controls.poll();
    if (pending == null) {
      pending = data.poll();
    }
    if (pending == null) return;
    rx.setWriteType(writeType);
    rx.setValue(pending);
    try {
      // Stamped before the write so the callback can measure write-to-callback latency.
      pendingSince = SystemClock.elapsedRealtimeNanos();
      if (!gatt.writeCharacteristic(rx)) {
        stop("gatt_write_rejected");
        return;
      }
    } catch (SecurityException e) {
      stop("bluetooth_permission_revoked");
      return;
    }
    // The 5-second write timeout is cancelled when onCharacteristicWrite bumps operation.
    int expected = ++operation;
    handler.postDelayed(() -> {
      if (alive.get()
          && expected == operation
          && pending != null) {
        stop("gatt_write_timeout");
      }
    }, 5_000L);
  }

  /**
   * Relay state changes are handled on the handler thread; "stopped" ends the link with the
   * relay's error code, and other states pass through to the observer.
   */
  @Override
  public void state(String value, int streams, String error) {
    handler.post(() -> {
      if (!alive.get()) return;
      if ("stopped".equals(value)) {
        stop(error);
        return;
      }
      if ("relay_ready".equals(value)) {
        // Leaving "ready" also disarms the device hello check armed in onDescriptorWrite.
        phase = "running";
      }
      if ("relay_ready".equals(value)
          && streams == 0
          && writeCallbacks > 0) {
        metrics(true);
      }
      observer.changed(value, streams, error);
    });
  }

  /**
   * Logs at most once every 5 s unless final; for example, 10 callbacks totalling 25000 µs give
   * avg_us=2500.
   */
  private void metrics(boolean finalSample) {
    long now = SystemClock.elapsedRealtime();
    if (!finalSample && now - lastMetrics < 5_000L) {
      return;
    }
    lastMetrics = now;
    Log.i(
        "TaldadorRelayGatt",
        "WRITES final=" + finalSample
            + " write_type=" + writeType
            + " callbacks=" + writeCallbacks
            + " bytes=" + writeBytes
            + " avg_us="
            + (writeCallbacks == 0
                ? 0
                : writeMicros / writeCallbacks)
            + " max_us=" + maxWriteMicros
    );
  }

  private void stop(String error) {
    // The compareAndSet makes stop idempotent; only the first caller's error is reported.
    if (!alive.compareAndSet(true, false)) return;
    metrics(true);
    if (relay != null) relay.close();
    // Returning every permit held by pending and queued frames wakes blocked senders, which then
    // see alive is false and give up.
    if (pending != null) {
      release(pending);
      pending = null;
    }
    for (byte[] frame = controls.poll();
         frame != null;
         frame = controls.poll()) {
      release(frame);
    }
    for (byte[] frame = data.poll();
         frame != null;
         frame = data.poll()) {
      release(frame);
    }
    early.clear();
    incoming.clear();
    if (gatt != null) {
      try { gatt.disconnect(); } catch (SecurityException ignored) {}
      try { gatt.close(); } catch (SecurityException ignored) {}
      // Nulling gatt makes current() reject any callback still in flight.
      gatt = null;
    }
    observer.changed("stopped", 0, error);
    // quitSafely runs tasks already due and drops delayed ones, so pending timeouts never fire.
    thread.quitSafely();
  }

  @Override
  public void close() {
    handler.post(() -> stop(""));
  }

  /**
   * Android calls these on a binder thread; every method except onCharacteristicChanged reposts
   * its work through dispatch.
   */
  private final BluetoothGattCallback callbacks =
      new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(
            BluetoothGatt gatt,
            int status,
            int newState
        ) {
          dispatch(() -> {
            if (!current(gatt)) return;
            // Any failed status or a disconnect ends the link; there is no reconnect.
            if (status != BluetoothGatt.GATT_SUCCESS
                || newState
                    == BluetoothProfile.STATE_DISCONNECTED) {
              stop("gatt_disconnected");
              return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
              gatt.requestConnectionPriority(
                  BluetoothGatt.CONNECTION_PRIORITY_HIGH
              );
              phase = "mtu";
              // A refused MTU request skips straight to discovery with the default mtu of 23.
              if (!gatt.requestMtu(config.mtu)) {
                discover();
                return;
              }
              timeout(phase, 10_000L);
              // If onMtuChanged has not arrived within 3 s, discovery starts anyway; discover
              // changes phase, which also disarms the 10-second MTU timeout.
              handler.postDelayed(() -> {
                if (current(gatt) && "mtu".equals(phase)) {
                  discover();
                }
              }, 3_000L);
            }
          });
        }

        @Override
        public void onMtuChanged(
            BluetoothGatt gatt,
            int value,
            int status
        ) {
          dispatch(() -> {
            // The phase check drops an MTU callback that arrives after the 3-second fallback has
            // already moved on.
            if (!current(gatt) || !"mtu".equals(phase)) return;
            // Clamps to 23..517: a reported 600 becomes 517, 20 becomes 23, and a failed status
            // falls back to 23.
            mtu = status == BluetoothGatt.GATT_SUCCESS
                ? Math.max(23, Math.min(value, 517)) : 23;
            discover();
          });
        }

        @Override
        public void onServicesDiscovered(
            BluetoothGatt gatt,
            int status
        ) {
          dispatch(() -> {
            if (!current(gatt) || !"discovering".equals(phase)) return;
            BluetoothGattService service =
                gatt.getService(SERVICE);
            rx = service == null ? null
                : service.getCharacteristic(RX);
            BluetoothGattCharacteristic tx =
                service == null ? null
                    : service.getCharacteristic(TX);
            BluetoothGattDescriptor descriptor =
                tx == null ? null
                    : tx.getDescriptor(CCCD);
            // setCharacteristicNotification only enables local delivery; the descriptor write
            // below is what asks the device to send notifications. RX must support plain write
            // even when no-response writes are chosen.
            if (status != BluetoothGatt.GATT_SUCCESS
                || rx == null
                || tx == null
                || descriptor == null
                || (rx.getProperties()
                    & BluetoothGattCharacteristic.PROPERTY_WRITE)
                    == 0
                || (tx.getProperties()
                    & BluetoothGattCharacteristic
                    .PROPERTY_NOTIFY) == 0
                || !gatt.setCharacteristicNotification(tx, true)) {
              stop("relay_service_missing");
              return;
            }
            // Uses write-without-response whenever RX advertises it, otherwise acknowledged
            // writes.
            writeType = (rx.getProperties()
                & BluetoothGattCharacteristic
                .PROPERTY_WRITE_NO_RESPONSE) == 0
                    ? BluetoothGattCharacteristic
                        .WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic
                        .WRITE_TYPE_NO_RESPONSE;
            Log.i(
                "TaldadorRelayGatt",
                "LINK mtu=" + mtu
                    + " write_type=" + writeType
                    + " rx_properties="
                    + rx.getProperties()
            );
            phase = "subscribing";
            observer.changed(phase, 0, "");
            descriptor.setValue(
                BluetoothGattDescriptor
                    .ENABLE_NOTIFICATION_VALUE
            );
            if (!gatt.writeDescriptor(descriptor)) {
              stop("subscribe_rejected");
              return;
            }
            timeout(phase, 10_000L);
          });
        }

        @Override
        public void onDescriptorWrite(
            BluetoothGatt gatt,
            BluetoothGattDescriptor descriptor,
            int status
        ) {
          dispatch(() -> {
            // Ignores writes to other descriptors and late callbacks after the phase has moved on.
            if (!current(gatt)
                || !"subscribing".equals(phase)
                || !CCCD.equals(descriptor.getUuid())) {
              return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
              stop("subscribe_failed");
              return;
            }
            phase = "ready";
            // Bumping operation cancels the subscribe timeout.
            operation += 1;
            relay = new StreamRelay(
                config.routes,
                mtu,
                GattLink.this
            );
            observer.changed("waiting_device", 0, "");
            // Notifications buffered during setup reach the relay before any frame is written.
            while (!early.isEmpty()) {
              relay.receive(early.remove());
            }
            // The relay must report relay_ready within 10 s; this check ignores operation, so only
            // the move to "running" disarms it.
            handler.postDelayed(() -> {
              if (alive.get() && "ready".equals(phase)) {
                stop("device_hello_timeout");
              }
            }, 10_000L);
            // Flushes frames that send queued before the link was ready.
            pump();
          });
        }

        @Override
        public void onCharacteristicChanged(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic
        ) {
          // Runs on the binder thread and does only cheap checks plus a copy; the real handling
          // happens in drainIncoming.
          if (!current(gatt)
              || !TX.equals(characteristic.getUuid())) {
            return;
          }
          byte[] value = characteristic.getValue();
          if (value == null
              || value.length < Wire.HEADER
              || value.length > Wire.MAX_VALUE
              || !incoming.offer(value.clone())) {
            if (incomingFault.compareAndSet(false, true)) {
              handler.post(() ->
                  stop("notification_overflow_or_invalid")
              );
            }
            return;
          }
          if (drainScheduled.compareAndSet(false, true)) {
            handler.post(GattLink.this::drainIncoming);
          }
        }

        @Override
        public void onCharacteristicWrite(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            int status
        ) {
          dispatch(() -> {
            if (!current(gatt)
                || !RX.equals(characteristic.getUuid())
                || pending == null) {
              return;
            }
            // Clamped at zero so a negative delta cannot enter the totals; 1_234_567 ns becomes
            // 1234 µs.
            long writeNanos = Math.max(
                0L,
                SystemClock.elapsedRealtimeNanos()
                    - pendingSince
            );
            long elapsedMicros = writeNanos / 1_000L;
            writeCallbacks += 1;
            writeBytes += pending.length;
            writeMicros += elapsedMicros;
            maxWriteMicros =
                Math.max(maxWriteMicros, elapsedMicros);
            metrics(false);
            // The permit is returned and operation bumped (cancelling the write timeout) before
            // the next write is started.
            release(pending);
            pending = null;
            operation += 1;
            if (status != BluetoothGatt.GATT_SUCCESS) {
              stop("gatt_write_failed");
            } else {
              pump();
            }
          });
        }
      };
}
