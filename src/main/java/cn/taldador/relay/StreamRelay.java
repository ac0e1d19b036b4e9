/*
 * Multiplexes TCP connections over a frame transport that is reached only through Sink. receive()
 * copies each frame and queues it on a single owner thread. That thread decodes it, runs the HELLO
 * handshake that fixes the epoch, and opens, feeds, credits and retires per-stream Lanes. Each
 * connected lane has a write loop that drains its queue into the socket and a read loop that turns
 * socket bytes into DATA frames, within the credit the peer grants. The io threads hand their
 * results back through post(), so the lanes map and the epoch are changed only on the owner
 * thread. Any protocol violation or refused send tears down the whole relay through closeWith.
 */
package cn.taldador.relay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Pure Android-free stream multiplexer; it knows bytes, not BLE objects. */
public final class StreamRelay implements AutoCloseable {
    /**
     * send returning false makes the relay close with "transport_blocked". state receives
     * "relay_ready" with the live stream count, or a single "stopped" carrying the error.
     */
    public interface Sink {
        boolean send(byte[] frame);
        void state(String state, int streams, String error);
    }

    public static final class Route {
        public final String host;
        public final int port;

        /**
         * Accepts a non-empty host of up to 253 characters with no whitespace, slash or backslash,
         * and a port from 1 to 65535.
         */
        public Route(String host, int port) {
            if (host == null || host.isEmpty() || host.length() > 253
                    || host.matches(".*[\\s/\\\\].*") || port < 1 || port > 65535)
                throw new IllegalArgumentException("invalid_route");
            this.host = host;
            this.port = port;
        }
    }

    /**
     * Offsets are absolute byte counts per direction. txNext and txLimit are bytes sent and the
     * peer's grant, and the read loop reads them under the lane monitor. rxNext, rxConsumed and
     * rxGrant are the next expected offset, the bytes written to the socket, and the highest
     * offset granted to the peer.
     */
    private static final class Lane {
        final int id;
        final int peerWindow;
        final ArrayBlockingQueue<byte[]> up = new ArrayBlockingQueue<>(4096);
        long txNext;
        long txLimit;
        long rxNext;
        long rxConsumed;
        /**
         * Matches the WINDOW advertised in OPENED.
         */
        long rxGrant = Wire.WINDOW;
        volatile boolean connected;
        volatile boolean closed;
        /**
         * Nonzero only while a socket write is in progress; the timer task reads it.
         */
        volatile long writingSince;
        Socket socket;

        Lane(int id, int peerWindow) {
            this.id = id;
            this.peerWindow = peerWindow;
            // We may send up to peerWindow bytes before the first CREDIT arrives.
            txLimit = peerWindow;
        }

        /**
         * Idempotent. notifyAll wakes a read loop that is waiting for credit, and closing the
         * socket unblocks reads and writes that are stuck.
         */
        synchronized void shutdown() {
            if (closed) return;
            closed = true; connected = false; up.clear(); notifyAll();
            Socket value = socket;
            if (value != null) try { value.close(); } catch (IOException ignored) { }
        }
    }

    private final Sink sink;
    private final Map<Integer, Route> routes;
    private final Map<Integer, Lane> lanes = new HashMap<>();
    /**
     * Holds every stream id opened in this relay's lifetime; open rejects a reused id.
     */
    private final BitSet used = new BitSet();
    private final int maxValue;
    private final ThreadPoolExecutor owner;
    private final ExecutorService io;
    private final ScheduledExecutorService timer;
    private final AtomicBoolean stopped = new AtomicBoolean();
    /**
     * Stays 0 until HELLO. Every later frame must carry this value, and outgoing packets are
     * stamped with it.
     */
    private long epoch;
    private volatile int streamCount;

    /**
     * Requires 1 to 16 routes, with keys from 1 to 0xffff and non-null values. They are copied
     * into an unmodifiable map.
     */
    public StreamRelay(Map<Integer, Route> routes, int maxFrame, Sink sink) {
        if (routes == null || routes.isEmpty() || routes.size() > 16
                || sink == null) throw new IllegalArgumentException("routes_required");
        Map<Integer, Route> copy = new HashMap<>();
        for (Map.Entry<Integer, Route> entry : routes.entrySet()) {
            if (entry.getKey() < 1 || entry.getKey() > 0xffff || entry.getValue() == null)
                throw new IllegalArgumentException("invalid_route_id");
            copy.put(entry.getKey(), entry.getValue());
        }
        this.routes = Collections.unmodifiableMap(copy);
        this.sink = sink;
        // The usable frame size is maxFrame minus 3, floored at 20 and capped at 512. For example,
        // maxFrame 247 gives 244, and maxFrame 10 gives 20.
        maxValue = Math.min(Wire.MAX_VALUE, Math.max(23, maxFrame) - 3);
        // A single thread serialises all protocol state. When its 128-slot queue is full, post
        // closes the relay with "owner_overflow".
        owner = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(128), runnable -> thread(runnable, "taldador-relay-owner"));
        io = new ThreadPoolExecutor(12, 12, 0, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(32), runnable -> thread(runnable, "taldador-relay-io"));
        timer = Executors.newSingleThreadScheduledExecutor(runnable -> thread(runnable, "taldador-relay-timer"));
        // Fails lanes whose socket write has been stuck for more than ten seconds.
        timer.scheduleAtFixedRate(() -> post(() -> {
            long now = System.nanoTime();
            for (Lane lane : new ArrayList<>(lanes.values()))
                if (lane.writingSince != 0 && now - lane.writingSince > TimeUnit.SECONDS.toNanos(10))
                    fail(lane, 7);
        }), 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Daemon threads do not keep the JVM alive.
     */
    private static Thread thread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    public boolean isClosed() { return stopped.get(); }

    public int streamCount() { return streamCount; }

    /**
     * Size is checked on the caller's thread. Cloning lets the caller reuse its buffer before the
     * owner thread decodes the frame.
     */
    public void receive(byte[] frame) {
        if (frame == null || frame.length > maxValue || frame.length < Wire.HEADER) {
            closeWith("invalid_frame"); return;
        }
        byte[] copy = frame.clone();
        post(() -> accept(copy));
    }

    /**
     * Returns false when stopped or rejected. Queued tasks check stopped again. A RuntimeException
     * in a task, such as a decode error, closes the relay with "protocol_error".
     */
    private boolean post(Runnable task) {
        if (stopped.get()) return false;
        try {
            owner.execute(() -> {
                if (stopped.get()) return;
                try { task.run(); } catch (RuntimeException error) { closeWith("protocol_error"); }
            });
            return true;
        } catch (RejectedExecutionException error) { closeWith("owner_overflow"); return false; }
    }

    private void accept(byte[] frame) {
        Wire message = Wire.decode(frame, maxValue);
        if (message.kind == Wire.HELLO) {
            // HELLO is accepted once only, with offset 0 and an empty body. The reply carries
            // WINDOW as four bytes.
            if (epoch != 0 || message.offset != 0 || message.body.length != 0)
                { closeWith("invalid_hello"); return; }
            epoch = message.epoch;
            if (send(Wire.HELLO_ACK, 0, 0, Wire.dword(Wire.WINDOW)))
                sink.state("relay_ready", 0, "");
            return;
        }
        if (epoch == 0 || message.epoch != epoch)
            { closeWith("stale_epoch"); return; }
        if (message.kind == Wire.OPEN) { open(message); return; }
        // A stream id that was used before but now has no lane gets no reply.
        Lane lane = lanes.get(message.stream);
        if (lane == null) {
            // Frames for retired streams and stray close/error frames are ignored.
            if (!used.get(message.stream) && (message.kind != Wire.CLOSE && message.kind != Wire.ERROR
                    || message.offset != 0 || message.body.length > 2))
                send(Wire.ERROR, message.stream, 0, Wire.word(1));
            return;
        }
        switch (message.kind) {
            case Wire.DATA:
                // DATA must arrive in order and within the grant. With rxNext 0 and rxGrant 4096,
                // a frame at offset 0 with 300 bytes moves rxNext to 300. A frame at offset 4000
                // with 200 bytes would exceed the grant and fail with code 2.
                if (!lane.connected || message.body.length == 0 || message.offset != lane.rxNext
                        || message.offset + message.body.length > lane.rxGrant
                        || message.offset + message.body.length > 0xffffffffL)
                    { fail(lane, 2); return; }
                lane.rxNext += message.body.length;
                // A full 4096-chunk queue fails the lane with code 3.
                if (!lane.up.offer(message.body)) fail(lane, 3);
                break;
            case Wire.CREDIT:
                synchronized (lane) {
                    // The offset is the new absolute limit: it must not go backwards or pass
                    // txNext plus peerWindow. With txNext 1000 and peerWindow 2048, any limit up
                    // to 3048 is accepted.
                    if (message.body.length != 0 || message.offset < lane.txLimit
                            || message.offset > lane.txNext + lane.peerWindow)
                        { fail(lane, 2); return; }
                    lane.txLimit = message.offset;
                    lane.notifyAll();
                }
                break;
            case Wire.CLOSE:
            case Wire.ERROR:
                // The body is at most a 2-byte code; the lane is retired with no reply. After a CLOSE
                // on a connected lane the write loop first writes the queued chunks; then an empty
                // chunk, which no DATA can give, makes it retire the lane.
                if (message.body.length > 2 || message.offset != 0)
                    { fail(lane, 2); return; }
                if (message.kind == Wire.CLOSE && lane.connected && lane.up.offer(new byte[0])) lane.connected = false;
                else retire(lane);
                break;
            default:
                fail(lane, 2);
        }
    }

    private void open(Wire message) {
        // A duplicate id closes the whole relay. The id is marked used even if the open is then
        // refused.
        if (message.body.length != 4 || message.offset != 0 || used.get(message.stream))
            { closeWith("invalid_open"); return; }
        used.set(message.stream);
        int route = Wire.u16(message.body, 0), peerWindow = Wire.u16(message.body, 2);
        Route destination = routes.get(route);
        // An unknown route, a bad window, or four lanes already open gets ERROR code 4, and the
        // relay stays up.
        if (destination == null || peerWindow < 1 || peerWindow > Wire.WINDOW || lanes.size() >= Wire.MAX_STREAMS) {
            send(Wire.ERROR, message.stream, 0, Wire.word(4)); return;
        }
        Lane lane = new Lane(message.stream, peerWindow);
        lanes.put(message.stream, lane);
        publish();
        io.execute(() -> {
            try {
                Socket socket;
                // Checking closed under the lock before assigning the socket means shutdown either
                // sees this socket and closes it, or the lane is already closed.
                synchronized (lane) {
                    if (lane.closed) { socket = new Socket(); socket.close(); return; }
                    socket = lane.socket = new Socket();
                }
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(destination.host, destination.port), 5000);
                if (!post(() -> {
                    // The lane may have been retired while the connect was in progress; in that
                    // case only the socket is closed.
                    if (lane.closed || lanes.get(lane.id) != lane) { lane.shutdown(); return; }
                    lane.connected = true;
                    if (!send(Wire.OPENED, lane.id, 0, Wire.word(Wire.WINDOW))) return;
                    io.execute(() -> writeLoop(lane));
                    io.execute(() -> readLoop(lane));
                    publish();
                })) lane.shutdown();
            } catch (Exception error) {
                // A connect failure, including the 5-second timeout, is reported on the owner
                // thread as code 5.
                if (!post(() -> fail(lane, 5))) lane.shutdown();
            }
        });
    }

    private void writeLoop(Lane lane) {
        try {
            OutputStream output = lane.socket.getOutputStream();
            while (!lane.closed && !stopped.get()) {
                // The one-second poll lets the loop notice closed or stopped while the queue is
                // empty.
                byte[] chunk = lane.up.poll(1, TimeUnit.SECONDS);
                if (chunk == null) continue;
                if (chunk.length == 0) { post(() -> { if (!lane.closed) retire(lane); }); return; }
                lane.writingSince = System.nanoTime();
                output.write(chunk); output.flush(); lane.writingSince = 0;
                if (!post(() -> {
                    // No credit goes out once the peer has closed the stream.
                    if (!lane.connected) return;
                    lane.rxConsumed += chunk.length;
                    // A new CREDIT goes out once it would advance the grant by at least half a
                    // window. With rxGrant 4096, consuming 2048 bytes gives 2048 + 4096 - 4096 =
                    // 2048, so the new grant is 6144.
                    if (lane.rxConsumed + Wire.WINDOW - lane.rxGrant >= Wire.WINDOW / 2) {
                        long grant = lane.rxConsumed + Wire.WINDOW;
                        // Offsets are 32-bit on the wire.
                        if (grant > 0xffffffffL) { fail(lane, 6); return; }
                        lane.rxGrant = grant;
                        send(Wire.CREDIT, lane.id, grant, new byte[0]);
                    }
                })) return;
            }
        } catch (Exception error) { post(() -> fail(lane, 5)); }
    }

    private void readLoop(Lane lane) {
        try {
            InputStream input = lane.socket.getInputStream();
            while (!lane.closed && !stopped.get()) {
                int wanted;
                synchronized (lane) {
                    while (!lane.closed && lane.txNext == lane.txLimit) lane.wait();
                    if (lane.closed) return;
                    // Each read is limited to the frame body size and the remaining credit. With
                    // maxValue 244, a read takes at most 232 bytes.
                    wanted = (int) Math.min(maxValue - Wire.HEADER, lane.txLimit - lane.txNext);
                }
                byte[] buffer = new byte[wanted];
                int read = input.read(buffer);
                // At end of stream, a lane that is still connected sends CLOSE and is retired.
                if (read < 0) {
                    post(() -> {
                        if (lane.connected) { send(Wire.CLOSE, lane.id, 0, new byte[0]); retire(lane); }
                    });
                    return;
                }
                if (read == 0) continue;
                byte[] chunk = Arrays.copyOf(buffer, read);
                ArrayBlockingQueue<Boolean> result = new ArrayBlockingQueue<>(1);
                if (!post(() -> {
                    if (!lane.connected) { result.offer(false); return; }
                    // txNext is advanced under the lock because the read loop reads it.
                    long offset; synchronized (lane) { offset = lane.txNext; lane.txNext += chunk.length; }
                    result.offer(send(Wire.DATA, lane.id, offset, chunk));
                })) return;
                // Waits up to 10 seconds for the owner to send the chunk. A refusal or timeout
                // ends the loop without failing the lane.
                if (!Boolean.TRUE.equals(result.poll(10, TimeUnit.SECONDS))) return;
            }
        } catch (Exception error) { post(() -> fail(lane, 5)); }
    }

    /**
     * A single refused frame tears down the whole relay.
     */
    private boolean send(int kind, int stream, long offset, byte[] body) {
        if (stopped.get()) return false;
        if (!sink.send(Wire.packet(kind, stream, epoch, offset, body))) {
            closeWith("transport_blocked");
            return false;
        }
        return true;
    }

    private void fail(Lane lane, int code) {
        if (lane.closed || stopped.get()) return;
        send(Wire.ERROR, lane.id, 0, Wire.word(code));
        retire(lane);
    }

    private void retire(Lane lane) {
        // Only removes the map entry if it still refers to this lane object.
        if (lanes.get(lane.id) == lane) lanes.remove(lane.id);
        lane.shutdown();
        publish();
    }

    private void publish() {
        streamCount = lanes.size();
        sink.state("relay_ready", streamCount, "");
    }

    private void closeWith(String error) {
        // Only the first caller proceeds, so only its error reaches the sink. Queued tasks are
        // dropped, and finishClose runs on the owner thread after any task already running.
        if (stopped.compareAndSet(false, true)) {
            try {
                owner.getQueue().clear();
                owner.execute(() -> finishClose(error));
            } catch (RejectedExecutionException ignored) { }
        }
    }

    private void finishClose(String error) {
        // Runs on the owner thread, so the map is not changed while it is being iterated.
        for (Lane lane : lanes.values()) lane.shutdown();
        lanes.clear();
        streamCount = 0;
        timer.shutdownNow();
        io.shutdownNow();
        owner.shutdown();
        sink.state("stopped", 0, error);
    }

    @Override
    public void close() { closeWith(""); }
}
