/*
 * Transport choices, though TillManager serves WIFI through its Bluetooth manager.
 */
package com.example.smart_pos_till.enums

enum class TillConnectionModes {
    BLUETOOTH,
    USB,
    WIFI
}
