/*
 * Runs the plug-in once as a host would: builds an HMSSDK around a camera helper, applies blur or
 * a solid background from system properties, tries init with the given key, then pushes three
 * frames and prints each callback. A refused init is printed and the run goes on, so frame
 * handling, the plug-in type and stop still run without a licence.
 */
package live.hms.video.virtualbackground

import android.graphics.Bitmap
import android.graphics.Color
import kotlinx.coroutines.runBlocking
import live.hms.video.error.HMSException
import live.hms.video.plugin.video.virtualbackground.VideoFrameInfoListener
import live.hms.video.sdk.HMSLocalPeer
import live.hms.video.sdk.HMSLocalVideoTrack
import live.hms.video.sdk.HMSPluginResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.ProcessTimeVariables
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.JavaI420Buffer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame

/**
 * The start: does the host's part and drives the plug-in once, printing what it reports. Run as
 * `mvn -B test -Dtest=VirtualBackgroundExample`, with -Dkey=KEY and -Dblur=N or -Dbackground=RRGGBB.
 */
@RunWith(RobolectricTestRunner::class)
class VirtualBackgroundExample {

    @Test
    fun run() {
        val helper = SurfaceTextureHelper("camera")
        val hmsSdk = HMSSDK(
            RuntimeEnvironment.getApplication(),
            HMSLocalPeer(HMSLocalVideoTrack(helper))
        )
        val plugin = HMSVirtualBackground(hmsSdk)
        println("plug-in ${plugin.name}, supported: ${plugin.isSupported()}")

        // A non-numeric -Dblur makes toInt throw NumberFormatException, ending the run before
        // init.
        System.getProperty("blur")?.let { plugin.enableBlur(it.toInt()) }
        System.getProperty("background")?.let {
            // The property carries hex digits without the hash that parseColor needs; a malformed
            // value makes it throw IllegalArgumentException.
            val color = Color.parseColor("#$it")
            // One colour fills a 64x48 bitmap, the same size as the frames pushed below.
            val bitmap = Bitmap.createBitmap(IntArray(64 * 48) { color }, 64, 48, Bitmap.Config.ARGB_8888)
            plugin.enableBackground(bitmap)
        }

        // Without -Dkey an empty string is passed instead of skipping setKey.
        plugin.setKey(System.getProperty("key") ?: "")
        try {
            runBlocking { plugin.init() }
            println("init: done")
        } catch (e: HMSException) {
            // as? keeps a cause of another type from throwing here; it prints as null instead.
            println("init refused: ${e.description}; cause: ${(e.cause as? HMSException)?.description}")
        }

        plugin.setVideoFrameInfoListener(object : VideoFrameInfoListener {
            override fun onFrame(width: Int, height: Int, rotation: Int) =
                println("frame info: ${width}x$height, rotation $rotation")
        })
        val results = object : HMSPluginResultListener {
            override fun onOutputResult(videoFrame: VideoFrame?) = println(
                "output: ${videoFrame?.buffer?.width}x${videoFrame?.buffer?.height}, rotation ${videoFrame?.rotation}"
            )

            override fun onTimeTaken(processTimeVariables: ProcessTimeVariables) =
                println("time taken: ${processTimeVariables.timeTakenWithoutML} ms")
        }
        repeat(3) {
            // Timestamps step by 33,000,000 ns, 33 ms per frame: 0, 33 and 66 ms for it = 0, 1 and
            // 2.
            plugin.processVideoFrame(VideoFrame(JavaI420Buffer(64, 48), 90, it * 33_000_000L), results, false)
        }
        // Idles the helper's looper so any callbacks queued on its thread run before the summary
        // prints.
        shadowOf(helper.handler.looper).idle()
        println("plug-in type: ${plugin.getPluginType()}, blur: ${plugin.getCurrentBlurPercentage()}%")

        plugin.disableEffects()
        println("plug-in type after disableEffects: ${plugin.getPluginType()}")
        plugin.stop()
    }
}
