/*
 * Turns XML documents into request and response model objects using XmlPull event loops. Every
 * parse method walks events until END_DOCUMENT: a matching start tag creates the result object,
 * each TEXT event is kept in a local buffer, and each end tag copies that buffer into the field
 * the tag names. The String-based methods build a fresh parser on each call, while the two
 * InputStream methods reuse the single parser field. The result stays null if no start tag ever
 * creates it.
 */
package com.example.smart_pos_till.utils

import com.example.smart_pos_till.models.requests.HeartBeatRequest
import com.example.smart_pos_till.models.requests.OperationalRequest
import com.example.smart_pos_till.models.requests.TransactionRequest
import com.example.smart_pos_till.models.response.TillTransactionResponse
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.InputStream
import java.io.StringReader
import java.util.Date

class TillXmlCommandParser {
    private val xmlFactoryObject: XmlPullParserFactory = XmlPullParserFactory.newInstance()
    /**
     * parseForCommand and parsForTransactionResponseCommand both re-point this parser with
     * setInput, which discards any earlier input, so overlapping calls on one instance would
     * interfere with each other.
     */
    private val myParser:XmlPullParser = xmlFactoryObject.newPullParser()

    /**
     * Builds a TransactionRequest only once a request start tag appears; end tags seen before that
     * find command null and are dropped through the safe calls, and a later request tag replaces
     * the object. Example: <request><amount>500</amount><command>sale</command></request> yields
     * amount 500 and command sale.
     */
    fun parseForRequest(xmlText: String):TransactionRequest?
    {

        val parser: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
        // A new parser on every call keeps string parsing apart from the shared myParser field.
        parser.setInput(StringReader( xmlText ) )
        var event = parser.eventType
        var text =""
        var command:TransactionRequest? = null
        while (event != XmlPullParser.END_DOCUMENT)
        {
            // Read before dispatch: on END_TAG this is the closing element's name, which picks the
            // field below, while on TEXT events it is null.
            val name = parser.name
            when(event)
            {
                XmlPullParser.START_TAG -> {
                    text = ""
                    if(parser.name == "request"){
                        command = TransactionRequest()
                    }
                }
                // Keeps only the latest text, and whitespace between tags also arrives as TEXT. An
                // element with no content emits no TEXT event, so its end tag gets the empty text
                // that its start tag set.
                XmlPullParser.TEXT -> text = parser.text
                XmlPullParser.END_TAG ->{
                    when(name)
                    {

                        "amount" -> {
                            command?.amount = text
                        }
                        "command" -> {
                            command?.command = text
                        }
                        "accounttype" -> {
                            command?.accountType = text
                        }
                        "paymentOption" -> {
                            // Unlike the other tags, paymentOption is converted through
                            // TransactionRequest.getPaymentOptionFromString instead of being
                            // stored as the raw string.
                            command?.paymentOption = TransactionRequest.getPaymentOptionFromString(text ?: "card")
                        }
                        "staff" ->{
                            command?.staff = text
                        }
                        "additionalData" ->{
                            command?.additionalInfo = text
                        }
                        "tillRef" ->{
                            command?.tillRef = text
                        }

                    }
                }
            }
            // next() advances one event and throws on malformed XML; nothing here catches that
            // exception, so it reaches the caller.
            event = parser.next()
        }
        return command
    }

    /**
     * Reads a request from a stream through the shared myParser. Unlike parseForRequest, the first
     * start tag always begins a TransactionRequest: a request tag gives an empty one, and any other
     * tag gives one whose accountType is that tag's name. A later request tag starts over, and the
     * end tags fill in the newest object.
     */
    fun parseForCommand(stream: InputStream): TransactionRequest? {

        // A null encoding lets the parser detect the encoding itself; the stream is read from its
        // current position and is not closed here.
        myParser.setInput(stream,null)
        var event = myParser.eventType
        var text =""
        var command: TransactionRequest? = null
        while (event != XmlPullParser.END_DOCUMENT)
        {
            val name = myParser.name
            when(event)
            {
                XmlPullParser.START_TAG -> {
                        text = ""
                        if(name == "request"){
                        println("It is a request")
                        command = TransactionRequest()
                    }
                    else if (command == null) {
                        println("It is not a request it is ==> $name ")
                        command = TransactionRequest()
                        // Example: for <sale><amount>10</amount></sale>, <sale> creates an object
                        // with accountType sale, <amount> keeps it, and the amount end tag then
                        // sets amount to 10.
                        command.accountType = name
                    }

                }
                XmlPullParser.TEXT ->{
                    text = myParser.text
                }

                XmlPullParser.END_TAG -> {

                    when(name)
                    {

                        "amount" -> {
                            command?.amount = text
                        }
                        "command" -> {
                            command?.command = text
                        }
                        "accounttype" -> {
                            command?.accountType = text
                        }
                        "paymentOption" -> {
                            command?.paymentOption = TransactionRequest.getPaymentOptionFromString(text ?: "card")
                        }
                        "staff" ->{
                            command?.staff = text
                        }
                        "additionalData" ->{
                            command?.additionalInfo = text
                        }
                        "tillRef" ->{
                            command?.tillRef = text
                        }

                    }
                }
            }
            event = myParser.next()
        }

        return command
    }

    /**
     * Reads a transaction response from a stream using the shared parser, creating the object only
     * at a transResponse start tag. Tag names match case-sensitively and are capitalised, e.g.
     * Stan, AuthCode and MaskPan, except staff and paymentOption.
     */
    fun parsForTransactionResponseCommand(stream:InputStream) : TillTransactionResponse?{
        myParser.setInput(stream,null)
        var event = myParser.eventType
        var text =""
        var command: TillTransactionResponse? = null
        while (event != XmlPullParser.END_DOCUMENT)
        {
            val name = myParser.name
            when(event)
            {
                XmlPullParser.START_TAG -> {
                    text = ""
                    if(name == "transResponse"){
                       command = TillTransactionResponse()
                    }

                }
                XmlPullParser.TEXT ->{
                    text = myParser.text
                }

                XmlPullParser.END_TAG -> {

                    when(name)
                    {

                        "Stan" -> {
                            command?.Stan = text
                        }
                        "AuthCode" -> {
                            command?.AuthCode = text
                        }
                        "RespMessage" -> {
                            command?.RespMessage = text
                        }
                        "RespCode" -> {
                            command?.RespCode = text
                        }
                        "Amount" -> {
                            command?.Amount = text
                        }
                        "TerminalId" -> {
                            command?.TerminalId = text
                        }
                        "MaskPan" ->{
                            command?.MaskedPan = text
                        }
                        "staff" ->{
                            command?.Staff = text
                        }
                        "paymentOption" ->{
                            // The raw text is passed to TillTransactionResponse.getPaymentOption,
                            // and the let runs only when the text is non-null.
                            command?.PaymentOption = text?.let { TillTransactionResponse.getPaymentOption(it) }
                        }

                    }
                }
            }
            // Any start tag other than transResponse leaves command untouched, so nested elements
            // all fill the same response object.
            event = myParser.next()
        }

        return command
    }


    /**
     * Builds a HeartBeatRequest when a start tag named HeartBeat appears, matched after trimming
     * and in any letter case (heartbeat and HEARTBEAT both qualify). Only the message and
     * timestamp end tags are copied; every other tag is ignored.
     */
    fun parseForHeartBeat(xmlText: String):HeartBeatRequest?
    {

        val parser: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
        var text =""
        parser.setInput(StringReader( xmlText ) )
        var event = parser.eventType
        var heartBeatRequest: HeartBeatRequest? = null
        while (event != XmlPullParser.END_DOCUMENT)
        {
            val name = parser.name
            when(event)
            {
                XmlPullParser.START_TAG -> {
                    text = ""
                    if (parser.name.trim() == "HeartBeat") {
                        heartBeatRequest = HeartBeatRequest()
                    }
                    else{
                        // This lowercase check also covers the exact match above, so the first
                        // branch changes no outcome.
                        if((parser.name.trim()).lowercase() == "heartbeat"){
                            heartBeatRequest = HeartBeatRequest()
                        }
                    }

                }
                XmlPullParser.TEXT -> text = parser.text
                XmlPullParser.END_TAG ->{
                    when(name)
                    {

                        "message" -> {
                            heartBeatRequest?.message = text ?: "ping"
                        }
                        "timestamp" -> {
                            heartBeatRequest?.timestamp = text ?: "${Date().time}"
                        }


                    }
                }
            }
            event = parser.next()
        }
        // Stays null for input whose root is not a heartbeat tag, even if it has message or
        // timestamp elements.
        return heartBeatRequest
    }


    /**
     * Builds an OperationalRequest from a root tag named OperationalRequest in any letter case.
     * Example:
     * <OperationalRequest><message>cancel</message><additionalInfo>x</additionalInfo></OperationalRequest>
     * sets message to the result of getOperation for cancel and stores additionalInfo as x.
     */
    fun parseForOperation(xmlText: String):OperationalRequest?
    {

        val parser: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
        var text =""
        parser.setInput(StringReader( xmlText ) )
        var event = parser.eventType
        var operationalRequest: OperationalRequest? = null
        while (event != XmlPullParser.END_DOCUMENT)
        {
            val name = parser.name
            when(event)
            {
                XmlPullParser.START_TAG -> {
                    text = ""
                    if((parser.name.trim()) == "OperationalRequest"){
                        println("This is an operational Request")
                        operationalRequest = OperationalRequest()
                    }
                    else{
                        if((parser.name.trim()).lowercase() == "operationalrequest"){
                            println("This is an operational Request")
                            operationalRequest = OperationalRequest()
                        }
                    }

                }
                XmlPullParser.TEXT -> text = parser.text
                XmlPullParser.END_TAG ->{
                    when(name)
                    {

                        "message" -> {
                           // The message text is mapped through OperationalRequest.getOperation,
                           // while additionalInfo below is stored exactly as read.
                           operationalRequest?.message = OperationalRequest.getOperation(text ?: "cancel")
                        }
                        "additionalInfo" -> {
                            operationalRequest?.additionalInfo = text
                        }


                    }
                }
            }
            event = parser.next()
        }
        return operationalRequest
    }


}
