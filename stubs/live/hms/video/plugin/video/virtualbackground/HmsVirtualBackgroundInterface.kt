// Stand-in for the calling video SDK's virtual-background plug-in contract, which can't be had here.
package live.hms.video.plugin.video.virtualbackground

import live.hms.video.plugin.video.HMSVideoPluginType
import live.hms.video.sdk.HMSPluginResultListener
import org.webrtc.VideoFrame

/**
 * What the host calls on a virtual-background plug-in.
 */
interface HmsVirtualBackgroundInterface {
    val name: String

    suspend fun init()

    fun getPluginType(): HMSVideoPluginType

    fun setVideoFrameInfoListener(listener: VideoFrameInfoListener)

    fun processVideoFrame(
        inputVideoFrame: VideoFrame,
        outputListener: HMSPluginResultListener?,
        skipProcessing: Boolean?
    )

    fun stop()

    fun isSupported(): Boolean

    /** Plug-ins that need a key keep it; the host's default ignores it. */
    fun setKey(key: String) {}
}

/**
 * Told the size and rotation of each frame that reaches the plug-in.
 */
interface VideoFrameInfoListener {
    fun onFrame(width: Int, height: Int, rotation: Int)
}

/**
 * The effect a virtual-background plug-in applies.
 */
enum class VideoPluginMode { NONE, REPLACE_BACKGROUND, BLUR_BACKGROUND }
