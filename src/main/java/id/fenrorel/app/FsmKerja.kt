/*
 * Immutable value holding a label, required flag, checklist items and kurang strings.
 */
package id.fenrorel.app

data class FsmKerja(
  val jenisLabel: String,
  val bastWajib: Boolean,
  val checklist: List<FsmChecklistItem>,
  val kurang: List<String>
)
