package live.hms.video.virtualbackground

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch

/**
 * Runs work on the main thread, where the effects pipeline lives, for callers on any thread.
 */
internal object MainThreadExecutor {

    /**
     * Runs block on the main thread and returns once it is done; on the main thread itself it
     * runs at once. A throwable from block is rethrown here.
     */
    fun executeOnMainThreadBlocking(block: () -> Unit) {
        // Waiting here on the main thread would deadlock, since the looper could never run the
        // posted block.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }
        val latch = CountDownLatch(1)
        var error: Throwable? = null
        Handler(Looper.getMainLooper()).post {
            try {
                block()
            } catch (throwable: Throwable) {
                error = throwable
            } finally {
                // In finally, so a block that throws still frees the waiting caller.
                latch.countDown()
            }
        }
        latch.await()
        error?.also { throw it }
    }
}
