/*
 * Holds one typed chunk of bytes. It overrides equals, hashCode and toString so the byte array is
 * compared, hashed and printed by content rather than by reference.
 */
package units

/*
    Define the chunk value to be read from the package
     */
data class PackageChunk(val type: Int, val data: ByteArray) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rejects both null and objects of any other type.
        if (javaClass != other?.javaClass) return false
        other as PackageChunk
        if (type != other.type) return false
        if (!data.contentEquals(other.data)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = type
        // Mixes type and contents with the usual multiply-by-31 step, so equal chunks get equal
        // hashes.
        result = 31 * result + data.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "BinaryChunk(type=$type, data=${data.contentToString()})"
    }
}
