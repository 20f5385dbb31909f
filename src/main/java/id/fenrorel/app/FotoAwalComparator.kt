package id.fenrorel.app

// Urut foto awal menurut id naik.
internal class FotoAwalComparator : Comparator<FsmEvidenceItem> { override fun compare(a: FsmEvidenceItem, b: FsmEvidenceItem): Int = compareValues(a.id, b.id) }
