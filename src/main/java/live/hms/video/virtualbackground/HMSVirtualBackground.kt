/*
 * Applies background blur or background replacement to WebRTC video frames through an Effects SDK
 * image pipeline, and hands the results back to an HMS plugin listener. processVideoFrame converts
 * each frame to a bitmap under the lock, queues its start time, and passes the bitmap to the
 * pipeline on the main thread. The pipeline's frame-available callback takes the oldest queued
 * start time. drawOutputBitmapOnFrame then uploads the result into the shared GL texture on the
 * texture helper's thread, converts it to I420, and delivers it. Settings chosen through
 * enableBlur or enableBackground are kept as pending values so that init can build the pipeline
 * with them, and stop releases the pipeline, the converter and the texture.
 */
package live.hms.video.virtualbackground

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.Build
import android.util.Log
import com.effectssdk.tsvb.EffectsSDK
import com.effectssdk.tsvb.SDKFactory
import com.effectssdk.tsvb.pipeline.ImagePipeline
import com.effectssdk.tsvb.pipeline.PipelineMode
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import live.hms.video.plugin.video.HMSVideoPluginType
import live.hms.video.plugin.video.virtualbackground.HmsVirtualBackgroundInterface
import live.hms.video.plugin.video.virtualbackground.VideoFrameInfoListener
import live.hms.video.plugin.video.virtualbackground.VideoPluginMode
import live.hms.video.sdk.HMSPluginResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.ProcessTimeVariables
import live.hms.video.utils.HMSLogger
import org.webrtc.SurfaceTextureHelper
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter

class HMSVirtualBackground(private val hmsSdk: HMSSDK) : HmsVirtualBackgroundInterface {

    init {
        // The texture id goes into the companion's shared array, so every instance writes to the
        // same textures[0] slot. That texture receives the processed bitmap and is wrapped by the
        // input texture buffer.
        GLES20.glGenTextures(1, textures, 0)
        Log.d("LeakTest", "HMSVirtualBG created")
    }

    /**
     * Created on first access, which happens inside initEffectsSDK when the pipeline is built.
     */
    private val effectsSDKFactory: SDKFactory by lazy {
        EffectsSDK.createSDKFactory()
    }

    override val name: String = "@100mslive/hms-virtual-background"
    private var videoFrameInfoListener: VideoFrameInfoListener? = null

    private var originalWidth = 0
    private var originalHeight = 0
    private var originalFps = 0
    private var imagePipeline: ImagePipeline? = null

    private var surfTextureHelper : SurfaceTextureHelper? = null
    private var inputWidth = 0
    private var imageAspectRatio = 1f
    private var inputHeight = 0
    private var yuvConverter: YuvConverter? = null
    private var inputTextureBuffer: VideoFrame.TextureBuffer? = null
    private var inputFrameBitmap: Bitmap? = null
    /**
     * Recorded by enableBlur and enableBackground and read when the pipeline is created, so
     * settings made before init are not lost.
     */
    private var pendingMode: VideoPluginMode = VideoPluginMode.NONE
    private var pendingBlur: Int? = null
    private var pendingBitmap: Bitmap? = null
    /**
     * FIFO of per-frame start times. Each pipeline output takes the oldest entry, so outputs are
     * paired with inputs in the order they were submitted.
     */
    private var startTimeQueue = ConcurrentLinkedDeque<Long>()
    private var inputTimeQueue = ConcurrentLinkedDeque<Long>()
    /**
     * Guards frame setup, pipeline creation and stop() against each other.
     */
    private val lock = Object()


    companion object {
        const val TAG = "HMSVirtualBlurFilter"
        var textures = IntArray(1)
        var MIN_API_LEVEL = Build.VERSION_CODES.LOLLIPOP
    }

    /**
     * When false, processVideoFrame only reports frame info and returns, and getPluginType reports
     * ANALYZE instead of TRANSFORM.
     */
    private val enableEffects = AtomicBoolean(false)
    private var outputListener: HMSPluginResultListener? = null
    private var timeBeforeProcessing: Long? = null


    private var effectsKey: String? = null


    override suspend fun init() {
        initEffectsSDK()
    }

    private fun getEffectsMode(videoPluginMode: VideoPluginMode): PipelineMode {
        return when (videoPluginMode) {
            VideoPluginMode.REPLACE_BACKGROUND -> {
                PipelineMode.REPLACE
            }
            VideoPluginMode.NONE -> {
                PipelineMode.NO_EFFECT
            }
            VideoPluginMode.BLUR_BACKGROUND -> {
               PipelineMode.BLUR
            }
        }
    }

    /**
     * Holds lock so it cannot interleave with frame processing or stop(). The pending mode, blur
     * and bitmap are applied here, so settings chosen before init take effect.
     */
    private suspend fun initEffectsSDK() {
        synchronized(lock) {
            MainThreadExecutor.executeOnMainThreadBlocking {
                runCatching {
                    // Falls back to an empty key if setKey was not called before init.
                    EffectsSDK.init(hmsSdk.applicationContext, effectsKey ?: "")
                    effectsSDKFactory.createPipeLine(
                        hmsSdk.applicationContext,
                        getEffectsMode(pendingMode),
                        pendingBlur,
                        pendingBitmap
                    )
                }.apply {
                    if (this.isSuccess) {
                        imagePipeline = this.getOrNull()
                        // Runs once per processed bitmap. remove() throws NoSuchElementException
                        // if no start time is queued, unlike the poll() on the next queue.
                        imagePipeline?.setOnFrameAvailableListener {
                            HMSLogger.d(
                                TAG, "Effects SDK Processing done .. "
                            )
                            // This nanoTime value becomes the output frame's timestamp, so output
                            // frames carry the time processing finished rather than the input
                            // timestamp.
                            val endTime = System.nanoTime()
                            val listener = outputListener
                            val startTime = startTimeQueue.remove()
                            inputTimeQueue.poll()

                            drawOutputBitmapOnFrame(it, endTime, listener, startTime)
                        }
                    } else {
                        throw exceptionToHmsException(
                            "Sdk init failed", this.exceptionOrNull()
                        )
                    }
                }
            }
        }

    }

    override fun getPluginType() =
        if (enableEffects.get()) HMSVideoPluginType.TRANSFORM else HMSVideoPluginType.ANALYZE

    fun getCurrentBlurPercentage(): Int {
        // blurPower is a fraction, so 0.5 yields 50. With no pipeline the result is 75.
        return imagePipeline?.blurPower?.times(100)?.roundToInt() ?: 75
    }

    /**
     * Updates a live pipeline immediately and also stores the value as pending for a later init;
     * for example, 40 becomes a blur power of 0.4.
     */
    fun enableBlur(blurPercentage: Int) {
        enableEffects.getAndSet(true)
        MainThreadExecutor.executeOnMainThreadBlocking {
            imagePipeline?.setMode(getEffectsMode(VideoPluginMode.BLUR_BACKGROUND))
            imagePipeline?.setBlurPower(blurPercentage / 100f)
        }
        pendingMode = VideoPluginMode.BLUR_BACKGROUND
        pendingBlur = blurPercentage
    }

    /**
     * The same bitmap is kept as pendingBitmap, which stop() recycles, so the caller should not
     * reuse it afterwards.
     */
    fun enableBackground(bitmap: Bitmap) {
        enableEffects.getAndSet(true)
        MainThreadExecutor.executeOnMainThreadBlocking {
            imagePipeline?.setMode(getEffectsMode(VideoPluginMode.REPLACE_BACKGROUND))
            imagePipeline?.setBackground(bitmap)
        }
        pendingMode = VideoPluginMode.REPLACE_BACKGROUND
        pendingBitmap = bitmap
    }

    /**
     * Only flips the flag. The pipeline keeps its mode, but frames stop being sent to it.
     */
    fun disableEffects() {
        enableEffects.getAndSet(false)
    }

    override fun setVideoFrameInfoListener(listener: VideoFrameInfoListener) {
        videoFrameInfoListener = listener
    }

    override fun processVideoFrame(
        inputVideoFrame: VideoFrame,
        outputListener: HMSPluginResultListener?,
        skipProcessing: Boolean?
    ) {
        // Reported before the enable check, so the listener receives every frame, processed or
        // not.
        videoFrameInfoListener?.onFrame(
            width = inputVideoFrame.rotatedWidth,
            height = inputVideoFrame.rotatedHeight,
            rotation = inputVideoFrame.rotation
        )

        if (!enableEffects.get()) {
            return
        }

        HMSLogger.v(TAG, "~~ New input frame received ~~")
        // The pipeline is fed after lock is let go, so stop() on the main thread can take it meanwhile.
        val processBitmap = synchronized(lock) {
            this.outputListener = outputListener
            val startTime = System.currentTimeMillis()
            // One start time is queued per frame. It is consumed by the frame-available listener, or
            // dropped when the frame does not reach a pipeline.
            startTimeQueue.add(startTime)
            inputTimeQueue.add(inputVideoFrame.timestampNs)

            if (surfTextureHelper == null) {
                // Borrowed from the local peer's video track. Its handler thread runs the texture
                // upload and the I420 conversion.
                surfTextureHelper = hmsSdk.localPeer?.videoTrack?.textureHelper
            }

            val inputYuvFrame = YuvFrame(inputVideoFrame, 0, inputVideoFrame.timestampNs)
            inputFrameBitmap = inputYuvFrame.bitmap

            val timeAfterBitmapConversion = System.currentTimeMillis()

            HMSLogger.i(
                TAG,
                "~~ Time taken to convert input to bitmap :: ${timeAfterBitmapConversion - startTime} ms"
            )

            val bitmap = inputFrameBitmap

            // Removes the entries queued for this frame and passes the original frame through
            // unchanged.
            if (bitmap == null) {
                HMSLogger.e(TAG, "Failed to convert input frame to bitmap")
                startTimeQueue.removeLast()
                inputTimeQueue.removeLast()
                outputListener?.onOutputResult(inputVideoFrame)
                return
            }

            if (yuvConverter == null) {
                yuvConverter = YuvConverter()
            }
            // The texture buffer is rebuilt only when the bitmap size differs from the previous
            // one.
            initInputTextureBuffer(bitmap.width, bitmap.height)

            HMSLogger.d(TAG, "sending input bitmap for processing..")
            timeBeforeProcessing = System.currentTimeMillis()
            bitmap
        }
        MainThreadExecutor.executeOnMainThreadBlocking {
            // With no pipeline, this frame's queued entries are removed so the queues stay aligned
            // with the pipeline's outputs.
            imagePipeline?.process(processBitmap) ?: run {
                startTimeQueue.removeLast()
                inputTimeQueue.removeLast()
            }
        }

    }

    override fun stop() {
        originalWidth = 0
        originalHeight = 0
        originalFps = 0
        synchronized(lock) {
            MainThreadExecutor.executeOnMainThreadBlocking {
                imagePipeline?.setMode(PipelineMode.NO_EFFECT)
                imagePipeline?.setOnFrameAvailableListener(null)
                imagePipeline?.release()
                imagePipeline = null
            }
            // Resets to 75, the same default that getCurrentBlurPercentage returns when there is
            // no pipeline.
            pendingBlur = 75
            // The converter is released on the GL thread that uses it, and a new one is made on restart.
            yuvConverter?.let { surfTextureHelper?.handler?.post(it::release) }
            yuvConverter = null
            if(inputFrameBitmap != null && !inputFrameBitmap!!.isRecycled)
                inputFrameBitmap?.recycle()
            // Deletes the id held in the shared companion array.
            GLES20.glDeleteTextures(1, textures, 0)
            pendingBitmap?.recycle()
            pendingBitmap = null
            Log.d("LeakTest", "stop plugin called..")
        }
    }

    override fun isSupported(): Boolean {
        // LOLLIPOP is API level 21.
        return Build.VERSION.SDK_INT >= MIN_API_LEVEL
    }

    private fun checkSupportedResolution(): Boolean {
        return true
    }

    private fun initInputTextureBuffer(newWidth: Int, newHeight: Int) {
        // A 640x480 frame following another 640x480 frame skips the rebuild. A switch to 480x640
        // rebuilds the buffer with an aspect ratio of 0.75.
        if (inputWidth != newWidth || newHeight != inputHeight) {
            inputWidth = newWidth
            inputHeight = newHeight

            imageAspectRatio = inputWidth.toFloat() / inputHeight
            inputTextureBuffer?.release()

            // Wraps textures[0] as an RGB buffer with a horizontal flip. Its conversions run on
            // the helper's handler thread through yuvConverter.
            inputTextureBuffer = TextureBufferImpl(inputWidth,
                inputHeight,
                VideoFrame.TextureBuffer.Type.RGB,
                textures[0],
                Matrix().apply { postScale(-1f, 1f) },
                surfTextureHelper!!.handler,
                yuvConverter,
                null)
        }
    }

    private fun drawOutputBitmapOnFrame(
        newBitmap: Bitmap?,
        frameTs: Long,
        outputListener: HMSPluginResultListener?,
        startTime: Long
    ) {
        // When there is no bitmap or no helper, the output listener is not called for this frame.
        if (newBitmap == null || surfTextureHelper == null) return

        // GL calls are posted to the helper's thread, which owns the EGL context that the texture
        // and the YuvConverter use.
        surfTextureHelper?.handler?.post {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST
            )

            // Replaces the texture contents with the processed bitmap. The convert call below
            // reads them back through inputTextureBuffer.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, newBitmap, 0)

            val i420Buf = yuvConverter?.convert(inputTextureBuffer)

            if (i420Buf == null) {
                HMSLogger.e(TAG, "Failed to convert bitmap to I420 buffer")
                outputListener?.onOutputResult(null)
            } else {
                // Rotation 180 is set here, combined with the flip matrix on the texture buffer.
                outputListener?.onOutputResult(VideoFrame(i420Buf, 180, frameTs))
            }

            // startTime comes from currentTimeMillis when the frame was queued, so this covers the
            // whole path from enqueue to conversion, in milliseconds.
            ProcessTimeVariables.timeTakenWithoutML = System.currentTimeMillis() - startTime
            HMSLogger.v(
                TAG,
                "~~ Effects SDK Processing took :: ${ProcessTimeVariables.timeTakenWithoutML} ms to finish"
            )
            outputListener?.onTimeTaken(ProcessTimeVariables)
        }
    }

    override fun setKey(key: String) {
        super.setKey(key)
        // Read by initEffectsSDK, so the key only takes effect if it is set before init.
        effectsKey = key
    }
}
