/*
 * Account types a transaction can name, each with its lowercase xmlName.
 */
package com.example.smart_pos_till.enums

enum class TillAccountTypes(val xmlName: String) {
    SAVINGS("savings"),
    CURRENT("current"),
    DEFAULT("default")
}
