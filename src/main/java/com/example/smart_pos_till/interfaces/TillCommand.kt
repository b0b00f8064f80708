/*
 * Closed set of command kinds exchanged with the till. Because the class is sealed, a when over
 * TillCommand can cover every case without an else branch.
 */
package com.example.smart_pos_till.interfaces

import com.example.smart_pos_till.models.requests.OperationalRequest
import com.example.smart_pos_till.models.requests.TransactionRequest
import com.example.smart_pos_till.models.response.TillTransactionResponse

sealed class TillCommand{

    /**
     * Test and HeartBeatCommand are singletons matched by identity, while the other kinds carry a
     * payload.
     */
    object Test: TillCommand();
    class TransactionRequestCommand(val request: TransactionRequest): TillCommand() {
    }

    class PurchaseCommand(val request: TransactionRequest): TillCommand() {
    }

    class TransactionResponseCommand(val response: TillTransactionResponse): TillCommand() {
    }
    /**
     * Carries an unparsed response string, unlike TransactionResponseCommand, which wraps a typed
     * response.
     */
    class RawResponseCommand(val response: String): TillCommand()
    object HeartBeatCommand: TillCommand()

    class OperationCommand(val operation: OperationalRequest) : TillCommand()
}
