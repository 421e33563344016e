package app.util

internal class ClassReference(override val jClass: Class<*>, private val moduleName: String) : KClassInterface {
    /**
     * Equality and hash use only jClass; moduleName plays no part.
     */
    override fun equals(other: Any?): Boolean = other is ClassReference && jClass == other.jClass
    override fun hashCode(): Int = jClass.hashCode()
    override fun toString(): String = "$jClass (Kotlin reflection is not available)"
}
