// Stand-in for WorldPay Express (PaymentConfig.WorldPay.URL), a billing service: it answers the
// CreditCardSale and CreditCardReversal XML the app posts. Sales are declined unless a test sets
// StandInServer.approvePayments.
package standin;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the request's root element, TransactionAmount and PaymentAccountID, and answers the
 * Express reply fields the app reads: ExpressResponseCode, ExpressResponseMessage, TransactionID,
 * TransactionStatus, NetworkTransactionID. Approved sales are kept so that the app server can
 * check a reported payment; a sale answered 1002 (timeout) is kept as pending so its reversal
 * succeeds, while one answered 1001 (communication error) never reached it and cannot be reversed.
 */
public class WorldPayStandIn {

    /** A sale WorldPay holds. */
    public static class Sale {
        public String transactionId, paymentAccountId;
        public double amount;
    }

    public final ArrayList<Sale> approved = new ArrayList<>();
    public final ArrayList<Sale> pending = new ArrayList<>();
    private int nextTransactionId = 500001;

    public synchronized String answer(String xml) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return reply("Response", "103", "Invalid Request", "", "", "");
        }
        String request = document.getDocumentElement().getTagName();
        double amount = Double.parseDouble(text(document, "TransactionAmount"));
        String paymentAccountId = text(document, "PaymentAccountID");

        if (request.equals("CreditCardSale")) {
            Sale sale = new Sale();
            sale.transactionId = String.valueOf(nextTransactionId++);
            sale.paymentAccountId = paymentAccountId;
            sale.amount = amount;
            if (StandInServer.worldPayErrorCode == 1001) {
                return reply(request + "Response", "1001", "Communication Error", "", "", "");
            }
            if (StandInServer.worldPayErrorCode == 1002) {
                pending.add(sale);
                return reply(request + "Response", "1002", "Timeout", "", "", "");
            }
            if (!StandInServer.approvePayments) {
                return reply(request + "Response", "20", "Declined", sale.transactionId, "Declined", "");
            }
            approved.add(sale);
            return reply(request + "Response", "0", "Approved", sale.transactionId, "Approved", "N" + sale.transactionId);
        }
        if (request.equals("CreditCardReversal")) {
            for (Sale sale : pending) {
                if (sale.paymentAccountId.equals(paymentAccountId) && sale.amount == amount) {
                    pending.remove(sale);
                    return reply(request + "Response", "0", "Success", sale.transactionId, "Reversed", "");
                }
            }
            return reply(request + "Response", "103", "Original Transaction Not Found", "", "", "");
        }
        return reply(request + "Response", "103", "Invalid Request", "", "", "");
    }

    /** The approved sale with this id, on this payment account, of this amount; or null. */
    public synchronized Sale approvedSale(String transactionId, String paymentAccountId, double amount) {
        for (Sale sale : approved) {
            if (sale.transactionId.equals(transactionId) && sale.paymentAccountId.equals(paymentAccountId) && sale.amount == amount) {
                return sale;
            }
        }
        return null;
    }

    private static String text(Document document, String tagName) {
        NodeList nodes = document.getElementsByTagName(tagName);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    private static String reply(String root, String code, String message, String transactionId, String transactionStatus, String networkTransactionId) {
        return "<" + root + " xmlns=\"https://transaction.elementexpress.com\"><Response>"
                + "<ExpressResponseCode>" + code + "</ExpressResponseCode>"
                + "<ExpressResponseMessage>" + message + "</ExpressResponseMessage>"
                + "<Transaction>"
                + "<TransactionID>" + transactionId + "</TransactionID>"
                + "<TransactionStatus>" + transactionStatus + "</TransactionStatus>"
                + "<NetworkTransactionID>" + networkTransactionId + "</NetworkTransactionID>"
                + "</Transaction>"
                + "</Response></" + root + ">";
    }
}
