/*
 * Exercises HMSVirtualBackground under Robolectric, built on an HMSSDK whose local track carries
 * the helper's camera thread. EffectsSDK.initialize always reports INACTIVE, so tests that need a
 * pipeline skip init and inject one by reflection through grantPipeline, whose listener calls
 * drawOutputBitmapOnFrame. Tests idle the main looper or the helper's looper themselves before
 * reading results.
 */
package live.hms.video.virtualbackground

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.effectssdk.tsvb.EffectsSDK
import com.effectssdk.tsvb.pipeline.PipelineMode
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import live.hms.video.error.HMSException
import live.hms.video.plugin.video.HMSVideoPluginType
import live.hms.video.plugin.video.virtualbackground.VideoFrameInfoListener
import live.hms.video.sdk.HMSLocalPeer
import live.hms.video.sdk.HMSLocalVideoTrack
import live.hms.video.sdk.HMSPluginResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.ProcessTimeVariables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.JavaI420Buffer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class HMSVirtualBackgroundTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The same helper backs every plug-in built here; aRedFrameGoesThroughThePipeline idles its
     * looper before reading output.
     */
    private val helper = SurfaceTextureHelper("camera")
    /**
     * JUnit builds a fresh instance per test method, so each test gets its own plug-in and results
     * list.
     */
    private val plugin = newPlugin()
    /**
     * Both callbacks land here in arrival order, so tests read results[0] as the frame and
     * results[1] as the timings.
     */
    private val results = mutableListOf<Any?>()
    private val resultListener = object : HMSPluginResultListener {
        override fun onOutputResult(videoFrame: VideoFrame?) {
            results += videoFrame
        }

        override fun onTimeTaken(processTimeVariables: ProcessTimeVariables) {
            results += processTimeVariables
        }
    }

    private fun newPlugin() =
        HMSVirtualBackground(HMSSDK(context, HMSLocalPeer(HMSLocalVideoTrack(helper))))

    private fun frame(width: Int, height: Int, rotation: Int) =
        VideoFrame(JavaI420Buffer(width, height), rotation, 1L)

    private fun privateField(name: String) =
        HMSVirtualBackground::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** Waits for worker, running the main-thread work that it hands over meanwhile. */
    private fun joinWhileRunningMain(worker: Thread) {
        // join(10) returns within 10 ms so the main looper, which runs posted work here only when
        // idled, keeps draining; a worker waiting on MainThreadExecutor would otherwise never
        // wake.
        while (worker.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            worker.join(10)
        }
    }

    /**
     * Gives the plug-in what a granted init leaves: a blur pipeline whose frame listener pairs each
     * output with its start time and draws it, as initEffectsSDK's does.
     */
    private fun grantPipeline() {
        val pipeline = EffectsSDK.createSDKFactory().createPipeLine(context, PipelineMode.BLUR, null)
        val draw = HMSVirtualBackground::class.java.getDeclaredMethod(
            "drawOutputBitmapOnFrame", Bitmap::class.java, Long::class.java,
            HMSPluginResultListener::class.java, Long::class.java
        ).apply { isAccessible = true }
        pipeline.setOnFrameAvailableListener {
            // remove throws on an empty queue while poll gives null, so an output with no recorded
            // start time fails instead of being timed from nothing.
            val startTime = (privateField("startTimeQueue").get(plugin) as ConcurrentLinkedDeque<*>).remove()
            (privateField("inputTimeQueue").get(plugin) as ConcurrentLinkedDeque<*>).poll()
            // Arguments follow the reflected signature: output bitmap, current time in
            // nanoseconds, the plug-in's own output listener, then the dequeued start time.
            draw.invoke(plugin, it, System.nanoTime(), privateField("outputListener").get(plugin), startTime)
        }
        privateField("imagePipeline").set(plugin, pipeline)
    }

    @Test
    fun initIsRefusedByTheLicenceCheckWithOrWithoutKey() {
        // A null key skips setKey, so both a supplied key and a never-set key must end in the same
        // refusal.
        for (key in listOf("some-key", null)) {
            val plugin = newPlugin()
            key?.let(plugin::setKey)
            val error = assertThrows(HMSException::class.java) { runBlocking { plugin.init() } }
            assertEquals("Sdk init failed", error.description)
            // The outer error carries the licence failure as its cause.
            assertEquals("Effects SDK failed to initialize", (error.cause as HMSException).description)
        }
    }

    @Test
    fun framesWithEffectsOffOnlyReportTheirInfo() {
        val infos = mutableListOf<List<Int>>()
        plugin.setVideoFrameInfoListener(object : VideoFrameInfoListener {
            override fun onFrame(width: Int, height: Int, rotation: Int) {
                infos += listOf(width, height, rotation)
            }
        })
        // No effect is enabled yet, so both frames are expected to reach only the info listener.
        plugin.processVideoFrame(frame(64, 48, 0), resultListener, false)
        plugin.processVideoFrame(frame(64, 48, 90), resultListener, false)

        // 64x48 at rotation 90 is expected as 48x64, the sizes rotatedWidth and rotatedHeight give
        // when rotation % 180 is not 0.
        assertEquals(listOf(listOf(64, 48, 0), listOf(48, 64, 90)), infos)
        assertTrue(results.isEmpty())
        assertEquals(HMSVideoPluginType.ANALYZE, plugin.getPluginType())
        assertEquals(75, plugin.getCurrentBlurPercentage())
        plugin.enableBlur(30)
        assertEquals(HMSVideoPluginType.TRANSFORM, plugin.getPluginType())
        plugin.disableEffects()
        assertEquals(HMSVideoPluginType.ANALYZE, plugin.getPluginType())
    }

    @Test
    fun blurPercentageRoundsAndStopRecyclesTheBackground() {
        grantPipeline()
        plugin.enableBlur(53)
        // 53 must read back exactly as set.
        assertEquals(53, plugin.getCurrentBlurPercentage())

        val background = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        plugin.enableBackground(background)
        // stop is expected to recycle the background handed in and reset the blur to its default
        // of 75.
        plugin.stop()
        assertTrue(background.isRecycled)
        assertEquals(75, plugin.getCurrentBlurPercentage())
    }

    @Test
    fun aRedFrameGoesThroughThePipeline() {
        grantPipeline()
        plugin.enableBlur(40)
        val red = JavaI420Buffer(64, 48).apply {
            // Through YuvFrame's formula, Y 81, U 90 and V 240 give y = 1.164 × 65 ≈ 75.7, u = −38
            // and v = 112, so R ≈ 254, G ≈ −0.5 → 0 and B ≈ −1 → 0: near-pure red.
            repeat(64 * 48) { dataY.put(81) }
            // 32 × 24 fills each half-size plane exactly: strideU is (64 + 1) / 2 = 32 and each
            // plane has (48 + 1) / 2 = 24 rows.
            repeat(32 * 24) { dataU.put(90); dataV.put(240.toByte()) }
        }
        plugin.processVideoFrame(VideoFrame(red, 90, 1L), resultListener, false)

        val pixel = (privateField("inputFrameBitmap").get(plugin) as Bitmap).getPixel(10, 10)
        assertTrue(Color.red(pixel) > 250 && Color.green(pixel) < 5 && Color.blue(pixel) < 5)
        shadowOf(helper.handler.looper).idle()
        val output = results[0] as VideoFrame
        // An input at rotation 90 is expected back as a 64x48 buffer at rotation 180.
        assertEquals(listOf(64, 48, 180), listOf(output.buffer.width, output.buffer.height, output.rotation))
        // ProcessTimeVariables is an object, so assertSame checks that onTimeTaken came after the
        // frame.
        assertSame(ProcessTimeVariables, results[1])
    }

    @Test
    fun stopOnTheMainThreadWhileAFrameWaitsForIt() {
        grantPipeline()
        plugin.enableBlur(40)
        val worker = thread { plugin.processVideoFrame(frame(64, 48, 0), resultListener, false) }
        // Spins until the worker's request shows up in the main queue, so the worker is waiting on
        // the main thread.
        while (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(5)
        // stop() takes the frame lock here on the main thread, so the waiting frame must not hold it.
        val probe = thread { synchronized(privateField("lock").get(plugin)!!) {} }
        probe.join(1000)
        val lockFree = !probe.isAlive
        // stop runs only if the probe got the lock; had the worker held it, stop would wait for
        // the lock while the worker waits for the main thread, and the test would hang instead of
        // failing.
        if (lockFree) plugin.stop()
        joinWhileRunningMain(worker)
        assertTrue(lockFree)
        assertTrue(results.isEmpty())
    }

    @Test
    fun createPipeLineTurnsThePercentageIntoBlurPower() {
        val factory = EffectsSDK.createSDKFactory()
        assertEquals(0.75f, factory.createPipeLine(context, PipelineMode.BLUR, null).blurPower)
        // The test expects a null percentage to give the 0.75 default and 40 to give 0.4.
        assertEquals(0.4f, factory.createPipeLine(context, PipelineMode.BLUR, 40).blurPower)
    }

    @Test
    fun mainThreadExecutorRunsOnMainAndRethrowsToTheCaller() {
        var ranOn: Thread? = null
        var caught: Throwable? = null
        val worker = thread {
            // Called from a worker so the executor takes its post-and-wait path instead of running
            // inline.
            MainThreadExecutor.executeOnMainThreadBlocking { ranOn = Thread.currentThread() }
            caught = runCatching {
                // error throws IllegalStateException on the main thread; the executor keeps it and
                // rethrows it on the worker once the latch opens.
                MainThreadExecutor.executeOnMainThreadBlocking { error("boom") }
            }.exceptionOrNull()
        }
        joinWhileRunningMain(worker)
        assertSame(Looper.getMainLooper().thread, ranOn)
        assertEquals("boom", caught?.message)
    }

    @Test
    fun aFrameWithNoI420PassesThrough() {
        val buffer = object : VideoFrame.Buffer {
            override val width = 64
            override val height = 48
            override fun toI420(): VideoFrame.I420Buffer? = null
            override fun release() {}
        }
        val input = VideoFrame(buffer, 0, 1L)
        assertNull(YuvFrame(input, 0, 1L).bitmap)

        grantPipeline()
        plugin.enableBlur(40)
        plugin.processVideoFrame(input, resultListener, false)
        // The input itself is expected as the only result, with no timings reported.
        assertEquals(listOf(input), results)
    }
}
