// Stand-in for the CameraX class of the same name (the phone's camera), fed from image files
// named by the system property `fenrorel.camera.frames`.
package androidx.camera.core

/** Use cases bound together, sharing one view port. */
class UseCaseGroup private constructor(val viewPort: ViewPort?, val useCases: List<UseCase>) {
    class Builder {
        private var viewPort: ViewPort? = null
        private val useCases = mutableListOf<UseCase>()

        fun setViewPort(viewPort: ViewPort): Builder = apply { this.viewPort = viewPort }
        fun addUseCase(useCase: UseCase): Builder = apply { useCases.add(useCase) }
        fun build(): UseCaseGroup = UseCaseGroup(viewPort, useCases.toList())
    }
}
