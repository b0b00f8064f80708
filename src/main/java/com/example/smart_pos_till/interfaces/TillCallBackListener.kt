/*
 * Event sink that TillManager hands to every transport manager it creates. It receives raw
 * messages, parsed commands, connection changes, heartbeats, state changes and errors.
 */
package com.example.smart_pos_till.interfaces

import com.example.smart_pos_till.enums.TillReturnCodes
import com.example.smart_pos_till.models.requests.HeartBeatRequest

/**
 * Interface to handle communication events from the Till device.
 */
interface TillCallBackListener {

    /**
     * Called when any raw message is received from the Till.
     * @param message The raw string message.
     */
    fun onMessageReceived(message: String)

    /**
     * Called when a TillCommand is successfully parsed from the message.
     * @param command The parsed TillCommand.
     */
    fun onCommandReceived(command: TillCommand)

    /**
     * Called when a connection is established.
     * @param device The connected device.
     */
    fun onConnected(device: String)

    /**
     * Called when the connection is lost or disconnected.
     */
    fun onDisConnected()

    /**
     * Receives the heartbeat as a HeartBeatRequest object rather than as the raw string.
     */
    fun onHeartBeat(message: HeartBeatRequest)

    /**
     * Carries no arguments, so it gives no details about the new state.
     */
    fun onStateChanged();


    /**
     * message defaults to an empty string rather than null, though callers may still pass null
     * explicitly.
     */
    fun onError(error: TillReturnCodes, message: String? = "");
}
