// Stand-in for the CameraX class of the same name (the phone's camera), fed from image files
// named by the system property `fenrorel.camera.frames`.
package androidx.camera.core

import androidx.lifecycle.LiveData

interface CameraInfo {
    val cameraState: LiveData<CameraState>
}
