/*
 * Unit conversions on Double, each a fixed scale factor, plus an offset for Celsius.
 */
package units

fun Double.toCelsius() = (this - 32) * (5.0 / 9.0)
fun Double.toCentimeters() = this * 2.54
fun Double.toFeet() = this * 3.28084
fun Double.toKilometers() = this / 1000
fun Double.toMiles() = this * 0.000621371
fun Double.toMeters() = this * 1609.34
