/*
 * Plain Exception subclass that adds nothing beyond the message given to its constructor.
 */
package com.example.smart_pos_till.interfaces

class BluetoothPermissionNotGrantedError(message: String): Exception(message) {

}
