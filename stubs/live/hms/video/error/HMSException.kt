// Stand-in for the calling video SDK's error type, which can't be had here.
package live.hms.video.error

/**
 * An SDK error; description says what went wrong, cause what led to it.
 */
class HMSException(
    code: Int,
    title: String,
    action: String,
    message: String,
    val description: String,
    cause: Throwable?,
    params: HashMap<String, Any>
) : Exception(message, cause)
