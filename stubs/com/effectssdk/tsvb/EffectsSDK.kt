// Stand-in for the Effects SDK's entry points, which no registry reached here serves. Its licence
// check can't be passed here: initialize refuses every key.
package com.effectssdk.tsvb

import android.content.Context
import android.graphics.Bitmap
import com.effectssdk.tsvb.pipeline.ImagePipeline
import com.effectssdk.tsvb.pipeline.PipelineMode
import com.effectssdk.tsvb.pipeline.SegmentationMode

/**
 * Checks the licence and hands out the factory for pipelines.
 */
object EffectsSDK {
    fun createSDKFactory() = SDKFactory()

    /** Checks key with the licence server, which can't be reached here: always INACTIVE. */
    fun initialize(context: Context, key: String, callback: (EffectsSDKStatus) -> Unit) {
        callback(EffectsSDKStatus.INACTIVE)
    }
}

/**
 * The licence state that initialize reports.
 */
enum class EffectsSDKStatus { ACTIVE, INACTIVE }

/**
 * Creates image pipelines.
 */
class SDKFactory {
    /** Calls back with a pipeline in mode, with its blur strength (0–1) and background. */
    fun createLiteImagePipelineAsync(
        context: Context,
        mode: PipelineMode = PipelineMode.NO_EFFECT,
        segmentationMode: SegmentationMode,
        blurStrength: Float = 0.75f,
        backgroundImage: Bitmap? = null,
        callback: (ImagePipeline) -> Unit
    ) {
        callback(ImagePipeline(mode, blurStrength, backgroundImage))
    }
}
