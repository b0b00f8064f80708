/*
 * Stand-in for the PAX terminal's DAL: the UART ports.
 */
package com.pax.dal.entity

enum class EUartPort { USBDEV }
