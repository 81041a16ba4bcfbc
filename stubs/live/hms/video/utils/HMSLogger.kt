// Stand-in for the calling video SDK's logger, which can't be had here: hands on to android.util.Log.
package live.hms.video.utils

import android.util.Log

/**
 * The SDK's log, by level.
 */
object HMSLogger {
    fun d(tag: String, message: String) = Log.d(tag, message)
    fun v(tag: String, message: String) = Log.v(tag, message)
    fun i(tag: String, message: String) = Log.i(tag, message)
    fun e(tag: String, message: String) = Log.e(tag, message)
}
