/*
 * A purchase as TillRequestCommand.toCommand gives it: the amount, how it is paid and the staff.
 */
package com.example.smart_pos_till.models.response

import com.example.smart_pos_till.enums.TillPaymentOptions

data class PurchaseResponseCommand(
    val amount: String,
    val paymentOption: TillPaymentOptions,
    val staff: String,
)
