package id.fenrorel.app

/** One close-checklist row of a ticket; the parser gives the key as label when none is sent. */
data class IspChecklistItem(val key: String, val label: String)
