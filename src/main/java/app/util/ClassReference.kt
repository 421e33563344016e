/*
 * Represents a Java class as a Kotlin declaration container without Kotlin reflection. Equality
 * and hashing use only the wrapped class and ignore moduleName, and reading members throws.
 */
package app.util

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KCallable

internal class ClassReference(override val jClass: Class<*>, private val moduleName: String) : ClassBasedDeclarationContainer {
    override fun equals(other: Any?): Boolean = other is ClassReference && jClass == other.jClass
    override fun hashCode(): Int = jClass.hashCode()
    override val members: Collection<KCallable<*>> get() = throw UnsupportedOperationException(toString())
    override fun toString(): String = "$jClass (Kotlin reflection is not available)"
}
