/*
 * Three-way verdict: valid, revoked, or not determined.
 */
package id.fenrorel.app

enum class SessionVerdict {
    VALID,
    REVOKED,
    UNKNOWN
}
