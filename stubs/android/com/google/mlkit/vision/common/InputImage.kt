// Stand-in for com.google.mlkit.vision.common.InputImage: the picture handed to the face detector.
// It keeps the frame file the bitmap came from (when it came from the camera stand-in), so the
// detector can read what that frame declares about its face.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import androidx.camera.core.FrameFiles
import java.io.File

class InputImage private constructor(
    internal val bitmap: Bitmap,
    val rotationDegrees: Int,
    internal val source: File?,
) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees % 90 == 0) { "Rotation must be a multiple of 90: $rotationDegrees" }
            return InputImage(bitmap, rotationDegrees, FrameFiles.of(bitmap))
        }
    }
}
