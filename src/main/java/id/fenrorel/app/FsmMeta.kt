/*
 * Immutable value holding a role string with field, manage and nullable aktif flags.
 */
package id.fenrorel.app

data class FsmMeta(
  val role: String,
  val field: Boolean,
  val manage: Boolean,
  val aktif: Boolean?
)
