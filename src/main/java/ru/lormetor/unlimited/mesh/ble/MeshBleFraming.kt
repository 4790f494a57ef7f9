/*
 * Splits a payload of up to 6 MiB into BLE packets and reassembles them into a file. Every packet
 * begins with a 4-byte header made of three magic bytes and an opcode. A sender emits one START
 * carrying the total length, then DATA fragments at consecutive offsets, or ABORT. Receiver
 * accepts these strictly in order, streams the bytes into its temp file, and reports Complete once
 * every byte has arrived.
 */
package ru.lormetor.unlimited.mesh.ble

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** BLE-обёртка для кадра: START с заголовком длины, затем DATA-фрагменты. */
object MeshBleFraming {
    private val MAGIC = byteArrayOf('C'.code.toByte(), 'v'.code.toByte(), 't'.code.toByte())
    private const val HDR = 4
    const val MAX_PAYLOAD_BYTES = 6 * 1024 * 1024

    const val OP_START: Byte = 0
    const val OP_DATA: Byte = 1
    const val OP_ABORT: Byte = 2

    fun headerSize(): Int = HDR

    /**
     * START is 8 bytes: the header, then the total length as a little-endian int. For example,
     * 1000 is written as E8 03 00 00.
     */
    fun encodeStart(totalLen: Int): ByteArray {
        require(totalLen in 1..MAX_PAYLOAD_BYTES)
        val out = ByteArray(8)
        MAGIC.copyInto(out, 0)
        out[3] = OP_START
        ByteBuffer.wrap(out, HDR, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(totalLen)
        return out
    }

    /**
     * DATA layout is the header, a little-endian int offset into the payload, a little-endian
     * short length, then len bytes copied from chunk starting at off. A 512-byte fragment yields a
     * 522-byte packet.
     */
    fun encodeData(offset: Int, chunk: ByteArray, off: Int, len: Int): ByteArray {
        require(len in 1..512)
        val out = ByteArray(HDR + 6 + len)
        MAGIC.copyInto(out, 0)
        out[3] = OP_DATA
        ByteBuffer.wrap(out, HDR, 6 + len).order(ByteOrder.LITTLE_ENDIAN).putInt(offset).putShort(len.toShort())
        chunk.copyInto(out, HDR + 6, off, off + len)
        return out
    }

    fun encodeAbort(): ByteArray = byteArrayOf(MAGIC[0], MAGIC[1], MAGIC[2], OP_ABORT)

    sealed class FeedResult {
        data class Complete(val file: File) : FeedResult()
        data object NeedMore : FeedResult()
        data object Aborted : FeedResult()
        data class Error(val message: String) : FeedResult()
    }

    /**
     * Handles one transfer at a time and reuses a single temp file, so a completed file must be
     * consumed before the next START or ABORT deletes it.
     */
    class Receiver(private val tempFile: File) {
        /**
         * A value of -1 means no transfer is open, and DATA is rejected until a START sets it.
         */
        private var expectedTotal = -1
        private var received = 0
        private var out: FileOutputStream? = null

        fun reset() {
            expectedTotal = -1
            received = 0
            out?.close()
            out = null
            runCatching { tempFile.delete() }
        }

        fun feed(packet: ByteArray): FeedResult {
            // A packet shorter than the header is reported as NeedMore rather than as an error.
            if (packet.size < HDR) return FeedResult.NeedMore
            if (packet[0] != MAGIC[0] || packet[1] != MAGIC[1] || packet[2] != MAGIC[2]) {
                return FeedResult.Error("Неверный заголовок кадра")
            }
            when (packet[3]) {
                OP_ABORT -> {
                    reset()
                    return FeedResult.Aborted
                }
                OP_START -> {
                    if (packet.size < HDR + 4) return FeedResult.NeedMore
                    val total = ByteBuffer.wrap(packet, HDR, 4).order(ByteOrder.LITTLE_ENDIAN).int
                    if (total <= 0 || total > MAX_PAYLOAD_BYTES) {
                        return FeedResult.Error("Недопустимый размер пакета")
                    }
                    // reset closes and deletes any partial transfer, so a new START always begins
                    // again from zero bytes.
                    reset()
                    expectedTotal = total
                    received = 0
                    out = FileOutputStream(tempFile)
                    return FeedResult.NeedMore
                }
                OP_DATA -> {
                    if (expectedTotal < 0 || out == null) return FeedResult.Error("DATA до START")
                    if (packet.size < HDR + 6) return FeedResult.NeedMore
                    val offset = ByteBuffer.wrap(packet, HDR, 4).order(ByteOrder.LITTLE_ENDIAN).int
                    // Masking with 0xFFFF reads the length as unsigned, so values above 32767 stay
                    // positive.
                    val len = ByteBuffer.wrap(packet, HDR + 4, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
                    if (len <= 0 || packet.size < HDR + 6 + len) return FeedResult.Error("Некорректный фрагмент")
                    // Fragments must arrive with no gaps or repeats. A duplicate or skipped offset
                    // returns Error without resetting state, so a correctly ordered fragment can
                    // still continue the transfer.
                    if (offset != received) return FeedResult.Error("Нарушен порядок фрагментов")
                    if (received + len > expectedTotal) return FeedResult.Error("Переполнение")
                    out!!.write(packet, HDR + 6, len)
                    received += len
                    // On the final byte the stream is closed and state cleared, so any further
                    // DATA is an error until the next START.
                    if (received == expectedTotal) {
                        out!!.close()
                        out = null
                        expectedTotal = -1
                        return FeedResult.Complete(tempFile)
                    }
                    return FeedResult.NeedMore
                }
                else -> return FeedResult.Error("Неизвестный op")
            }
        }
    }
}
