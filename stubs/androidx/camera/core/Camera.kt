// Stand-in for CameraX's core use cases and the back camera (androidx.camera is served by no
// registry here). The camera is shown grayscale pictures through ProcessCameraProvider.showPicture.
package androidx.camera.core

import androidx.camera.core.resolutionselector.ResolutionSelector
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    /**
     * Does nothing, so no frames reach any surface. In CameraX this connects the preview stream to
     * the provider.
     */
    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder {
        fun setResolutionSelector(selector: ResolutionSelector) = this
        fun build() = Preview()
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }

    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo
    val width: Int
    val height: Int
}

class ImageAnalysis private constructor() : UseCase() {
    interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun setResolutionSelector(selector: ResolutionSelector) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Runs the analyzer on its executor with the picture as a one-plane (Y) image; returns when it is done. */
    internal fun analyze(gray: ByteArray, width: Int, height: Int, rotationDegrees: Int) {
        val a = analyzer ?: return
        val image = object : ImageProxy {
            override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                override val buffer: ByteBuffer = ByteBuffer.wrap(gray).asReadOnlyBuffer()
                override val rowStride = width
                override val pixelStride = 1
            })
            override val imageInfo = object : ImageInfo { override val rotationDegrees = rotationDegrees }
            override val width = width
            override val height = height
            override fun close() {}
        }
        // Blocks the caller until the analyzer returns, unlike CameraX, which delivers frames
        // asynchronously from its camera pipeline.
        val task = FutureTask { a.analyze(image) }
        executor!!.execute(task)
        task.get()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
