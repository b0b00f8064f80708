/*
 * Stand-in for the PAX terminal's DAL: a failure on a communication port.
 */
package com.pax.dal.exceptions

class CommException(message: String) : Exception(message)
