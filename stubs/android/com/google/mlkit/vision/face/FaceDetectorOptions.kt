// Stand-in for com.google.mlkit.vision.face.FaceDetectorOptions. Only the classification mode
// changes what the stand-in detector reports (the smile).
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(val classificationMode: Int) {
    class Builder {
        private var classificationMode = CLASSIFICATION_MODE_NONE

        /**
         * Performance and landmark modes are ignored in this stub, unlike ML Kit, which applies
         * them to detection.
         */
        fun setPerformanceMode(mode: Int): Builder = this
        fun setLandmarkMode(mode: Int): Builder = this
        fun setClassificationMode(mode: Int): Builder = apply { classificationMode = mode }
        fun build(): FaceDetectorOptions = FaceDetectorOptions(classificationMode)
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_ALL = 2
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }
}
