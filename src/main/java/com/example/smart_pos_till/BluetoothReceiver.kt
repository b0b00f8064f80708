/*
 * Declares a class whose body is empty, so it holds nothing.
 */
package com.example.smart_pos_till

class BluetoothReceiver {

}
