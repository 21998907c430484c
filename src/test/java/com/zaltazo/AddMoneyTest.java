/*
 * Robolectric tests that drive AddMoneyActivity through its real views and then check the server's
 * records. open builds a fresh activity, and pickAmount, pickCard and pay click through a payment.
 * The assertions read the account balance in server.data, the WorldPay sales under
 * server.worldPay, and the local payment table. The tests start from a balance of 50 and two saved
 * cards ending 1111 and 4444. Static flags in StandInServer, PaymentsClient and
 * PaymentConfig.WorldPay.URL carry settings between setup and the screen, so each test sets the
 * ones it relies on.
 */
package com.zaltazo;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.wallet.PaymentsClient;
import com.zaltazo.Class.User;
import com.zaltazo.Utils.AppConfig;
import com.zaltazo.Utils.DataBaseHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import standin.StandInServer;
import standin.WorldPayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddMoneyTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so the next open can tear the previous activity down first.
     */
    private ActivityController<AddMoneyActivity> controller;
    private AddMoneyActivity activity;

    private void open() {
        // Pauses, stops and destroys the earlier activity so only one AddMoneyActivity is live
        // when a test reopens the screen.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(AddMoneyActivity.class, new Intent(app, AddMoneyActivity.class)).setup();
        activity = controller.get();
    }

    /** Opens the screen and waits until both saved cards are listed. */
    private void openWithCards() {
        open();
        RecyclerView list = view(R.id.recyclerViewUsedCards);
        // The list fills asynchronously from the server, so a row count of two marks the cards as
        // loaded.
        waitUntil(() -> list.getChildCount() == 2);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast is unchecked; a wrong target type only fails with ClassCastException where the
        // result is assigned.
        return (T) activity.findViewById(id);
    }

    private String string(int id) {
        return app.getString(id);
    }

    private void idle() {
        // Runs the tasks queued on the main looper, so click handlers and dialog dismissals have
        // finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an amount from the amount dialog; returns the text the dialog offered. */
    private String pickAmount(int item) {
        view(R.id.textViewAmount).performClick();
        // The amount picker is an androidx AlertDialog, unlike the platform AlertDialog that ok()
        // presses.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains(string(R.string.select_recurring_amount)));
        dialog.getListView().performItemClick(null, item, item);
        idle();
        assertFalse(dialog.isShowing());
        // Rebuilds the text the screen should show. Index 0 pays 10, 1 pays 20 and 2 pays 50, so
        // pickAmount(1) returns the currency symbol followed by 20.
        return AppConfig.currencySymbol() + app.getResources().getStringArray(R.array.select_amount)[item];
    }

    private void pickCard(int row) {
        ((RecyclerView) view(R.id.recyclerViewUsedCards)).getChildAt(row).performClick();
        idle();
    }

    private void pay() {
        view(R.id.buttonAddAmount).performClick();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handler run before the caller checks whether the activity is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean snackbarShows(int id) {
        // The condition already holds, so this only passes through waitUntil once before the
        // screen text is read.
        waitUntil(() -> true);
        return screenText(activity).contains(string(id));
    }

    private List<String> savedPayments() {
        List<String> rows = new ArrayList<>();
        // Try-with-resources closes both the cursor and the database; only the KEY_DATA column of
        // WorldPay rows is read.
        try (SQLiteDatabase db = new DataBaseHandler(app).getReadableDatabase();
             Cursor cursor = db.query(DataBaseHandler.TABLE_PAYMENT, new String[]{DataBaseHandler.KEY_DATA},
                     DataBaseHandler.KEY_GATEWAY + " = ?", new String[]{AppConfig.WORLDPAY}, null, null, null)) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0));
        }
        return rows;
    }

    private double balance() {
        // Locks server.data, the same object the tests lock while changing the account's cards.
        synchronized (server.data) {
            return server.data.account.balance;
        }
    }

    @Test
    public void savedCardSaleIsReportedAndCredited() throws IOException {
        StandInServer.approvePayments = true;
        signIn();
        // WalletActivity only changes its text in onCreate and in its ADD_MONEY receiver, so the
        // later move from 50.00 to 70.00 shows the broadcast arrived.
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitUntil(() -> screenText(wallet).contains(AppConfig.currencySymbol() + "50.00"));
        openWithCards();
        String screen = screenText(activity);
        assertTrue(screen.contains(AppConfig.CARD_MASK + "1111"));
        assertTrue(screen.contains(AppConfig.CARD_MASK + "4444"));

        String amount = pickAmount(1);
        assertEquals(amount, ((TextView) view(R.id.textViewAmount)).getText().toString());
        // Row 1 is the card ending 4444, which the server knows as PA-7002.
        pickCard(1);
        RecyclerView list = view(R.id.recyclerViewUsedCards);
        assertTrue(((Checkable) list.getChildAt(1)).isChecked());
        assertFalse(((Checkable) list.getChildAt(0)).isChecked());
        assertTrue(view(R.id.buttonAddAmount).isEnabled());
        // Success finishes the activity and shows a toast. The balance is 50 plus the 20 picked at
        // index 1, which gives 70.
        pay();

        waitUntil(activity::isFinishing);
        assertEquals(string(R.string.amount_added_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(70.0, balance(), 0.001);
        WorldPayStandIn.Sale sale = server.worldPay.approved.get(0);
        assertEquals("PA-7002", sale.paymentAccountId);
        assertEquals(20.0, sale.amount, 0.001);
        waitUntil(() -> screenText(wallet).contains(AppConfig.currencySymbol() + "70.00"));
        // A sale that reached the server leaves no local row.
        assertTrue(savedPayments().isEmpty());
    }

    @Test
    public void declinedOrFailedSaleIsReportedAndReversedNotCredited() throws IOException {
        // Each code is paired with the dialog text at the same index; the screen is reopened each
        // round so earlier results do not carry over.
        int[] codes = {0, 1001, 1002};
        int[] texts = {R.string.payment_failed, R.string.reversal_failed, R.string.reversal_has_been_initiated};
        signIn();
        for (int i = 0; i < codes.length; i++) {
            StandInServer.worldPayErrorCode = codes[i];
            openWithCards();
            pickAmount(0);
            pickCard(0);
            pay();
            waitForDialog(string(texts[i]));
            ok();
            assertFalse(activity.isFinishing());
        }
        // None of the three outcomes may credit the account, so it stays at the starting 50.
        assertEquals(50.0, balance(), 0.001);
        assertTrue(server.worldPay.approved.isEmpty());
        assertTrue("the 1002 sale must be reversed", server.worldPay.pending.isEmpty());
        assertTrue(savedPayments().isEmpty());
    }

    @Test
    public void worldPayUnreachableShowsServerFailed() throws IOException {
        signIn();
        openWithCards();
        String worldPay = PaymentConfig.WorldPay.URL;
        // The socket is closed when the block ends, so the URL points at a port with nothing
        // listening and the sale cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            PaymentConfig.WorldPay.URL = "http://127.0.0.1:" + closed.getLocalPort() + "/worldpay";
        }
        pickAmount(2);
        pickCard(1);
        pay();
        waitForDialog(string(R.string.server_failed));
        ok();

        // The sale times out (1002), and then its reversal can't reach WorldPay.
        PaymentConfig.WorldPay.URL = worldPay;
        StandInServer.worldPayErrorCode = 1002;
        // Keeps the original dispatcher so every request that is not a reversal is still answered
        // as before.
        Dispatcher standIn = server.mockWebServer().getDispatcher();
        server.mockWebServer().setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Clones the body before reading it, so the wrapped dispatcher can still read the
                // full request.
                boolean reversal = request.getBody().clone().readUtf8().contains("<CreditCardReversal");
                // A reversal gets a dropped connection with no reply, while the sale still
                // receives the 1002 code.
                return reversal ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) : standIn.dispatch(request);
            }
        });
        // The earlier error dialog was dismissed, so the same screen sends a second payment.
        pay();
        waitForDialog(string(R.string.server_failed));
        assertEquals(50.0, balance(), 0.001);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void approvedSaleWhoseReportFailsIsKeptLocally() throws IOException {
        StandInServer.approvePayments = true;
        signIn();
        openWithCards();
        // Removes PA-7001 on the server only; the screen still lists it, so WorldPay approves the
        // sale but the report to the server fails.
        synchronized (server.data) {
            server.data.account.cards.remove(0);
        }
        pickAmount(0);
        pickCard(0);
        pay();

        waitForDialog(string(R.string.somthing_went_wrong));
        assertEquals(50.0, balance(), 0.001);
        List<String> rows = savedPayments();
        assertEquals(1, rows.size());
        // The kept row holds the card, WorldPay's transaction id, the amount 10.0 and a success
        // status, so the payment can be reported later.
        assertTrue(rows.get(0).contains("\"paymentAccountId\":\"PA-7001\""));
        assertTrue(rows.get(0).contains("\"transactionId\":\"" + server.worldPay.approved.get(0).transactionId + "\""));
        assertTrue(rows.get(0).contains("\"amount\":10.0"));
        assertTrue(rows.get(0).contains("\"transactionStatus\":\"success\""));
    }

    @Test
    public void paymentNeedsAmountCardAndNetwork() throws IOException {
        StandInServer.approvePayments = true;
        PaymentsClient.paid = true;
        signIn();
        openWithCards();

        // Nothing is picked yet, so the amount check comes first.
        pay();
        assertTrue(snackbarShows(R.string.select_amount));
        view(R.id.buttonCardPayment).performClick();
        view(R.id.constraintLayoutGooglePay).performClick();
        assertTrue(snackbarShows(R.string.select_amount));
        // Without an amount, neither the new-card button nor Google Pay starts another screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        pickAmount(0);
        pay();
        assertTrue(snackbarShows(R.string.select_card));

        pickCard(0);
        // A null active network simulates being offline. The card and amount are already chosen,
        // so only the network check can stop the payment.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pay();
        waitForDialog(string(R.string.no_internet_connection));
        ok();
        view(R.id.constraintLayoutGooglePay).performClick();
        waitForDialog(string(R.string.no_internet_connection));

        assertTrue(server.worldPay.approved.isEmpty());
        assertEquals(50.0, balance(), 0.001);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cardListOfflineThenTryAgainThenEmpty() throws IOException {
        signIn();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Saved so the connection can be restored before Try Again is pressed.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open();
        assertTrue(screenText(activity).contains(string(R.string.no_internet_connection)));
        assertEquals(View.GONE, view(R.id.recyclerViewUsedCards).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        view(R.id.buttonTryAgain).performClick();
        RecyclerView list = view(R.id.recyclerViewUsedCards);
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, view(R.id.constraintLayoutError).getVisibility());

        synchronized (server.data) {
            server.data.account.cards.clear();
        }
        // Reopening with an empty card list shows the not-found message, with no retry button and
        // no list.
        open();
        waitUntil(() -> screenText(activity).contains(string(R.string.record_not_found)));
        assertTrue(screenText(activity).contains(string(R.string.item_not_found_in_card_list_info)));
        assertEquals(View.GONE, view(R.id.buttonTryAgain).getVisibility());
        assertEquals(View.GONE, view(R.id.recyclerViewUsedCards).getVisibility());
    }

    @Test
    public void expiredSessionOrUnknownAccountSignsOutAndCloses() throws IOException {
        StandInServer.approvePayments = true;
        String token = server.data.account.token;
        for (int c = 0; c < 3; c++) {
            // Restores the token that the previous round replaced with expired, so signIn works
            // again.
            server.data.account.token = token;
            signIn();
            // Round 0 expires the token before the screen loads and round 1 uses an unknown
            // account. Round 2 expires it only after the cards load, so the failure comes from the
            // payment itself.
            if (c == 0) server.data.account.token = "expired";
            if (c == 1) User.accountId = 999;
            open();
            if (c == 2) {
                RecyclerView list = view(R.id.recyclerViewUsedCards);
                waitUntil(() -> list.getChildCount() == 2);
                pickAmount(0);
                pickCard(0);
                server.data.account.token = "expired";
                pay();
            }
            waitForDialog(string(c == 1 ? R.string.account_not_exist : R.string.session_expired));
            assertFalse(User.session());
            ok();
            // In each round the dialog signs the user out, and OK closes the screen.
            assertTrue(activity.isFinishing());
        }
        assertEquals(50.0, balance(), 0.001);
    }

    @Test
    public void newCardOpensAddCardWithAmount() throws IOException {
        signIn();
        openWithCards();
        String amount = pickAmount(2);
        view(R.id.buttonCardPayment).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AddCardActivity.class.getName(), next.getComponent().getClassName());
        // The picked amount travels as a double extra: index 2 gives 50.0, along with the
        // ADD_MONEY type.
        assertEquals(50.0, next.getDoubleExtra("amount", 0), 0.001);
        assertEquals(AppConfig.ADD_MONEY, next.getStringExtra("type"));
        AddCardActivity addCard = Robolectric.buildActivity(AddCardActivity.class, next).setup().get();
        // The array entry has no decimals, so AddCardActivity shows 50 followed by .00.
        assertTrue(screenText(addCard).contains(amount + ".00"));
    }

    @Test
    public void googlePayTokenIsSentAndCredited() throws IOException {
        PaymentsClient.paid = true;
        StandInServer.approvePayments = true;
        signIn();
        open();
        // The Google Pay option appears only once it is ready, so the test waits for it to become
        // visible before clicking.
        waitUntil(() -> view(R.id.constraintLayoutGooglePay).getVisibility() == View.VISIBLE);
        pickAmount(1);
        view(R.id.constraintLayoutGooglePay).performClick();

        waitUntil(activity::isFinishing);
        assertEquals(string(R.string.amount_added_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(70.0, balance(), 0.001);
    }

    @Test
    public void googlePayUnpaidHiddenOrDeclinedChargesNothing() throws IOException {
        StandInServer.approvePayments = true;
        signIn();
        openWithCards();
        View googlePay = view(R.id.constraintLayoutGooglePay);
        // With PaymentsClient.paid unset the option stays hidden, and a click leaves it enabled
        // and opens no dialog.
        assertEquals(View.GONE, googlePay.getVisibility());
        pickAmount(0);
        googlePay.performClick();
        waitUntil(() -> true);
        assertTrue(googlePay.isEnabled());
        assertEquals("", dialogText());

        PaymentsClient.paid = true;
        // Google Pay now proceeds, but the server declines, so the account is not credited and the
        // screen stays open.
        StandInServer.approvePayments = false;
        open();
        pickAmount(0);
        view(R.id.constraintLayoutGooglePay).performClick();
        waitForDialog(string(R.string.payment_failed));
        assertEquals(50.0, balance(), 0.001);
        assertFalse(activity.isFinishing());
    }
}
