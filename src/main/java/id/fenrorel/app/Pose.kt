/*
 * Seven head poses for face capture, each paired with the on-screen instruction shown for it.
 */
package id.fenrorel.app

enum class Pose(val instruction: String) {
  FRONT("Lihat lurus ke kamera"),
  LEFT("Putar kepala perlahan ke kiri"),
  RIGHT("Putar kepala perlahan ke kanan"),
  UP("Angkat kepala sedikit"),
  DOWN("Tundukkan kepala sedikit"),
  NEAR("Dekatkan wajah ke kamera"),
  SMILE("Lihat lurus dan tersenyum"),
}
