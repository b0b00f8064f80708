/*
 * Payment methods a transaction can use, each paired with an xmlName string.
 */
package com.example.smart_pos_till.enums

enum class TillPaymentOptions(val xmlName: String) {
    QR("qr"),
    USSD("ussd"),
    CARD("card"),
    CASH("cash"),
    TRANSFER("transfer"),
    PAYCODE("paycode")
}
