// Stand-in for CameraX's PreviewView (androidx.camera is served by no registry here): a dark
// placeholder where the camera picture would show.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    /**
     * It has no members. CameraX's provider hands the preview a surface to draw into.
     */
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    init { setBackgroundColor(0xFF202428.toInt()) }
}
