/*
 * Keeps a few values in one private SharedPreferences file through typed get and put helpers. init
 * must run before any other call, because sp is lateinit and any read or write before that throws.
 * Writes use apply(), so they return before the value reaches disk.
 */
package com.talvivik.xiangjimarkcampad.util

import android.content.Context
import android.content.SharedPreferences

// 轻量 SharedPreferences 封装，用来存少量状态。
object Prefs {
    private const val NAME = "waiqin_dakar_prefs"
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        // Using the application context means this long-lived object never holds on to the
        // Activity or Service that called init.
        sp = context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    /**
     * The platform call is typed as nullable, so the elvis falls back to the caller's default.
     */
    fun getString(key: String, default: String = ""): String = sp.getString(key, default) ?: default
    fun putString(key: String, value: String) = sp.edit().putString(key, value).apply()

    fun getBoolean(key: String, default: Boolean = false): Boolean = sp.getBoolean(key, default)
    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()

    fun getLong(key: String, default: Long = 0L): Long = sp.getLong(key, default)
    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()

    fun remove(key: String) = sp.edit().remove(key).apply()
}
