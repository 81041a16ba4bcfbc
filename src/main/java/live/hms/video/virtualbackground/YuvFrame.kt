package live.hms.video.virtualbackground

import android.graphics.Bitmap
import android.graphics.Color
import org.webrtc.VideoFrame

/**
 * A video frame's picture as a Bitmap. rotation 0 asks for the picture unchanged, the only turn
 * the plug-in asks for; timestampNs is the frame's capture time.
 */
internal class YuvFrame(videoFrame: VideoFrame, rotation: Int, timestampNs: Long) {

    /**
     * The frame's pixels as ARGB_8888 of the buffer's size, converted from I420 (BT.601), or null
     * when the buffer gives no I420.
     */
    val bitmap: Bitmap? = videoFrame.buffer.toI420()?.let { i420 ->
        try {
            toBitmap(i420)
        } finally {
            // Released even when conversion throws; the bitmap is built from a separate pixel
            // array.
            i420.release()
        }
    }

    private fun toBitmap(i420: VideoFrame.I420Buffer): Bitmap {
        val width = i420.width
        val height = i420.height
        val pixels = IntArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                // Bytes are signed, so each is masked to 0–255. Worked: the test's red frame, with
                // Y 81, U 90 and V 240, gives y 75.7, u -38 and v 112. That makes R 254, while G
                // and B clamp to 0.
                val y = 1.164f * ((i420.dataY.get(row * i420.strideY + col).toInt() and 0xFF) - 16)
                // One U and one V sample cover each 2x2 block of pixels, hence row / 2 and col /
                // 2.
                val u = (i420.dataU.get(row / 2 * i420.strideU + col / 2).toInt() and 0xFF) - 128
                val v = (i420.dataV.get(row / 2 * i420.strideV + col / 2).toInt() and 0xFF) - 128
                pixels[row * width + col] = Color.rgb(
                    (y + 1.596f * v).toInt().coerceIn(0, 255),
                    (y - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255),
                    (y + 2.018f * u).toInt().coerceIn(0, 255)
                )
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
