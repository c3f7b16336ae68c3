/*
 * Exposes one key of the private "common_sp" preferences file as a typed property. Reading value
 * looks up the key and falls back to the default, and writing stores it with apply. The storage
 * call is chosen from the runtime type of the value, so only Long, String, Int, Boolean and Float
 * are supported; any other type, or a null value, throws IllegalArgumentException.
 */
package com.dalneno.android.wefun.prefs

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.dalneno.android.wefun.AppApplication

class PrefValue<T>(private val name: String, private val defaultValue: T) {

  /**
   * Opened on first access, so AppApplication.instance must be set by then.
   */
  private val prefs: SharedPreferences by lazy {
    AppApplication.instance.applicationContext.getSharedPreferences("common_sp", Context.MODE_PRIVATE)
  }

  @SuppressLint("CommitPrefEdits")
  private fun putValue(key: String, value: T) {
    val editor = prefs.edit()
    when (value) {
      is Long -> editor.putLong(key, value)
      is String -> editor.putString(key, value)
      is Int -> editor.putInt(key, value)
      is Boolean -> editor.putBoolean(key, value)
      is Float -> editor.putFloat(key, value)
      else -> throw IllegalArgumentException("This type of data cannot be saved!")
    }.apply()
  }

  private fun readValue(key: String, default: T): T = with(prefs) {
    // The getter is chosen from the default's type, so a key holding another type makes
    // SharedPreferences throw ClassCastException.
    val res: Any = when (default) {
      is Long -> getLong(key, default)
      is String -> getString(key, default)
      is Int -> getInt(key, default)
      is Boolean -> getBoolean(key, default)
      is Float -> getFloat(key, default)
      else -> throw IllegalArgumentException("This type of data cannot be saved!")
    }
    @Suppress("unchecked_cast")
    return res as T
  }

  var value: T
    get() = readValue(name, defaultValue)
    set(v) = putValue(name, v)
}
