/*
 * Renders the reply to a till's heartbeat; message defaults to pong and a null timestamp prints as
 * the text null.
 */
package com.example.smart_pos_till.models.response

data class HeartBeatResponse(
    var message: String = "pong",

    var timestamp: String? = null,
) {

    fun toXMLString(): String =
        """
            <HeartbeatResponse>
                <Message>$message</Message>
                <Timestamp>$timestamp</Timestamp>
            </HeartbeatResponse>
        """
}
