/*
 * Gives each caller a fixed tag and one method per Android log priority; all five pass their level
 * and message to the private log function below, which discards them.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util

import android.util.Log

class Logger(val tag: String) {

    fun v(msg: String) = log(LogLevel.Verbose, msg)
    fun d(msg: String) = log(LogLevel.Debug, msg)
    fun i(msg: String) = log(LogLevel.Info, msg)
    fun w(msg: String) = log(LogLevel.Warn, msg)
    fun e(msg: String) = log(LogLevel.Error, msg)

    // Output is disabled: messages are discarded.
    private fun log(level: LogLevel, msg: String) {
    }

    private enum class LogLevel(val id: Int) {
        Verbose(Log.VERBOSE),
        Debug(Log.DEBUG),
        Info(Log.INFO),
        Warn(Log.WARN),
        Error(Log.ERROR);

        /**
         * Each constant calls the Log method of its own priority, e.g. Warn goes to Log.w; the
         * when covers every constant, so it needs no else branch.
         */
        fun log(tag: String, msg: String)
            = when (this) {
                Verbose -> Log.v(tag, msg)
                Debug   -> Log.d(tag, msg)
                Info    -> Log.i(tag, msg)
                Warn    -> Log.w(tag, msg)
                Error   -> Log.e(tag, msg)
            }
    }
}
