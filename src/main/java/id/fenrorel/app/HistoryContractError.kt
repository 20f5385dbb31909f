/*
 * Exception naming a field and its shape, with the message "field (shape)".
 */
package id.fenrorel.app

class HistoryContractError(val field: String, val shape: String) :
    IllegalArgumentException("$field ($shape)")
