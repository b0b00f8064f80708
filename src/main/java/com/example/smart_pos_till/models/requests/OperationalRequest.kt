/*
 * Models a till operation request and renders it as XML, using the operation's tag as the message
 * text; a parser maps free text back to an operation.
 */
package com.example.smart_pos_till.models.requests

import com.example.smart_pos_till.enums.TillOperations
import java.util.Locale

data class OperationalRequest(
    var message: TillOperations = TillOperations.CANCEL_PROCESSING,

    var additionalInfo: String? = null,
) {

    fun toXMLString(): String =
        """
            <OperationalRequest>
                <Message>${message.tag}</Message>
                <AdditionalInfo>$additionalInfo</AdditionalInfo>
            </OperationalRequest>
        """


    companion object {
        fun getOperation(operationString: String): TillOperations {
            // Input is trimmed and lowercased before it is compared with each tag; anything
            // matching none becomes CANCEL_PROCESSING rather than failing.
            val value = operationString.trim().lowercase(Locale.getDefault())
            return when (value) {
                TillOperations.CANCEL_PROCESSING.tag -> TillOperations.CANCEL_PROCESSING
                TillOperations.SHUTDOWN.tag -> TillOperations.SHUTDOWN
                TillOperations.RESTART.tag -> TillOperations.RESTART
                else -> TillOperations.CANCEL_PROCESSING
            }
        }
    }
}
