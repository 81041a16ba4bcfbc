// Stand-in for the Effects SDK's segmentation and blur renderer, which no registry reached here
// serves: it keeps its settings, and each processed picture comes out as an unchanged copy.
package com.effectssdk.tsvb.pipeline

import android.graphics.Bitmap

/**
 * Turns each picture given to process into one for the frame listener.
 */
class ImagePipeline(
    private var mode: PipelineMode,
    private var power: Float,
    private var background: Bitmap?
) {
    private var listener: ((Bitmap) -> Unit)? = null

    /** The blur strength, 0–1. */
    val blurPower: Float get() = power

    fun setOnFrameAvailableListener(listener: ((Bitmap) -> Unit)?) {
        this.listener = listener
    }

    fun process(bitmap: Bitmap) {
        listener?.invoke(bitmap.copy(Bitmap.Config.ARGB_8888, false))
    }

    fun setMode(mode: PipelineMode) {
        this.mode = mode
    }

    fun setBlurPower(power: Float) {
        this.power = power
    }

    fun setBackground(bitmap: Bitmap) {
        background = bitmap
    }

    fun release() {
        listener = null
    }
}

enum class PipelineMode { NO_EFFECT, BLUR, REPLACE }

enum class SegmentationMode { PORTRAIT }
