/*
 * Carries a transaction request for the till and serializes it into a request XML element; a
 * companion helper turns payment option text into the enum.
 */
package com.example.smart_pos_till.models.requests

import com.example.smart_pos_till.enums.TillPaymentOptions
import java.util.Locale

data class TransactionRequest(
    var amount: String? = null,

    var paymentOption: TillPaymentOptions? = null,

    var accountType: String? = null,

    var staff: String? = null,

    var command: String? = null,

    var tillRef: String? = null,

    var additionalInfo: String? = null,

    var tillID: String? = null
) {


    /**
     * Each field is interpolated as is, so a null field, or a null paymentOption, appears as the
     * text null; accountType and additionalInfo go under the accounttype and additionalData tags.
     */
    fun toXMLString(): String = """<request>
                    <command>$command</command>
                    <amount>$amount</amount>
                    <paymentOption>${paymentOption?.xmlName}</paymentOption>
                    <accounttype>$accountType</accounttype>
                    <staff>$staff</staff>
                    <tillRef>$tillRef</tillRef>
                    <additionalData>$additionalInfo</additionalData>
                    <tillID>$tillID</tillID>
                </request>"""

    companion object {
        /**
         * Case-insensitive, with the same mapping as in TillRequestCommand; "Cash" yields CASH and
         * unrecognised text yields CARD.
         */
        fun getPaymentOptionFromString(paymentOption: String): TillPaymentOptions {
            return when (paymentOption.lowercase(Locale.getDefault())) {
                "paycode" -> TillPaymentOptions.PAYCODE
                "qr" -> TillPaymentOptions.QR
                "card" -> TillPaymentOptions.CARD
                "cash" -> TillPaymentOptions.CASH
                "ussd" -> TillPaymentOptions.USSD
                "transfer" -> TillPaymentOptions.TRANSFER
                else -> TillPaymentOptions.CARD
            }
        }
    }
}
