// Stand-in for WebRTC's frame types, helper thread and YUV converter: its served builds need native
// and EGL code that does not run on the JVM. Only the members that the plug-in and its example use.
package org.webrtc

import android.graphics.Matrix
import android.os.Handler
import android.os.HandlerThread
import java.nio.ByteBuffer

/**
 * A picture with its rotation in degrees and its capture time.
 */
class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    /** The width once the rotation is applied. */
    val rotatedWidth: Int get() = if (rotation % 180 == 0) buffer.width else buffer.height

    /** The height once the rotation is applied. */
    val rotatedHeight: Int get() = if (rotation % 180 == 0) buffer.height else buffer.width

    interface Buffer {
        val width: Int
        val height: Int

        /** The pixels as I420, or null when they can't be had. */
        fun toI420(): I420Buffer?

        fun release()
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }

    interface TextureBuffer : Buffer {
        enum class Type { RGB }
    }
}

/**
 * An I420 picture in memory: a full-size Y plane and half-size U and V planes.
 */
class JavaI420Buffer(override val width: Int, override val height: Int) : VideoFrame.I420Buffer {
    override val strideY = width
    override val strideU = (width + 1) / 2
    override val strideV = strideU
    override val dataY: ByteBuffer = ByteBuffer.allocateDirect(strideY * height)
    override val dataU: ByteBuffer = ByteBuffer.allocateDirect(strideU * ((height + 1) / 2))
    override val dataV: ByteBuffer = ByteBuffer.allocateDirect(strideV * ((height + 1) / 2))

    /**
     * WebRTC's version retains the buffer before returning it, so each toI420 there needs a
     * release; here no reference is counted.
     */
    override fun toI420() = this

    override fun release() {}
}

/**
 * A picture held in a GL texture; converter turns it into I420.
 */
class TextureBufferImpl(
    override val width: Int,
    override val height: Int,
    type: VideoFrame.TextureBuffer.Type,
    id: Int,
    transformMatrix: Matrix,
    toI420Handler: Handler,
    private val converter: YuvConverter?,
    private val releaseCallback: Runnable?
) : VideoFrame.TextureBuffer {
    override fun toI420() = converter?.convert(this)

    override fun release() {
        releaseCallback?.run()
    }
}

/**
 * Reads a texture back as I420. GL here holds no pixels, so the picture has the texture's size
 * and blank planes.
 */
class YuvConverter {
    fun convert(buffer: VideoFrame.TextureBuffer?): VideoFrame.I420Buffer? =
        buffer?.let { JavaI420Buffer(it.width, it.height) }

    fun release() {}
}

/**
 * Owns the thread on which a camera track's GL work runs.
 */
class SurfaceTextureHelper(threadName: String) {
    val handler = Handler(HandlerThread(threadName).apply { start() }.looper)
}
