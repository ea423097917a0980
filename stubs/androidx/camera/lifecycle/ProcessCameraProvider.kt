// Stand-in for CameraX's ProcessCameraProvider and the back camera (androidx.camera is served by
// no registry here). showPicture is the camera's input: each picture goes to every bound ImageAnalysis.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    /**
     * Use cases stay bound until ON_DESTROY and get pictures even while the owner is stopped.
     * CameraX only runs them while the lifecycle is started.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        bound.addAll(useCases)
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) bound.removeAll(useCases.toSet())
        })
    }

    fun unbindAll() = bound.clear()

    /** Shows the camera a grayscale picture (one byte a pixel, row after row), as taken at that rotation. */
    fun showPicture(gray: ByteArray, width: Int, height: Int, rotationDegrees: Int) {
        for (analysis in bound.filterIsInstance<ImageAnalysis>()) analysis.analyze(gray, width, height, rotationDegrees)
    }

    private class Done<V>(private val value: V) : ListenableFuture<V> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get() = value
        override fun get(timeout: Long, unit: TimeUnit) = value
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Done(instance)
    }
}
