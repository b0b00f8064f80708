/*
 * Holds a till command as loose strings and converts it to a purchase command, mapping the payment
 * option text to an enum.
 */
package com.example.smart_pos_till.models.commands

import com.example.smart_pos_till.enums.TillPaymentOptions
import com.example.smart_pos_till.models.response.PurchaseResponseCommand
import java.util.Locale

data class TillRequestCommand(
    var command: String? = null,
    var amount: String? = null,
    var paymentOption: String? = null,
    var accountType: String? = null,
    var staff: String? = null,
) {
    /**
     * Throws NullPointerException unless amount, paymentOption and staff are set; command and
     * accountType are dropped.
     */
    fun toCommand(): PurchaseResponseCommand {
        return PurchaseResponseCommand(
            amount = amount!!,
            paymentOption = getPaymentOption(paymentOption!!),
            staff = staff!!,
        )
    }

    /**
     * Matches case-insensitively, so "QR" gives QR; any unknown text, such as "wallet", falls back
     * to CARD.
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
