/*
 * Keeps the latest crash or caught-error stack trace in private shared preferences under a single
 * key, so a later consume call can fetch it once. Both writers overwrite that same key, so only
 * the most recent entry survives.
 */
package com.galnebex.app

import android.content.Context
import java.io.PrintWriter
import java.io.StringWriter

object CrashReporter {
    private const val PREF = "poseright_crash"
    private const val KEY = "last_stack"

    /** 全局异常处理：记下最近一次崩溃堆栈，再交给原有的处理器。 */
    fun install(ctx: Context) {
        // The previous handler is saved before being replaced, so it still runs after the trace
        // has been stored.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                // commit writes synchronously because the process is about to die, and the trace
                // is cut to 1500 characters.
                ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit().putString(KEY, sw.toString().take(1500)).commit()
            } catch (_: Throwable) {
            }
            try {
                prev?.uncaughtException(t, e)
            } catch (_: Throwable) {
            }
        }
    }

    /** 记下被捕获的异常堆栈，并标上出处。 */
    fun report(ctx: Context, where: String, t: Throwable) {
        try {
            val sw = StringWriter()
            t.printStackTrace(PrintWriter(sw))
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putString(KEY, "[$where]\n" + sw.toString().take(1400)).apply()
        } catch (_: Throwable) {
        }
    }

    fun consume(ctx: Context): String? {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val v = p.getString(KEY, null)
        // Only a non-blank value is removed, so each stored trace is returned once; a blank one is
        // returned but kept.
        if (!v.isNullOrBlank()) p.edit().remove(KEY).apply()
        return v
    }
}
