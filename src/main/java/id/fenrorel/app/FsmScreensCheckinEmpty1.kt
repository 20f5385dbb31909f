package id.fenrorel.app

/**
 * No-op function; calling it has no effect.
 */
private val screensCheckinEmpty1: () -> Unit = {}
