/*
 * Holds the outcome of a till payment transaction and turns it into an XML fragment. Every field
 * is a mutable nullable value, and the companion converts an option name into a payment option.
 */
package com.example.smart_pos_till.models.response

import com.example.smart_pos_till.enums.TillPaymentOptions
import java.util.Locale

/**
 * Every field has a default (empty text, or CARD for the option), so the class can be built with
 * no arguments and filled in field by field afterwards.
 */
data class TillTransactionResponse(
    var Stan: String? = "",
    var RespCode: String? = "",
    var AuthCode: String? = "",
    var RespMessage: String? = "",
    var MaskedPan: String? = "",
    var Amount: String? = "",
    var TerminalId: String? = "",
    var TransactionRef: String? = "",
    var RRN: String? = "",
    var Staff: String? = "",
    var PaymentOption: TillPaymentOptions? = TillPaymentOptions.CARD,
    var CardScheme: String? = "",
    var TillRef: String? = "",
    var AdditionalTransactionInfo: String? = "",
) {
    companion object {
        /**
         * The match ignores case, so "QR" gives QR. Any name not listed, such as "bank", falls
         * back to CARD rather than failing.
         */
        fun getPaymentOption(option: String): TillPaymentOptions {
            return when (option.lowercase(Locale.getDefault())) {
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

    fun toXMLString(): String {
        // Values go into the markup exactly as stored, and a null field prints as the text null.
        // TransactionRef is written under the tag TransRef, and the elements follow their own
        // order rather than the constructor's.
        return "\n" +
                "             <transResponse>\n" +
                "                <Stan>$Stan</Stan>\n" +
                "                <RespMessage>$RespMessage</RespMessage> \n" +
                "                <RespCode>$RespCode</RespCode>\n" +
                "                <Amount>$Amount</Amount> \n" +
                "                <TerminalId>$TerminalId</TerminalId> \n" +
                "                <MaskedPan>$MaskedPan</MaskedPan>\n" +
                "                <TransRef>$TransactionRef</TransRef> \n" +
                "                <TillRef>$TillRef</TillRef>\n" +
                "                <AdditionalTransactionInfo>$AdditionalTransactionInfo</AdditionalTransactionInfo> \n" +
                "                <Staff>$Staff</Staff>\n" +
                "                <RRN>$RRN</RRN>\n" +
                "                <PaymentOption>$PaymentOption</PaymentOption>\n" +
                "                <CardScheme>$CardScheme</CardScheme>\n" +
                "            </transResponse>\n" +
                "        "
    }
}
