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
            "double" -> Class.forName("java.lang.Double")
            "int" -> Class.forName("java.lang.Integer")
            "byte" -> Class.forName("java.lang.Byte")
            "char" -> Class.forName("java.lang.Character")
            "long" -> Class.forName("java.lang.Long")
            "void" -> Class.forName("java.lang.Void")
            "boolean" -> Class.forName("java.lang.Boolean")
            "float" -> Class.forName("java.lang.Float")
            "short" -> Class.forName("java.lang.Short")
            else -> thisJClass
        } as Class<T>
    }
