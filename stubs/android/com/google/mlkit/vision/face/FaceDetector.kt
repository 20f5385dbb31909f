// Stand-in for com.google.mlkit.vision.face.FaceDetector: finds faces off the main thread.
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

interface FaceDetector : Closeable {
    /** Completes on a background thread with the faces found; listeners run on their executors. */
    fun process(image: InputImage): Task<List<Face>>
    override fun close()
}
