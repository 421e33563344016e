/*
 * Builds chunk streams by hand, each chunk being an 8-byte length, an 8-byte type and the payload.
 * It checks that PackageReader returns the chunks in order and returns null only at a clean end.
 * It also checks that chunks compare by content and that IOException is thrown when a payload or a
 * length is cut short or a length is negative.
 */
package units

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

class PackageReaderTest {

    private fun ByteArrayOutputStream.writeLong(value: Long) {
        // Writes the lowest byte first, so 300 comes out as 0x2C, 0x01 and six zero bytes.
        for (i in 0 until 8) write(((value shr (8 * i)) and 0xff).toInt())
    }

    private fun ByteArrayOutputStream.writeChunk(type: Long, data: ByteArray) {
        writeLong(data.size.toLong())
        // Length comes before type, so a reader has to take the payload size from the first eight
        // bytes of each chunk.
        writeLong(type)
        write(data)
    }

    @Test
    fun readsChunksInOrderUntilTheEnd() {
        val stream = ByteArrayOutputStream().apply {
            writeChunk(3, "first".toByteArray())
            writeChunk(300, ByteArray(20000) { it.toByte() })
            // An empty payload still yields a chunk, so the reader has to tell a zero length apart
            // from the end of the stream.
            writeChunk(7, ByteArray(0))
        }
        val reader = PackageReader(ByteArrayInputStream(stream.toByteArray()))

        val first = reader.readChunk()!!
        assertEquals(3, first.type)
        assertEquals("first", String(first.data))
        val second = reader.readChunk()!!
        assertEquals(300, second.type)
        assertArrayEquals(ByteArray(20000) { it.toByte() }, second.data)
        assertEquals(0, reader.readChunk()!!.data.size)
        assertNull(reader.readChunk())
    }

    @Test
    fun theSameBytesReadTwiceGiveEqualChunks() {
        val stream = ByteArrayOutputStream().apply { writeChunk(3, "first".toByteArray()) }.toByteArray()
        val chunk = PackageReader(ByteArrayInputStream(stream)).readChunk()
        // Two reads of the same bytes give separate chunk objects, so this passes only if chunk
        // equality compares the type and the payload contents.
        assertEquals(chunk, PackageReader(ByteArrayInputStream(stream)).readChunk())
    }

    @Test(expected = IOException::class)
    fun truncatedChunkFails() {
        val stream = ByteArrayOutputStream().apply { writeChunk(1, ByteArray(10)) }.toByteArray()
        // The chunk is 8 + 8 + 10 = 26 bytes; dropping 4 leaves only 6 of the 10 payload bytes.
        val reader = PackageReader(ByteArrayInputStream(stream.copyOf(stream.size - 4)))
        reader.readChunk()
    }

    @Test(expected = IOException::class)
    fun anEndInsideAChunksLengthFails() {
        val stream = ByteArrayOutputStream().apply { writeChunk(1, ByteArray(10)); writeLong(10) }.toByteArray()
        // The stream is a 26-byte chunk plus an 8-byte length, 34 bytes in all; cut to 30, the
        // second length has only 4 of its 8 bytes, so the second read must throw rather than
        // return null as it does at a clean end.
        val reader = PackageReader(ByteArrayInputStream(stream.copyOf(stream.size - 4)))
        reader.readChunk()
        reader.readChunk()
    }

    @Test(expected = IOException::class)
    fun negativeLengthFails() {
        // writeLong(-1) writes eight 0xff bytes, which are read back as a length of -1, followed
        // by type 1 and no payload.
        val stream = ByteArrayOutputStream().apply { writeLong(-1); writeLong(1) }
        PackageReader(ByteArrayInputStream(stream.toByteArray())).readChunk()
    }
}
