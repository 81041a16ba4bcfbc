// Stand-in for the calling video SDK, which loads this plug-in and can't be had here: only the
// members that the plug-in and its example use.
package live.hms.video.sdk

import android.content.Context
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame

/**
 * The host SDK as the plug-in sees it: the application context and the local peer.
 */
class HMSSDK(val applicationContext: Context, val localPeer: HMSLocalPeer? = null)

/**
 * The local peer, with the camera track whose frames reach the plug-in.
 */
class HMSLocalPeer(val videoTrack: HMSLocalVideoTrack?)

/**
 * The local camera track; its helper owns the thread that holds the GL context.
 */
class HMSLocalVideoTrack(val textureHelper: SurfaceTextureHelper?)

/**
 * Receives what a plug-in makes of each frame.
 */
interface HMSPluginResultListener {
    /** The processed frame, the input itself when it passed through, or null on failure. */
    fun onOutputResult(videoFrame: VideoFrame?)

    /** How long the last frame took. */
    fun onTimeTaken(processTimeVariables: ProcessTimeVariables)
}

/**
 * Timings shared across the SDK.
 */
object ProcessTimeVariables {
    var timeTakenWithoutML: Long = 0
}
