/*
 * Wraps class loading, public method lookup and method invocation through reflection so that
 * failures come back as null rather than exceptions. Each call returns null at once when
 * ErrorReporter.isReported has a failure on record for this class. Any unexpected Throwable is
 * passed to ErrorReporter.report under that same class.
 */
package app.reflect2

import app.crash.ErrorReporter
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Reflectively calls an API based on the class and method name
 */
object ReflectionUtils {

    @JvmStatic
    fun loadClass(className: String): Class<*>? {
        if (ErrorReporter.isReported(ReflectionUtils::class.java)) {
            return null
        }
        try {
            // ClassNotFoundException is the expected miss and returns null unreported; other
            // throwables, such as ExceptionInInitializerError from static initialisation, reach
            // the outer catch and are reported.
            return try {
                Class.forName(className)
            } catch (e: ClassNotFoundException) {
                null
            }
        } catch (t: Throwable) {
            ErrorReporter.report(t, ReflectionUtils::class.java)
            return null
        }
    }

    @JvmStatic
    fun findMethod(
        clazz: Class<*>,
        methodName: String,
        vararg parameterTypes: Class<*>
    ): Method? {
        if (ErrorReporter.isReported(ReflectionUtils::class.java)) {
            return null
        }
        try {
            return try {
                // getMethod finds public methods only, inherited ones included; a miss returns
                // null unreported.
                clazz.getMethod(methodName, *parameterTypes)
            } catch (e: NoSuchMethodException) {
                null
            }
        } catch (t: Throwable) {
            ErrorReporter.report(t, ReflectionUtils::class.java)
            return null
        }
    }

    @JvmStatic
    fun invokeMethod(clazz: Class<*>, method: Method, thiz: Any?, vararg args: Any?): Any? {
        if (ErrorReporter.isReported(ReflectionUtils::class.java)) {
            return null
        }
        try {
            // clazz.cast throws ClassCastException when thiz is not an instance of clazz, which
            // the outer catch reports; a null thiz passes through, as static methods need.
            val obj = if (thiz != null) clazz.cast(thiz) else thiz
            var result: Any? = null
            // Access errors and exceptions thrown inside the invoked method leave result null
            // without a report, so null also covers void methods and methods that returned null.
            try {
                result = method.invoke(obj, *args)
            } catch (e: IllegalAccessException) {
            } catch (e: InvocationTargetException) {
            }

            return result
        } catch (t: Throwable) {
            ErrorReporter.report(t, ReflectionUtils::class.java)
            return null
        }
    }
}
