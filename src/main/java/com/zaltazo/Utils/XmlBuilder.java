/*
 * Builds WorldPay Express XML bodies as plain strings; nothing is parsed or validated here. Each
 * public builder joins the Credentials, Application and Terminal blocks from
 * PaymentConfig.WorldPay, a Transaction block and the saved-card PaymentAccount block. Text goes
 * through escape, amounts through amount. Every request draws one reference number, and its last
 * six characters are also the ticket number.
 */
package com.zaltazo.Utils;

import com.zaltazo.Class.Address;
import com.zaltazo.Class.User;
import com.zaltazo.PaymentConfig;

import java.util.Locale;

/**
 * Builds the XML request bodies posted to the payment gateways.
 */
public class XmlBuilder {

    /**
     * WorldPay Express requests on a saved card (PaymentAccountID); credentials come from
     * PaymentConfig.WorldPay. The reply carries TransactionStatus, NetworkTransactionID,
     * TransactionID, ExpressResponseCode and ExpressResponseMessage.
     */
    public static class WorldPay {

        /**
         * Used as the xmlns of each root element and never escaped, so every child element falls
         * into this default namespace.
         */
        private static final String NAMESPACE = "https://transaction.elementexpress.com";

        /**
         * Sale on a saved card, referring to the card's first (network) transaction.
         */
        public static String creditCardSale(String paymentAccountId, String networkTransactionId, Double amount) {
            // Drawn once and reused because TicketNumber is cut from this value; two
            // referenceNumber() calls could differ, and the two elements would then disagree.
            String referenceNumber = referenceNumber();
            // Blocks follow a fixed order: Credentials, Application, Terminal, Transaction,
            // PaymentAccount. Ids pass through escape, so a null id gives an empty element rather
            // than the text null.
            return "<CreditCardSale xmlns=\"" + NAMESPACE + "\">"
                    + credentials()
                    + application()
                    + terminal()
                    + "<Transaction>"
                    + "<TransactionAmount>" + amount(amount) + "</TransactionAmount>"
                    + "<MarketCode>3</MarketCode>"
                    + "<ReferenceNumber>" + referenceNumber + "</ReferenceNumber>"
                    + "<TicketNumber>" + ticketNumber(referenceNumber) + "</TicketNumber>"
                    + "<NetworkTransactionID>" + escape(networkTransactionId) + "</NetworkTransactionID>"
                    + "</Transaction>"
                    + "<PaymentAccount>"
                    + "<PaymentAccountID>" + escape(paymentAccountId) + "</PaymentAccountID>"
                    + "</PaymentAccount>"
                    + "</CreditCardSale>";
        }

        /**
         * Full reversal of a sale on a saved card, with the card's billing address.
         */
        public static String creditCardReversal(String paymentAccountId, Double amount, Address address) {
            String referenceNumber = referenceNumber();
            // Uses the sale's block order plus a trailing Address, and sends no
            // NetworkTransactionID. The address must be non-null, because its fields are read
            // directly and a null one throws NullPointerException.
            return "<CreditCardReversal xmlns=\"" + NAMESPACE + "\">"
                    + credentials()
                    + application()
                    + terminal()
                    + "<Transaction>"
                    + "<TransactionAmount>" + amount(amount) + "</TransactionAmount>"
                    + "<ReversalType>1</ReversalType>"
                    + "<MarketCode>3</MarketCode>"
                    + "<ReferenceNumber>" + referenceNumber + "</ReferenceNumber>"
                    + "<TicketNumber>" + ticketNumber(referenceNumber) + "</TicketNumber>"
                    + "</Transaction>"
                    + "<PaymentAccount>"
                    + "<PaymentAccountID>" + escape(paymentAccountId) + "</PaymentAccountID>"
                    + "</PaymentAccount>"
                    + "<Address>"
                    + "<BillingAddress1>" + escape(address.addressLine1) + "</BillingAddress1>"
                    + "<BillingZipcode>" + escape(address.zipCode) + "</BillingZipcode>"
                    + "</Address>"
                    + "</CreditCardReversal>";
        }

        private static String credentials() {
            return "<Credentials>"
                    + "<AccountID>" + escape(PaymentConfig.WorldPay.ACCOUNT_ID) + "</AccountID>"
                    + "<AccountToken>" + escape(PaymentConfig.WorldPay.ACCOUNT_TOKEN) + "</AccountToken>"
                    + "<AcceptorID>" + escape(PaymentConfig.WorldPay.ACCEPTOR_ID) + "</AcceptorID>"
                    + "</Credentials>";
        }

        private static String application() {
            return "<Application>"
                    + "<ApplicationID>" + escape(PaymentConfig.WorldPay.APPLICATION_ID) + "</ApplicationID>"
                    + "<ApplicationName>" + escape(PaymentConfig.WorldPay.APPLICATION_NAME) + "</ApplicationName>"
                    + "<ApplicationVersion>" + escape(PaymentConfig.WorldPay.APPLICATION_VERSION) + "</ApplicationVersion>"
                    + "</Application>";
        }

        /**
         * Card not present, keyed e-commerce terminal.
         */
        private static String terminal() {
            // Only TerminalID comes from configuration; the five codes are fixed, so both request
            // types declare the same terminal.
            return "<Terminal>"
                    + "<TerminalID>" + escape(PaymentConfig.WorldPay.TERMINAL_ID) + "</TerminalID>"
                    + "<CardPresentCode>3</CardPresentCode>"
                    + "<CardholderPresentCode>7</CardholderPresentCode>"
                    + "<CardInputCode>4</CardInputCode>"
                    + "<TerminalEnvironmentCode>6</TerminalEnvironmentCode>"
                    + "<MotoECICode>7</MotoECICode>"
                    + "</Terminal>";
        }

        // Unique per request: the current time plus the user id (AppConfig.timestamp(int)).
        private static String referenceNumber() {
            return String.valueOf(AppConfig.timestamp(User.userId));
        }

        // The last six digits of the reference number.
        private static String ticketNumber(String referenceNumber) {
            // Math.max keeps the start from going negative: 12345678 gives 345678, while 1234
            // stays 1234 because the start clamps to 0.
            return referenceNumber.substring(Math.max(0, referenceNumber.length() - 6));
        }

        private static String amount(Double amount) {
            // Locale.US fixes the decimal point whatever the device locale, and %.2f prints two
            // decimals with no grouping, so 20.0 becomes 20.00.
            return String.format(Locale.US, "%.2f", amount);
        }
    }

    private static String escape(String text) {
        if (text == null) return "";
        // The ampersand is replaced first so the entities made later are not escaped twice: a<b
        // becomes a&lt;b, but replacing & last would give a&amp;lt;b.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
