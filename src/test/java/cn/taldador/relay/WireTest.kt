/*
 * Checks Wire's frame codec without Android: packet puts a 12-byte little-endian header before the
 * body, and decode reads it back. Both refuse frames that break the header or envelope rules.
 */
package cn.taldador.relay

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WireTest {
  @Test
  fun packetDecodesBackWithLittleEndianHeader() {
    val frame = Wire.packet(Wire.DATA, 3, 0x01020304L, 0xfffffffeL, byteArrayOf(9, 8))
    // Stream 3 sits at byte 2, the epoch at bytes 4 to 7 and the offset at bytes 8 to 11, each
    // with its least significant byte first; the body follows at byte 12.
    assertArrayEquals(byteArrayOf(2, 5, 3, 0, 4, 3, 2, 1, -2, -1, -1, -1, 9, 8), frame)
    val message = Wire.decode(frame, 244)
    assertEquals(Wire.DATA, message.kind)
    assertEquals(3, message.stream)
    assertEquals(0x01020304L, message.epoch)
    assertEquals(0xfffffffeL, message.offset)
    assertArrayEquals(byteArrayOf(9, 8), message.body)
    // open packs route 1 and window 4096 (0x1000) as two little-endian u16 values.
    assertArrayEquals(byteArrayOf(1, 0, 0, 16), Wire.open(1, 4096))
  }

  @Test
  fun decodeRefusesBadHeadersAndEnvelopes() {
    val hello = Wire.packet(Wire.HELLO, 0, 7, 0, ByteArray(0))
    fun refused(frame: ByteArray, max: Int = 512) =
      assertThrows(IllegalArgumentException::class.java) { Wire.decode(frame, max) }.message
    // Eleven bytes is shorter than the header, and 32 bytes against a max of 31 is too long.
    assertEquals("invalid_header", refused(hello.copyOf(11)))
    assertEquals("invalid_header", refused(Wire.packet(Wire.DATA, 1, 7, 0, ByteArray(20)), 31))
    assertEquals("invalid_header", refused(hello.clone().also { it[0] = 1 }))
    assertEquals("invalid_header", refused(hello.clone().also { it[3] = 1 }))
    // A zero epoch, a stream on HELLO and byte 1 set to 9 all pass the header check but fail the
    // envelope check.
    assertEquals("invalid_envelope", refused(hello.clone().also { it[4] = 0 }))
    assertEquals("invalid_envelope", refused(hello.clone().also { it[2] = 1 }))
    assertEquals("invalid_envelope", refused(hello.clone().also { it[1] = 9 }))
  }

  @Test
  fun packetRefusesWhatCannotTravel() {
    fun refused(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { block() }
    refused { Wire.packet(Wire.DATA, 1, 0, 0, ByteArray(0)) }
    refused { Wire.packet(Wire.DATA, 0, 1, 0, ByteArray(0)) }
    refused { Wire.packet(Wire.HELLO_ACK, 2, 1, 0, ByteArray(0)) }
    // An offset of 2^32 does not fit the u32 field, and a 501-byte body makes the frame too long.
    refused { Wire.packet(Wire.DATA, 1, 1, 0x100000000L, ByteArray(0)) }
    refused { Wire.packet(Wire.DATA, 1, 1, 0, ByteArray(501)) }
  }
}
