/* Stand-in for the uni-app UTS runtime (served by no registry): the types the UTS modules use, no more. JSON work hands on to fastjson. */
package io.dcloud.uts

import com.alibaba.fastjson.JSONAware
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.lang.reflect.Modifier

/** Marks an option field that the page must give. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

/** Base of the option classes that the page's objects are turned into. */
open class UTSObject

/** A JavaScript function handed in by the page. */
abstract class UTSCallback {
    abstract operator fun invoke(vararg args: Any?): Any?
}

open class UTSArray<T>() : ArrayList<T>() {
    val length: Int
        get() = size

    fun push(vararg items: T): Int {
        addAll(items)
        return size
    }
}

fun <T> utsArrayOf(vararg items: T): UTSArray<T> {
    val array = UTSArray<T>()
    array.addAll(items)
    return array
}

/** A JavaScript Map, built from [key, value] pairs. */
open class Map<K, V>() : LinkedHashMap<K, V>() {
    constructor(entries: UTSArray<out UTSArray<out Any?>>) : this() {
        @Suppress("UNCHECKED_CAST")
        for (entry in entries) {
            put(entry[0] as K, entry[1] as V)
        }
    }

    fun set(key: K, value: V): Map<K, V> {
        put(key, value)
        return this
    }

    fun has(key: K): Boolean = containsKey(key)

    fun delete(key: K): Boolean = remove(key) != null
}

/** A JavaScript object: its entries plus the fields that a subclass declares. */
open class UTSJSONObject() : JSONAware {
    private val entries = LinkedHashMap<String, Any?>()

    constructor(map: kotlin.collections.Map<String, Any?>) : this() {
        entries.putAll(map)
    }

    open operator fun get(key: String): Any? = entries[key]

    open operator fun set(key: String, value: Any?) {
        entries[key] = value
    }

    open fun toMap(): kotlin.collections.Map<String, Any?> {
        val map = LinkedHashMap(entries)
        var type: Class<*> = javaClass
        while (type != UTSJSONObject::class.java) {
            for (field in type.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || field.isSynthetic) continue
                field.isAccessible = true
                map[field.name] = field.get(this)
            }
            type = type.superclass
        }
        return map
    }

    override fun toJSONString(): String = com.alibaba.fastjson.JSON.toJSONString(toMap())

    override fun toString(): String = toJSONString()
}

object JSON {
    fun stringify(value: Any?): String = com.alibaba.fastjson.JSON.toJSONString(value)

    /** A JSON object becomes a UTSJSONObject, an array a UTSArray; text that is no JSON gives null, as in UTS. */
    fun parse(text: String): Any? = try { wrap(com.alibaba.fastjson.JSON.parse(text)) } catch (e: com.alibaba.fastjson.JSONException) { null }

    private fun wrap(value: Any?): Any? = when (value) {
        is JSONObject -> UTSJSONObject(value.mapValues { wrap(it.value) })
        is JSONArray -> value.mapTo(UTSArray<Any?>()) { wrap(it) }
        else -> value
    }
}
