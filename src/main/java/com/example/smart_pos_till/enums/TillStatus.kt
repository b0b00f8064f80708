/*
 * Till status values, each carrying a two-digit code and default text, rendered as a
 * statusResponse XML fragment.
 */
package com.example.smart_pos_till.enums

enum class TillStatus(val code: String, val defaultMessage: String) {
    TRANSACTION_FAILED("06", "Transaction Failed"),
    CONNECTED("12", "Connected"),
    INSERT_CARD("07", "Insert Card"),
    ENTER_PIN("08", "Enter Pin"),
    PROCESSING("09", "Processing"),
    SENDING_TRANSACTION("10", "Sending Transaction"),
    PROCESS_CANCELED("11", "Process canceled"),
    COMMAND_NOT_FOUND("13", "Command Not Found");

    /**
     * A null message falls back to defaultMessage. For example, PROCESSING.toXml() gives status 09
     * and message Processing, with trimIndent stripping the shared indentation.
     */
    fun toXml(message: String? = null): String {
        return """
            <statusResponse>
                <status>$code</status>
                <message>${message ?: defaultMessage}</message>
            </statusResponse>
        """.trimIndent()
    }
}
