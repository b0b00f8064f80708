/*
 * Declares a singleton object with no members or behaviour.
 */
package com.example.smart_pos_till.utils

object CommandUtil {
}
