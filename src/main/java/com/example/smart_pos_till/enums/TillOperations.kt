/*
 * Operational actions a till can request, each with a short string tag.
 */
package com.example.smart_pos_till.enums

enum class TillOperations(val tag: String) {
    CANCEL_PROCESSING("cancel"),
    RESTART("restart"),
    SHUTDOWN("shutdown")
}
