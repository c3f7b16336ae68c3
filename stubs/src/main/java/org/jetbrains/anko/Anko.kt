/*
 * Stands in for Anko (org.jetbrains.anko, anko-commons), which no registry serves: the Context,
 * Activity and View helpers the app calls.
 */
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Toast
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivityForResult(this, T::class.java, requestCode, params)

fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T
