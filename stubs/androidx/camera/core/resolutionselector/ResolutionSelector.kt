// Stand-in for CameraX's resolution selection (androidx.camera is served by no registry here);
// the camera stand-in takes every picture at the size it is shown.
package androidx.camera.core.resolutionselector

import android.util.Size

class AspectRatioStrategy private constructor() {
    companion object {
        @JvmField val RATIO_4_3_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy()
    }
}

class ResolutionStrategy(boundSize: Size, fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}

class ResolutionSelector private constructor() {
    class Builder {
        fun setAspectRatioStrategy(strategy: AspectRatioStrategy) = this
        fun setResolutionStrategy(strategy: ResolutionStrategy) = this
        /**
         * The strategies are dropped; CameraX uses them to choose the output size.
         */
        fun build() = ResolutionSelector()
    }
}
