package units

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream

/**
 * The stream is a series of chunks. Each is an 8-byte little-endian length, then an 8-byte
 * little-endian type, then length bytes of data.
 */
class PackageReader(private val input: InputStream) {

    /** Bytes read so far, so an end inside a chunk's length can be told from the end of the stream */
    private var bytesRead = 0L

    @Throws(EOFException::class)
    private fun readByte(): Byte {
        val value = input.read()
        if (value != -1) bytesRead++

        if (-1 == value)
            throw EOFException()

        return value.toByte()

    }

    @Throws(IOException::class)
    fun readChunk(): PackageChunk? {

        // Length precedes type in the stream, and swapping these reads would misparse every
        // chunk. The stream may end only between chunks: an end inside a chunk (a truncated
        // download) throws EOFException.
        val start = bytesRead
        val len = try {
            readLong()
        } catch (e: EOFException) {
            if (bytesRead != start) throw e
            return null
        }
        val type = readLong()
        // Only the length is range-checked. The type is narrowed by toInt, which keeps its low
        // 32 bits.
        if (len < 0 || len > Int.MAX_VALUE)
            throw IOException("Invalid chunk length: $len")

        val data = readBytes(len.toInt())
        return PackageChunk(type.toInt(), data)
    }

    /** Reads exactly [length] bytes, growing the result only as data arrives */
    @Throws(IOException::class)
    private fun readBytes(length: Int): ByteArray {
        // The buffer is capped at 8192 bytes. A zero length skips the loop and returns an empty
        // array.
        val buffer = ByteArray(minOf(length, 8192))
        val out = ByteArrayOutputStream(buffer.size)
        var remaining = length
        while (remaining > 0) {
            val n = input.read(buffer, 0, minOf(remaining, buffer.size))
            if (n == -1)
                throw EOFException("Unable to read required bytes")
            out.write(buffer, 0, n)
            remaining -= n
        }
        return out.toByteArray()
    }

    /** Reads 8 bytes in little-endian order into a long */
    @Throws(IOException::class)
    fun readLong(): Long {
        val byte1 = readByte()
        val byte2 = readByte()
        val byte3 = readByte()
        val byte4 = readByte()
        val byte5 = readByte()
        val byte6 = readByte()
        val byte7 = readByte()
        val byte8 = readByte()
        // The bytes are passed reversed, so the big-endian getLong yields little-endian order. 01
        // 00 00 00 00 00 00 00 reads as 1.
        return getLong(byte8, byte7, byte6, byte5, byte4, byte3, byte2, byte1)
    }

    companion object {
        /**
         * byte1 is the most significant byte. Masking with 0xff stops negative bytes from
         * sign-extending into the higher bits.
         */
        fun getLong(byte1: Byte, byte2: Byte, byte3: Byte, byte4: Byte,
                    byte5: Byte, byte6: Byte, byte7: Byte, byte8: Byte): Long =

            (((byte1.toLong() and 0xff) shl 56) or
                    ((byte2.toLong() and 0xff) shl 48) or
                    ((byte3.toLong() and 0xff) shl 40) or
                    ((byte4.toLong() and 0xff) shl 32) or
                    ((byte5.toLong() and 0xff) shl 24) or
                    ((byte6.toLong() and 0xff) shl 16) or
                    ((byte7.toLong() and 0xff) shl 8) or
                    (byte8.toLong() and 0xff))

    }

}
