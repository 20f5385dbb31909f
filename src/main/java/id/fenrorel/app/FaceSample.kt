/*
 * Immutable snapshot of one detected face's pose, smile, size and framing.
 */
package id.fenrorel.app

data class FaceSample(val count: Int, val yaw: Float, val pitch: Float, val smile: Float, val widthRatio: Float, val inside: Boolean, val facePixels: Int)
