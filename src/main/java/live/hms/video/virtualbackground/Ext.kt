/*
 * Turns the effects SDK's callback-based initialization and pipeline creation into blocking calls.
 * Each function starts the async work, parks the calling thread on a one-count latch, and returns
 * or throws once the callback counts it down. Initialization failures become plugin-category
 * HMSExceptions built by exceptionToHmsException.
 */
package live.hms.video.virtualbackground

import android.content.Context
import android.graphics.Bitmap
import com.effectssdk.tsvb.EffectsSDK
import com.effectssdk.tsvb.EffectsSDKStatus
import com.effectssdk.tsvb.SDKFactory
import com.effectssdk.tsvb.pipeline.ImagePipeline
import com.effectssdk.tsvb.pipeline.PipelineMode
import com.effectssdk.tsvb.pipeline.SegmentationMode
import java.util.concurrent.CountDownLatch
import live.hms.video.error.HMSException

internal fun EffectsSDK.init(context: Context, effectsKey: String) {
    val latch = CountDownLatch(1)
    var exception: Throwable? = null

    initialize(context, effectsKey) { status ->
        if (status == EffectsSDKStatus.ACTIVE) {
            latch.countDown()
        } else {
            // Any status other than ACTIVE is stored here and rethrown on the caller's thread
            // after the latch releases.
            exception = exceptionToHmsException("Effects SDK failed to initialize")
            latch.countDown()
        }
    }
    // Waits with no timeout, so this blocks for as long as the callback does not fire.
    latch.await()

    exception?.also { throw it }
}

internal fun exceptionToHmsException(description: String, throwable: Throwable? = null) =
    HMSException(
        9001,
        "Blur Plugin Error",
        "PLUGIN",
        "Unknown exception: {${description}}",
        description,
        throwable,
        params = HashMap()
    )

internal fun SDKFactory.createPipeLine(
    context: Context,
    mode: PipelineMode = PipelineMode.BLUR,
    blurPercentage: Int?,
    background: Bitmap? = null
): ImagePipeline {

    val latch = CountDownLatch(1)
    lateinit var result: ImagePipeline
    var exception: Throwable? = null

    // A null blurPercentage defaults to 75, so the SDK gets 0.75 as blur strength; 40 would give
    // 0.4.
    if (mode == PipelineMode.BLUR) {
        createLiteImagePipelineAsync(
            context,
            mode,
            SegmentationMode.PORTRAIT,
            blurStrength = (blurPercentage ?: 75) / 100f
        ) {
            result = it
            latch.countDown()
        }
    } else if (mode == PipelineMode.REPLACE) {
        // Without a background bitmap, the replace pipeline is created with no background image
        // passed.
        if (background == null) {
            createLiteImagePipelineAsync(
                context,
                mode,
                SegmentationMode.PORTRAIT
            ) {
                result = it
                latch.countDown()
            }
        } else {
            createLiteImagePipelineAsync(
                context,
                mode,
                SegmentationMode.PORTRAIT,
                backgroundImage = background
            ) {
                result = it
                latch.countDown()
            }
        }
    } else {
        // Any other mode leaves out the mode argument and blur settings and passes only the
        // segmentation mode.
        createLiteImagePipelineAsync(
            context,
            segmentationMode = SegmentationMode.PORTRAIT
        ) {
            result = it
            latch.countDown()
        }
    }
    latch.await()
    // Each branch assigns result before counting down, so the lateinit value is set once await
    // returns.
    return result
}
