package app.reflect

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

/**
 * Returns a Java [Class] object instance corresponding to the receiver Kotlin class.
 * If this class represents a primitive type, a corresponding wrapper is returned.
 */
@Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
public inline val <T : Any> KClass<T>.javaObjectType: Class<T>
    get() {
        // The cast assumes a class-based KClass; the underlying Java class may be primitive, e.g.
        // Int::class gives "int".
        val thisJClass = (this as ClassBasedDeclarationContainer).jClass
        // Reference types already are their object type, so they pass through unchanged.
        if (!thisJClass.isPrimitive) return thisJClass as Class<T>

        // Primitives are matched by Java name; any unmatched name is returned as is.
        return when (thisJClass.name) {
            "double" -> java.lang.Double::class.java
            "int" -> java.lang.Integer::class.java
            "byte" -> java.lang.Byte::class.java
            "char" -> java.lang.Character::class.java
            "long" -> java.lang.Long::class.java
            "void" -> java.lang.Void::class.java
            "boolean" -> java.lang.Boolean::class.java
            "float" -> java.lang.Float::class.java
            "short" -> java.lang.Short::class.java
            else -> thisJClass
        } as Class<T>
    }
