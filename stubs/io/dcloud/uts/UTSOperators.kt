/* Stand-in for the uni-app UTS runtime (served by no registry): the JavaScript-like Number and String operations the UTS modules import, no more. */
package io.dcloud.uts

private fun isIntegral(n: Number) = n is Int || n is Long || n is Short || n is Byte

/** Integral results stay Int where they fit, as a JavaScript number that holds an integer. */
private fun number(value: Double): Number =
    if (value == java.lang.Math.floor(value) && value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else value

private fun arithmetic(a: Number, b: Number, op: (Double, Double) -> Double): Number {
    val result = op(a.toDouble(), b.toDouble())
    return if (isIntegral(a) && isIntegral(b)) number(result) else result
}

operator fun Number.plus(other: Number): Number = arithmetic(this, other) { x, y -> x + y }

operator fun Number.times(other: Number): Number = arithmetic(this, other) { x, y -> x * y }

operator fun Number.compareTo(other: Number): Int = this.toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = this + 1

fun String.charAt(index: Number): String {
    val i = index.toInt()
    return if (i in 0 until length) this[i].toString() else ""
}

fun String.substring(start: Number, end: Number? = null): String {
    val from = start.toInt().coerceIn(0, length)
    val to = (end?.toInt() ?: length).coerceIn(0, length)
    return if (from <= to) subSequence(from, to).toString() else subSequence(to, from).toString()
}

fun String.lastIndexOf(searchString: String): Number = (this as CharSequence).lastIndexOf(searchString)

fun String.toLowerCase(): String = lowercase()

fun String.split(separator: String): UTSArray<String> {
    val parts = UTSArray<String>()
    parts.addAll(java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(separator)).split(this, -1))
    return parts
}

object Math {
    fun random(): Number = java.lang.Math.random()

    fun floor(x: Number): Number = number(java.lang.Math.floor(x.toDouble()))
}
