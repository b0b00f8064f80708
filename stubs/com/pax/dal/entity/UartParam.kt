/*
 * Stand-in for the PAX terminal's DAL: which UART port to open, and its line settings.
 */
package com.pax.dal.entity

class UartParam {
    var port: EUartPort? = null
    var attr: String? = null
}
