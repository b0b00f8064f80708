/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.example.smart_pos_till

class BluetoothConfig
