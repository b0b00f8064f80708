/*
 * Renders a heartbeat XML fragment; message defaults to ping and a null timestamp prints as the
 * text null.
 */
package com.example.smart_pos_till.models.requests

data class HeartBeatRequest(
    var message: String = "ping",

    var timestamp: String? = null,
) {

    fun toXMLString(): String =
        """
            <Heartbeat>
                <Message>$message</Message>
                <Timestamp>$timestamp</Timestamp>
            </Heartbeat>
        """


}
