/*
 * Checks TillXmlCommandParser and the models it fills, one message kind per test: transaction
 * responses, requests read from a string or a stream, heartbeats and operational requests. Each
 * parse is given a matching root tag and then another root tag, for which the tests expect null.
 * Tag names in these inputs mix cases on purpose, for example accounttype and MaskPan, so the
 * expected values show which tag fills which field and which matches ignore case.
 * TillRequestCommand.toCommand is checked here too, as the step that turns a parsed request into a
 * purchase.
 */
package com.example.smart_pos_till

import com.example.smart_pos_till.enums.TillOperations
import com.example.smart_pos_till.enums.TillPaymentOptions
import com.example.smart_pos_till.models.commands.TillRequestCommand
import com.example.smart_pos_till.models.requests.HeartBeatRequest
import com.example.smart_pos_till.models.requests.OperationalRequest
import com.example.smart_pos_till.models.requests.TransactionRequest
import com.example.smart_pos_till.models.response.PurchaseResponseCommand
import com.example.smart_pos_till.models.response.TillTransactionResponse
import com.example.smart_pos_till.utils.TillXmlCommandParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TillXmlCommandParserTest {
    private val parser = TillXmlCommandParser()

    @Test
    fun requestCommandBecomesAPurchase() {
        val command = TillRequestCommand("purchase", "2500", "QR", "savings", "12")
        // toCommand keeps amount "2500" and staff "12" and maps "QR" to QR.
        assertEquals(PurchaseResponseCommand("2500", TillPaymentOptions.QR, "12"), command.toCommand())
        // A payment option of no known kind, such as "wallet", falls back to CARD.
        assertEquals(TillPaymentOptions.CARD, command.copy(paymentOption = "wallet").toCommand().paymentOption)
        // A null amount ends in a NullPointerException, not a default.
        assertThrows(NullPointerException::class.java) { command.copy(amount = null).toCommand() }
    }

    @Test
    fun transactionResponseTagsFillTheModel() {
        val xml = """<transResponse><Stan>1</Stan><AuthCode>2</AuthCode><RespMessage>ok</RespMessage>
            <RespCode>00</RespCode><Amount>5</Amount><TerminalId>T1</TerminalId><MaskPan>5399**1</MaskPan>
            <staff>7</staff><paymentOption>ussd</paymentOption></transResponse>"""
        // The MaskPan tag fills MaskedPan, and lower-case staff and paymentOption fill Staff and
        // PaymentOption, with "ussd" mapping to USSD.
        val expected = TillTransactionResponse(Stan = "1", AuthCode = "2", RespMessage = "ok", RespCode = "00", Amount = "5",
            TerminalId = "T1", MaskedPan = "5399**1", Staff = "7", PaymentOption = TillPaymentOptions.USSD)
        assertEquals(expected, parser.parsForTransactionResponseCommand(xml.byteInputStream()))
        // A request root gives null even though it holds a Stan tag.
        assertNull(parser.parsForTransactionResponseCommand("<request><Stan>1</Stan></request>".byteInputStream()))
        // "Transfer" in mixed case still maps to TRANSFER.
        assertEquals(TillPaymentOptions.TRANSFER, TillTransactionResponse.getPaymentOption("Transfer"))
    }

    @Test
    fun requestTagsFillTheModel() {
        val xml = "<request><command>purchase</command><amount>9</amount><paymentOption>Cash</paymentOption>" +
            "<accounttype>current</accounttype><staff>3</staff><tillRef>R1</tillRef><additionalData>x</additionalData></request>"
        // Read against the XML, the positional order is amount, payment option, account type,
        // staff, command, tillRef and additionalData; "Cash" maps to CASH.
        val expected = TransactionRequest("9", TillPaymentOptions.CASH, "current", "3", "purchase", "R1", "x")
        assertEquals(expected, parser.parseForRequest(xml))
        // A transResponse root gives null from parseForRequest.
        assertNull(parser.parseForRequest("<transResponse><amount>9</amount></transResponse>"))
    }

    @Test
    fun streamedRequestKeepsEveryField() {
        val xml = "<request><command>purchase</command><amount>9</amount><staff>3</staff><tillRef>R1</tillRef></request>"
        // The stream parse fills only the tags present; every other field keeps its default.
        assertEquals(TransactionRequest(amount = "9", staff = "3", command = "purchase", tillRef = "R1"), parser.parseForCommand(xml.byteInputStream()))
        // Another root tag names the account type.
        assertEquals(TransactionRequest(amount = "10", accountType = "sale"), parser.parseForCommand("<sale><amount>10</amount></sale>".byteInputStream()))
    }

    @Test
    fun heartBeatMatchesItsTagInAnyCase() {
        // The upper-case HEARTBEAT root still matches.
        assertEquals(HeartBeatRequest("ping", "5"), parser.parseForHeartBeat("<HEARTBEAT><message>ping</message><timestamp>5</timestamp></HEARTBEAT>"))
        assertNull(parser.parseForHeartBeat("<request><message>ping</message></request>"))
    }

    @Test
    fun operationMapsItsMessageAndFallsBackToCancel() {
        // " Restart " with spaces and a lower-case root still maps to RESTART.
        assertEquals(OperationalRequest(TillOperations.RESTART, "soon"),
            parser.parseForOperation("<operationalrequest><message> Restart </message><additionalInfo>soon</additionalInfo></operationalrequest>"))
        // An unknown message such as "reboot" maps to CANCEL_PROCESSING.
        assertEquals(TillOperations.CANCEL_PROCESSING, parser.parseForOperation("<OperationalRequest><message>reboot</message></OperationalRequest>")!!.message)
        // A request root gives null even with a valid message.
        assertNull(parser.parseForOperation("<request><message>restart</message></request>"))
    }
}
