/*
 * Encodes and decodes relay frames. Each frame has a 12-byte header: version, kind, stream and a
 * zero byte, then a little-endian 32-bit epoch and offset. The body follows the header. decode
 * validates an incoming frame and copies its body out, and packet validates fields and builds a
 * frame. The remaining static helpers read and write the little-endian fields used in headers and
 * bodies.
 */
package cn.taldador.relay;

import java.util.Arrays;

/** Frame codec for the relay protocol. */
public final class Wire {
    public static final int HELLO = 1;
    public static final int HELLO_ACK = 2;
    public static final int OPEN = 3;
    public static final int OPENED = 4;
    public static final int DATA = 5;
    public static final int CREDIT = 6;
    public static final int CLOSE = 7;
    public static final int ERROR = 8;

    public static final int MAX_STREAM_ID = 255;
    public static final int HEADER = 12;
    public static final int MAX_VALUE = 512;
    public static final int VERSION = 2;
    public static final int WINDOW = 4096;
    public static final int MAX_STREAMS = 4;

    public final int kind;
    public final int stream;
    public final long epoch;
    public final long offset;
    public final byte[] body;

    private Wire(int kind, int stream, long epoch, long offset, byte[] body) {
        this.kind = kind;
        this.stream = stream;
        this.epoch = epoch;
        this.offset = offset;
        this.body = body;
    }

    /**
     * The frame length must be from 12 to the smaller of negotiatedMax and 512, with version 2 and
     * a zero reserved byte. Kinds run from 1 to 8 with a nonzero epoch. HELLO and HELLO_ACK must
     * use stream 0, and every other kind must not.
     */
    public static Wire decode(byte[] frame, int negotiatedMax) {
        if (frame == null || frame.length < HEADER || frame.length > Math.min(negotiatedMax, MAX_VALUE)
                || frame[0] != VERSION || frame[3] != 0) {
            throw new IllegalArgumentException("invalid_header");
        }
        int kind = frame[1] & 0xff, stream = frame[2] & 0xff;
        long epoch = u32(frame, 4), offset = u32(frame, 8);
        if (kind < HELLO || kind > ERROR || epoch == 0 || stream > MAX_STREAM_ID
                || ((kind == HELLO || kind == HELLO_ACK) != (stream == 0))) {
            throw new IllegalArgumentException("invalid_envelope");
        }
        return new Wire(kind, stream, epoch, offset, Arrays.copyOfRange(frame, HEADER, frame.length));
    }

    /**
     * Applies the same envelope rules as decode, plus an epoch of at most 0xffffffff and a body of
     * at most 500 bytes. For example, DATA on stream 3 with a 5-byte body yields a 17-byte frame.
     */
    public static byte[] packet(int kind, int stream, long epoch, long offset, byte[] body) {
        if (epoch <= 0 || epoch > 0xffffffffL || offset < 0 || offset > 0xffffffffL
                || kind < HELLO || kind > ERROR || stream < 0 || stream > MAX_STREAM_ID
                || ((kind == HELLO || kind == HELLO_ACK) != (stream == 0))
                || body == null || body.length > MAX_VALUE - HEADER) {
            throw new IllegalArgumentException("invalid_packet");
        }
        byte[] frame = new byte[HEADER + body.length];
        frame[0] = VERSION;
        frame[1] = (byte) kind;
        frame[2] = (byte) stream;
        frame[3] = 0;
        put32(frame, 4, epoch);
        put32(frame, 8, offset);
        System.arraycopy(body, 0, frame, HEADER, body.length);
        return frame;
    }

    /**
     * Little-endian: the bytes 0x34 and 0x12 read as 0x1234.
     */
    public static int u16(byte[] data, int position) {
        return (data[position] & 0xff) | ((data[position + 1] & 0xff) << 8);
    }

    public static long u32(byte[] data, int position) {
        return (data[position] & 0xffL) | ((data[position + 1] & 0xffL) << 8)
                | ((data[position + 2] & 0xffL) << 16) | ((data[position + 3] & 0xffL) << 24);
    }

    /**
     * Writes the low four bytes of value, least significant first; any higher bits are dropped.
     */
    public static void put32(byte[] data, int position, long value) {
        for (int index = 0; index < 4; index++) {
            data[position + index] = (byte) (value >> (8 * index));
        }
    }

    /**
     * Keeps only the low 16 bits of value, least significant byte first.
     */
    public static byte[] word(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8)};
    }

    public static byte[] dword(long value) {
        byte[] result = new byte[4];
        put32(result, 0, value);
        return result;
    }

    /**
     * Lays out route then window, in the order StreamRelay.open reads them with u16 at positions 0
     * and 2.
     */
    public static byte[] open(int route, int window) {
        return new byte[] {(byte) route, (byte) (route >> 8), (byte) window, (byte) (window >> 8)};
    }
}
