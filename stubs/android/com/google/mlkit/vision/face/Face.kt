// Stand-in for com.google.mlkit.vision.face.Face: one face the detector found.
package com.google.mlkit.vision.face

import android.graphics.Rect

/** Box in pixels of the upright image; angles in degrees; smile 0..1, null when not classified or undeclared. */
class Face internal constructor(
    val boundingBox: Rect,
    val headEulerAngleY: Float,
    val headEulerAngleX: Float,
    val smilingProbability: Float?,
)
