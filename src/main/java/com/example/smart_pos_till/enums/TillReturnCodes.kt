/*
 * Result codes passed to TillCallBackListener.onError, covering success and unavailable Bluetooth.
 */
package com.example.smart_pos_till.enums

enum class TillReturnCodes {
    TILL_SUCCESS, TILL_ERROR_BLUETOOTH_TURNED_OFF, TILL_ERROR_BLUETOOTH_NOT_SUPPORTED,
}
