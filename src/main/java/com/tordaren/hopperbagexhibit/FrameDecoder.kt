/*
 * Rebuilds fixed 20-byte frames that start with 'F','I' from a byte stream that may arrive split
 * or mixed with noise. Leftover bytes stay buffered between feed calls until clear is called.
 */
package com.tordaren.hopperbagexhibit

private const val FrameLength = 20

class FrameDecoder {
    private val buffer = ArrayList<Byte>(FrameLength)

    fun clear() {
        buffer.clear()
    }

    fun feed(bytes: ByteArray): List<ByteArray> {
        val frames = ArrayList<ByteArray>()
        for (byte in bytes) {
            buffer.add(byte)
            // Runs after each byte. It drops leading bytes until 'F','I' is at the front and waits
            // when fewer than 20 bytes are held. If BleParser.isFrame rejects a candidate, it
            // slides by one byte.
            while (true) {
                if (buffer.isEmpty()) break
                if (buffer[0] != 'F'.code.toByte()) {
                    buffer.removeAt(0)
                    continue
                }
                if (buffer.size == 1) break
                if (buffer[1] != 'I'.code.toByte()) {
                    buffer.removeAt(0)
                    continue
                }
                if (buffer.size < FrameLength) break
                val candidate = buffer.take(FrameLength).toByteArray()
                if (BleParser.isFrame(candidate)) {
                    frames.add(candidate)
                    repeat(FrameLength) { buffer.removeAt(0) }
                } else {
                    buffer.removeAt(0)
                }
            }
        }
        return frames
    }
}
