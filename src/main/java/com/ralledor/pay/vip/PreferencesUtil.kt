/*
 * Wraps one private SharedPreferences file as a process-wide typed key-value store. init must run
 * before any other call, because prefs is lateinit and reading it earlier throws. Reads pick the
 * matching getter from the runtime type of the default, and writes pick the matching putter from
 * the type of the value.
 */
package com.ralledor.pay.vip

import android.content.Context
import android.content.SharedPreferences

object PreferencesUtil {
    private lateinit var prefs: SharedPreferences
    private val name = "gif_key_value"

    fun init(context: Context) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    /**
     * The default's type chooses the getter, and a null default or any other type throws
     * IllegalArgumentException. If a key was stored as a different type, SharedPreferences throws
     * ClassCastException instead of returning the default.
     */
    fun getValue(key: String, default: Any?): Any? {
        val result: Any?
        when (default) {
            is Int -> result = prefs.getInt(key, default)
            is String -> result = prefs.getString(key, default)
            is Long -> result = prefs.getLong(key, default)
            is Float -> result = prefs.getFloat(key, default)
            is Boolean -> result = prefs.getBoolean(key, default)
            else -> throw IllegalArgumentException("SharedPreferences 类型错误")
        }
        return result
    }

    fun getString(key: String, default: String = ""): String {
        // The cast holds because a String default always routes to getString.
        return getValue(key, default) as String
    }

    fun getInt(key: String, default: Int = 0): Int {
        return getValue(key, default) as Int
    }

    fun getLong(key: String, default: Long = 0): Long {
        return getValue(key, default) as Long
    }

    fun getBoolean(key: String, default: Boolean = false): Boolean {
        return getValue(key, default) as Boolean
    }

    fun getFloat(key: String, default: Float = 0F): Float {
        return getValue(key, default) as Float
    }

    fun saveValue(key: String, value: Any) {
        val edit = prefs.edit()
        when (value) {
            is Long -> edit.putLong(key, value)
            is Int -> edit.putInt(key, value)
            is String -> edit.putString(key, value)
            is Float -> edit.putFloat(key, value)
            is Boolean -> edit.putBoolean(key, value)
            else -> throw IllegalArgumentException("SharedPreferences 类型错误")
        }

        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // made right after already sees the new value.
        edit.apply()
    }

    /**
     * 清空数据
     */
    fun clear() {
        val edit = prefs.edit()
        edit.clear().apply()
    }

    /**
     * 删除key
     */
    fun remove(key: String) {
        val edit = prefs.edit()
        edit.remove(key).apply()
    }

}
