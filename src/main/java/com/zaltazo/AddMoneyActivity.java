/*
 * Lets a signed-in user top up an account balance by one of three routes: charging a saved card
 * through an XML card-processor endpoint, forwarding a Google Pay token to the backend, or handing
 * off to AddCardActivity to pay with a new card. Each time the screen comes to the front, onResume
 * reloads the saved cards into cardList, which CardRadioAdapter draws, and a local broadcast
 * carries the chosen row back into selectedCardPosition. A saved-card payment runs creditCardSale,
 * then either goes straight to addMoneyWithExistingCard or first through creditCardReversal, and
 * addMoneyWithExistingCard reports the outcome to the backend, keeping a local copy of an approved
 * charge when the backend does not accept it, except on a 401. The Google Pay route runs
 * requestGooglePayment, onActivityResult, handlePaymentSuccess and googlePayWithStripe in that
 * order. Every route first requires a non-empty amount in textViewAmount and a live
 * User.session().
 */
package com.zaltazo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltazo.API.ApiClient;
import com.zaltazo.API.ApiInterface;
import com.zaltazo.API.CardListResponse;
import com.zaltazo.API.StatusResponse;
import com.zaltazo.API.WorldPayPaymentRequest;
import com.zaltazo.Adapter.CardRadioAdapter;
import com.zaltazo.Class.Address;
import com.zaltazo.Class.Card;
import com.zaltazo.Class.GooglePayWithStripe;
import com.zaltazo.Class.User;
import com.zaltazo.Utils.Alert;
import com.zaltazo.Utils.AppConfig;
import com.zaltazo.Utils.AutoRefresh;
import com.zaltazo.Utils.DataBaseHandler;
import com.zaltazo.Utils.GooglePaymentsUtil;
import com.zaltazo.Utils.ResponseMessage;
import com.zaltazo.Utils.Utils;
import com.zaltazo.Utils.XmlBuilder;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Optional;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds UI references, the shared card list with its selected index, and two clients: Retrofit for
 * backend calls and a Google Pay payments client; the card-processor XML calls use their own
 * OkHttpClient per request instead of apiService.
 */
public class AddMoneyActivity extends AppCompatActivity
{
    private ConstraintLayout      constraintLayoutActionBar;
    private ImageButton           imageButtonBack;
    private ProgressBar           progressBar;
    /**
     * This error panel, with the image, title, description and retry button below it, is reused by
     * getCardList for the offline, empty-list, server-error and failure states; each state swaps
     * the drawable and texts instead of using a separate layout.
     */
    private ConstraintLayout      constraintLayoutError;
    private ImageView             imageViewError;
    private TextView              textViewErrorTitle;
    private TextView              textViewErrorDescription;
    private Button                buttonTryAgain;
    private RecyclerView          recyclerViewUsedCards;
    private Button                buttonCardPayment;
    /**
     * Either empty or the currency symbol followed by one entry of R.array.select_amount; every
     * payment handler strips the symbol and parses the rest as a number, so text in any other
     * shape makes Double.valueOf or Integer.valueOf throw.
     */
    private TextView              textViewAmount;
    /**
     * Stays hidden until isReadyToPay reports true, and is disabled while a Google Pay sheet is
     * pending so a second tap cannot start another request.
     */
    private ConstraintLayout      constraintLayoutGooglePay;
    /**
     * Enabled and restyled only by broadcastReceiver when a card selection arrives; its click
     * handler still re-checks selectedCardPosition, so enabling alone does not allow a charge.
     */
    private Button                buttonAddAmount;

    /**
     * Built once from ApiClient.getAuthClient(); it carries the card-list request, the Google Pay
     * token submission and the report of each saved-card charge outcome.
     */
    private ApiInterface          apiService;
    /**
     * Shared by showGooglePayButton for the readiness check and by requestGooglePayment for
     * loading payment data, so both talk to the same client created in onCreate.
     */
    private PaymentsClient        googlePaymentClient;

    private LinearLayoutManager   linearLayoutManager;
    /**
     * The very instance handed to CardRadioAdapter in onCreate; getCardList only clears and
     * refills it in place, so replacing the reference later would leave the adapter drawing a list
     * the activity no longer updates.
     */
    private ArrayList<Card>       cardList             = new ArrayList<>();
    private CardRadioAdapter      cardRadioAdapter;
    /**
     * Index into cardList, with -1 meaning no card chosen; only broadcastReceiver changes it, and
     * buttonAddAmount refuses to charge while it is negative.
     */
    private int                   selectedCardPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);

        constraintLayoutActionBar  = findViewById(R.id.constraintLayoutActionBar);
        imageButtonBack            = findViewById(R.id.imageButtonBack);
        progressBar                = findViewById(R.id.progressBar);
        constraintLayoutError      = findViewById(R.id.constraintLayoutError);
        imageViewError             = findViewById(R.id.imageViewError);
        textViewErrorTitle         = findViewById(R.id.textViewErrorTitle);
        textViewErrorDescription   = findViewById(R.id.textViewErrorDescription);
        buttonTryAgain             = findViewById(R.id.buttonTryAgain);
        textViewAmount             = findViewById(R.id.textViewAmount);
        recyclerViewUsedCards      = findViewById(R.id.recyclerViewUsedCards);
        buttonCardPayment          = findViewById(R.id.buttonCardPayment);
        constraintLayoutGooglePay  = findViewById(R.id.constraintLayoutGooglePay);
        buttonAddAmount            = findViewById(R.id.buttonAddAmount);

        /* SET TOP MARGIN OF ACTION BAR TO STATUS BAR HEIGHT */
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) constraintLayoutActionBar.getLayoutParams();
        // Utils.getStatusBarHeight supplies the pixel height, and the params must be set back for
        // the new margin to take effect in layout.
        layoutParams.topMargin = Utils.getStatusBarHeight(this);
        constraintLayoutActionBar.setLayoutParams(layoutParams);

        apiService          = ApiClient.getAuthClient().create(ApiInterface.class);
        // Created here rather than lazily because showGooglePayButton, called at the end of
        // onCreate, needs it immediately.
        googlePaymentClient = GooglePaymentsUtil.createPaymentsClient(this);

        // Starting state shows the error panel and hides the list; onResume runs after onCreate
        // and calls getCardList, which replaces this with the spinner before anything loads.
        progressBar.setVisibility(View.GONE);
        constraintLayoutError.setVisibility(View.VISIBLE);
        recyclerViewUsedCards.setVisibility(View.GONE);

        // Recreated before the adapter is built so the adapter and the activity hold the same list
        // object from this point on.
        cardList             = new ArrayList<>();
        cardRadioAdapter     = new CardRadioAdapter(this, cardList);
        linearLayoutManager  = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerViewUsedCards.setLayoutManager(linearLayoutManager);
        // Tells RecyclerView that adapter changes do not change its own size; getCardList instead
        // sets the height explicitly through layout params after each load.
        recyclerViewUsedCards.setHasFixedSize(true);
        recyclerViewUsedCards.setAdapter(cardRadioAdapter);

        imageButtonBack.setOnClickListener(new View.OnClickListener()
                                           {
                                               @Override
                                               public void onClick(View view)
                                               {
                                                   // Delegates to the overridden onBackPressed, which
                                                   // just finishes, so the header button and the system
                                                   // back key behave the same.
                                                   onBackPressed();
                                               }
                                           }
        );

        buttonTryAgain.setOnClickListener(new View.OnClickListener()
                                          {
                                              @Override
                                              public void onClick(View v)
                                              {
                                                  // Re-runs the whole load, including the reset of
                                                  // visibility that getCardList performs before its
                                                  // request.
                                                  getCardList(AddMoneyActivity.this);
                                              }
                                          }
        );

        textViewAmount.setOnClickListener(new View.OnClickListener()
                                          {
                                              @Override
                                              public void onClick(View v)
                                              {
                                                  // The array is prefixed in place so the dialog
                                                  // displays and the click listener reads the same
                                                  // strings; with an entry of "25" the list shows the
                                                  // currency symbol followed by 25, and that full text
                                                  // is what ends up in textViewAmount.
                                                  final String[] items = getResources().getStringArray(R.array.select_amount);
                                                  for (int i = 0; i < items.length; i++) {
                                                      items[i] = AppConfig.currencySymbol()+items[i];
                                                  }
                                                  AlertDialog.Builder builder = new AlertDialog.Builder(AddMoneyActivity.this);
                                                  builder.setTitle(getString(R.string.select_recurring_amount));
                                                  builder.setItems(items, new DialogInterface.OnClickListener()
                                                                   {
                                                                       public void onClick(DialogInterface dialog, int item)
                                                                       {
                                                                            // The symbol stays in the displayed text; each
                                                                            // payment handler removes it again with replace
                                                                            // before parsing.
                                                                            textViewAmount.setText(items[item]);
                                                                            dialog.dismiss();
                                                                       }
                                                                    }
                                                  ).show();
                                              }
                                          }
        );

        buttonCardPayment.setOnClickListener(new View.OnClickListener()
                                             {
                                                  @Override
                                                  public void onClick(View v)
                                                  {
                                                      // Checks run in a fixed order: amount first, then
                                                      // session, so the user is asked for an amount before
                                                      // the session is examined.
                                                      if(textViewAmount.getText().toString().length() == 0)
                                                      {
                                                          Alert.snackbarOk(v, getString(R.string.select_amount));
                                                      }
                                                      else if(! User.session())
                                                      {
                                                          // Clears stored user data before the alert, whose OK
                                                          // button finishes this activity, so no later screen
                                                          // sees the expired session.
                                                          User.clear();
                                                          Alert.alertOkButtonWithFinishActivity(AddMoneyActivity.this, null, getString(R.string.session_expired));
                                                      }
                                                      else
                                                      {
                                                          // The symbol is removed and the rest parsed as a
                                                          // Double; this screen charges nothing on this route,
                                                          // it only passes the amount and AppConfig.ADD_MONEY
                                                          // as the type to AddCardActivity.
                                                          Double amount = Double.valueOf(textViewAmount.getText().toString().replace(AppConfig.currencySymbol(), ""));

                                                          Intent intent = new Intent(getBaseContext(), AddCardActivity.class).putExtra("amount", amount).putExtra("type", AppConfig.ADD_MONEY);
                                                          startActivity(intent);
                                                      }
                                                  }
                                              }
        );

        constraintLayoutGooglePay.setOnClickListener(new View.OnClickListener()
                                                     {
                                                         @Override
                                                         public void onClick(View v)
                                                         {
                                                             // Same amount and session checks as the card-payment
                                                             // button, but no card selection is needed because
                                                             // Google Pay supplies its own payment method.
                                                             if(textViewAmount.getText().toString().length() == 0)
                                                             {
                                                                 Alert.snackbarOk(v, getString(R.string.select_amount));
                                                             }
                                                             else if(! User.session())
                                                             {
                                                                 User.clear();
                                                                 Alert.alertOkButtonWithFinishActivity(AddMoneyActivity.this, null, getString(R.string.session_expired));
                                                             }
                                                             else
                                                             {
                                                                 // The amount stays a string here; Utils.numberFormat
                                                                 // normalises it before Long.valueOf, and
                                                                 // requestGooglePayment later multiplies by 100.
                                                                 String amount = textViewAmount.getText().toString().replace(AppConfig.currencySymbol(), "");

                                                                 requestGooglePayment(Long.valueOf(Utils.numberFormat(amount)));
                                                             }
                                                         }
                                                     }
        );

        buttonAddAmount.setOnClickListener(new View.OnClickListener()
                                           {
                                               @Override
                                               public void onClick(View v)
                                               {
                                                   // Three checks in order: amount, card selection,
                                                   // then session; the card check uses
                                                   // selectedCardPosition rather than the button's
                                                   // enabled state.
                                                   if(textViewAmount.getText().toString().length() == 0)
                                                   {
                                                       Alert.snackbarOk(v, getString(R.string.select_amount));
                                                   }
                                                   else if(selectedCardPosition < 0)
                                                   {
                                                       Alert.snackbarOk(v, getString(R.string.select_card));
                                                   }
                                                   else if(! User.session())
                                                   {
                                                       User.clear();
                                                       Alert.alertOkButtonWithFinishActivity(AddMoneyActivity.this, null, getString(R.string.session_expired));
                                                   }
                                                   else
                                                   {
                                                       // The amount is parsed as a Double and sent with the
                                                       // card at selectedCardPosition; cardList.get relies
                                                       // on that index still being inside the current list.
                                                       Double amount = Double.valueOf(textViewAmount.getText().toString().replace(AppConfig.currencySymbol(), ""));

                                                       creditCardSale(AddMoneyActivity.this, cardList.get(selectedCardPosition), amount);
                                                   }
                                               }
                                           }
        );

        // Starts the asynchronous readiness check; the Google Pay button becomes visible only when
        // its task completes with true.
        showGooglePayButton();

        // Listens for intents whose action is this class's name, and RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from reaching it; the receiver is the only place
        // selectedCardPosition changes.
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(AddMoneyActivity.class.getName()), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Handles the result of the Google Pay sheet launched by AutoResolveHelper in
     * requestGooglePayment; other request codes pass through to the superclass only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == AppConfig.PAY_WITH_GOOGLE_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // On RESULT_OK the intent carries the PaymentData that handlePaymentSuccess turns
                // into a token and sends on to the backend.
                PaymentData paymentData = PaymentData.getFromIntent(data);
                handlePaymentSuccess(paymentData);
            }
            else if (resultCode == AutoResolveHelper.RESULT_ERROR)
            {
                Status status = AutoResolveHelper.getStatusFromIntent(data);
                // The alert shows the Status message with its numeric code in brackets, for
                // example "message (8)".
                Alert.alertOkButton(AddMoneyActivity.this, getString(R.string.error), status.getStatusMessage() + " (" + status.getStatusCode() + ")");
            }

            // Re-enabled for every result code of this request, including a cancelled sheet,
            // undoing the disable done in requestGooglePayment.
            constraintLayoutGooglePay.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Finishes directly instead of calling super, so back always closes this screen.
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs after onCreate and again each time the activity returns to the front, so the card
        // list is re-fetched after any other screen was on top; an ended session closes the screen
        // instead.
        if(!User.session())
            finish();
        else
            getCardList(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        try
        {
            // unregisterReceiver throws when the receiver is not registered, so the exception is
            // swallowed to keep onDestroy from failing.
            unregisterReceiver(broadcastReceiver);
        }
        catch (Exception e){}
    }

    /**
     * Hides the Google Pay entry first and shows it only when the wallet API confirms readiness;
     * on API levels below N, or when no readiness JSON is built, it simply stays hidden.
     */
    private void showGooglePayButton()
    {
        constraintLayoutGooglePay.setVisibility(View.GONE);

        // GooglePaymentsUtil returns java.util.Optional, which is available only from API level N,
        // so older devices skip Google Pay entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            Optional<JSONObject> isReadyToPayJson = GooglePaymentsUtil.getIsReadyToPayRequest();
            if (!isReadyToPayJson.isPresent())
                return;

            IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.get().toString());

            Task<Boolean> task = googlePaymentClient.isReadyToPay(request);
            task.addOnCompleteListener(this, new OnCompleteListener<Boolean>()
                                       {
                                            @Override
                                            public void onComplete(Task<Boolean> task)
                                            {
                                                // A failed task and a false result both leave the
                                                // button hidden; only a successful task with true
                                                // reveals it.
                                                if (task.isSuccessful())
                                                {
                                                    boolean result = task.getResult();

                                                    if (result)
                                                        constraintLayoutGooglePay.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
            );
        }
    }

    /**
     * Takes a whole-unit amount, builds a PaymentDataRequest for 100 times that amount and opens
     * the Google Pay sheet, whose result arrives in onActivityResult.
     */
    public void requestGooglePayment(Long amount)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // Disabled before any other work so repeated taps cannot open a second sheet while
            // this one is pending.
            constraintLayoutGooglePay.setEnabled(false);

            // The amount is scaled by 100, so a selected 50 becomes 5000 in the request JSON;
            // googlePayWithStripe applies the same scaling to the amount it sends.
            Optional<JSONObject> paymentDataRequestJson = GooglePaymentsUtil.getPaymentDataRequest(amount*100L);
            if (!paymentDataRequestJson.isPresent())
                return;

            PaymentDataRequest request  = PaymentDataRequest.fromJson(paymentDataRequestJson.get().toString());
            if(request != null)
            {
                Task<PaymentData> paymentData = googlePaymentClient.loadPaymentData(request);

                // resolveTask launches whatever UI the task needs and reports back through
                // onActivityResult with PAY_WITH_GOOGLE_REQUEST_CODE, which is why that method
                // checks the same code.
                AutoResolveHelper.resolveTask(paymentData, this, AppConfig.PAY_WITH_GOOGLE_REQUEST_CODE);
            }
        }
    }

    /**
     * Extracts the token id from PaymentData and passes it to googlePayWithStripe; any JSON
     * problem ends in a payment-failed alert without a backend call.
     */
    private void handlePaymentSuccess(PaymentData paymentData)
    {
        try
        {
            if(paymentData.toJson() != null)
            {
                String paymentInfo      = paymentData.toJson();
                // The payment JSON carries nested objects as escaped strings; removing the quotes
                // around them and stripping the escape sequences and backslashes turns those
                // strings into real nested objects, so the getJSONObject chain below can walk into
                // tokenizationData and token.
                String paymentInfoData  = paymentInfo.replace("\"{", "{").replace("\\\\u003d", "").replace("\\n", "").replace("\\", "").replace("}\"", "}");

                JSONObject paymentMethodData   = new JSONObject(paymentInfoData).getJSONObject("paymentMethodData");

                // The token is read from paymentMethodData, then tokenizationData, then token,
                // then id; a missing key at any level throws JSONException and lands in the catch
                // below.
                final String stripeToken = paymentMethodData.getJSONObject("tokenizationData").getJSONObject("token").getString("id");

                googlePayWithStripe(this, stripeToken);
            }
        }
        catch (JSONException e)
        {
            // Reached when the cleaned string is not valid JSON or the token path is missing;
            // nothing has been sent to the backend at this point.
            Alert.alertOkButton(AddMoneyActivity.this, null, getString(R.string.payment_failed));
        }
    }

    /**
     * Sends the Google Pay token with the amount to the backend and, on confirmation, refreshes
     * the balance and closes the screen; offline, it only shows an alert.
     */
    private void googlePayWithStripe(Context context, String token)
    {
        if(Utils.isOnline(context))
        {
            Alert.showProgress(context);

            GooglePayWithStripe paymentRequest = new GooglePayWithStripe();
            paymentRequest.token   = token;
            // Re-reads textViewAmount rather than using the value passed to requestGooglePayment,
            // strips the symbol and multiplies by 100, so "25" becomes 2500; a value with a
            // decimal point makes Integer.valueOf throw.
            paymentRequest.amount  = Integer.valueOf(textViewAmount.getText().toString().replace(AppConfig.currencySymbol(), "")) * 100;

            apiService.googlePayWithStripe(paymentRequest).enqueue(new Callback<StatusResponse>()
                                                                   {
                                                                        @Override
                                                                        public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response)
                                                                        {
                                                                            // The progress dialog is hidden first so every
                                                                            // branch below, success or error, leaves no spinner
                                                                            // behind.
                                                                            Alert.hideProgress();
                                                                            if(response.isSuccessful())
                                                                            {
                                                                                Utils.printResponseTime(response);

                                                                                // A successful HTTP response still carries its own
                                                                                // status in the body: 200 with message "success" is
                                                                                // the only outcome that closes the screen, and 200
                                                                                // with any other message shows a generic error.
                                                                                if(response.body().getStatus() == 200)
                                                                                {
                                                                                    if(response.body().getMessage().equalsIgnoreCase("success"))
                                                                                    {
                                                                                        Toast.makeText(context, getString(R.string.amount_added_successfully), Toast.LENGTH_SHORT).show();
                                                                                        // AutoRefresh.accountBalance is asked to update the
                                                                                        // balance before finish, so the screen underneath
                                                                                        // can show the new total.
                                                                                        AutoRefresh.accountBalance(context);
                                                                                        finish();
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        Alert.alertOkButton(context, null, getString(R.string.somthing_went_wrong));
                                                                                    }
                                                                                }
                                                                                else if(response.body().getStatus() == 401)
                                                                                {
                                                                                    User.clear();
                                                                                    Alert.alertOkButtonWithFinishActivity(context, null, getString(R.string.session_expired));
                                                                                }
                                                                                else if(response.body().getMessage().equalsIgnoreCase(ResponseMessage.PAYMENT_FAILED))
                                                                                {
                                                                                    Alert.alertOkButton(context, null, getString(R.string.payment_failed));
                                                                                }
                                                                                else
                                                                                {
                                                                                    Alert.alertOkButton(context, null, getString(R.string.somthing_went_wrong));
                                                                                }
                                                                            }
                                                                            else if(response.code() == 401)
                                                                            {
                                                                                User.clear();
                                                                                Alert.alertOkButtonWithFinishActivity(context, null, getString(R.string.session_expired));
                                                                            }
                                                                            else
                                                                            {
                                                                                // Any non-2xx HTTP code other than 401 gets the
                                                                                // server-failed alert.
                                                                                Alert.alertOkButton(context, null, getString(R.string.server_failed));
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onFailure(Call<StatusResponse> call, Throwable t)
                                                                        {
                                                                            // Network or conversion failures end in the same
                                                                            // server-failed alert after hiding the spinner.
                                                                            Alert.hideProgress();

                                                                            Alert.alertOkButton(context, null, getString(R.string.server_failed));
                                                                        }
                                                                   }
            );
        }
        else
        {
            Alert.alertOkButton(context, null, getString(R.string.no_internet_connection));
        }
    }

    /**
     * Fetches saved cards for User.accountId, rebuilds cardList from them and switches the screen
     * between spinner, list and error panel; each outcome leaves exactly one of the three visible,
     * except the two paths that end by finishing the activity.
     */
    private void getCardList(final Context context)
    {
        if(Utils.isOnline(this))
        {
            // Resets to the loading state; the retry button is made visible here because the
            // empty-list branch hides it, and a later load must bring it back.
            progressBar.setVisibility(View.VISIBLE);
            constraintLayoutError.setVisibility(View.GONE);
            recyclerViewUsedCards.setVisibility(View.GONE);
            buttonTryAgain.setVisibility(View.VISIBLE);

            // AppConfig.timestamp() is sent with the account id on every request; the Retrofit
            // callbacks run on the main thread, so the views are updated directly.
            apiService.worldPayCardList(User.accountId, AppConfig.timestamp()).enqueue(new Callback<CardListResponse>()
                                                                                       {
                                                                                            @Override
                                                                                            public void onResponse(Call<CardListResponse> call, Response<CardListResponse> response)
                                                                                            {
                                                                                                if(response.isSuccessful())
                                                                                                {
                                                                                                    Utils.printResponseTime(response);
                                                                                                    // The list is emptied as soon as any successful HTTP
                                                                                                    // response arrives, before the body status is
                                                                                                    // checked.
                                                                                                    cardList.clear();

                                                                                                    if(response.body().getStatus() == 200)
                                                                                                    {
                                                                                                        ArrayList<com.zaltazo.API.Card> cards = response.body().getItems();

                                                                                                        // Each API card is copied field by field into the
                                                                                                        // app's own Card model, including the billing
                                                                                                        // address, zip code and processor ids that
                                                                                                        // creditCardSale and creditCardReversal read later.
                                                                                                        for (int i = 0; i < cards.size(); i++)
                                                                                                        {
                                                                                                            Card card            = new Card();
                                                                                                            card.id              = cards.get(i).getId();
                                                                                                            card.cardNo          = cards.get(i).getCardNo();
                                                                                                            card.expiryMonth     = cards.get(i).getExpiryMonth();
                                                                                                            card.expiryYear      = cards.get(i).getExpiryYear();
                                                                                                            card.cardName        = cards.get(i).getCardName();
                                                                                                            card.cardType        = cards.get(i).getCardType();
                                                                                                            card.defaultCard     = cards.get(i).getDefaultCard();

                                                                                                            card.billingZipcode  = cards.get(i).getBillingZipcode();
                                                                                                            card.billingAddress1 = cards.get(i).getBillingAddress1();
                                                                                                            card.paymentAccountId = cards.get(i).getPaymentAccountId();
                                                                                                            card.networkTransactionId = cards.get(i).getNetworkTransactionId();
                                                                                                            card.transactionId = cards.get(i).getTransactionId();

                                                                                                            cardList.add(card);
                                                                                                        }

                                                                                                        // One full refresh after the loop is enough since
                                                                                                        // the whole list was replaced.
                                                                                                        cardRadioAdapter.notifyDataSetChanged();

                                                                                                        if(cardList.size() > 0)
                                                                                                        {
                                                                                                            progressBar.setVisibility(View.GONE);
                                                                                                            constraintLayoutError.setVisibility(View.GONE);
                                                                                                            recyclerViewUsedCards.setVisibility(View.VISIBLE);

                                                                                                            ViewGroup.LayoutParams params = recyclerViewUsedCards.getLayoutParams();
                                                                                                                                   // Each row is given 250 pixels and the list stops
                                                                                                                                   // growing at three rows: 1 card gives 250, 2 give
                                                                                                                                   // 500, and 5 give 750 with the rest reached by
                                                                                                                                   // scrolling.
                                                                                                                                   params.height = cardList.size() < 3 ? (250*cardList.size()) : (250*3);

                                                                                                            recyclerViewUsedCards.setLayoutParams(params);
                                                                                                        }
                                                                                                        else
                                                                                                        {
                                                                                                            imageViewError.setImageResource(R.drawable.ic_item_not_found);
                                                                                                            textViewErrorTitle.setText(getString(R.string.record_not_found));
                                                                                                            textViewErrorDescription.setText(getString(R.string.item_not_found_in_card_list_info));

                                                                                                            progressBar.setVisibility(View.GONE);
                                                                                                            constraintLayoutError.setVisibility(View.VISIBLE);
                                                                                                            recyclerViewUsedCards.setVisibility(View.GONE);

                                                                                                            // With no saved cards the retry button is hidden,
                                                                                                            // because retrying would return the same empty list;
                                                                                                            // the other payment routes remain available.
                                                                                                            buttonTryAgain.setVisibility(View.GONE);
                                                                                                        }
                                                                                                    }
                                                                                                    else if(response.body().getMessage().equalsIgnoreCase(ResponseMessage.ACCOUNT_NOT_EXIST))
                                                                                                    {
                                                                                                        User.clear();
                                                                                                        Alert.alertOkButtonWithFinishActivity(context, null, getString(R.string.account_not_exist));
                                                                                                    }
                                                                                                    else
                                                                                                    {
                                                                                                        // Any other body status falls to a generic error
                                                                                                        // panel while the retry button stays visible.
                                                                                                        imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                                                                                                        textViewErrorTitle.setText(getString(R.string.somthing_went_wrong));
                                                                                                        textViewErrorDescription.setText(getString(R.string.somthing_went_wrong_info));

                                                                                                        progressBar.setVisibility(View.GONE);
                                                                                                        constraintLayoutError.setVisibility(View.VISIBLE);
                                                                                                        recyclerViewUsedCards.setVisibility(View.GONE);
                                                                                                    }
                                                                                                }
                                                                                                else if(response.code() == 401)
                                                                                                {
                                                                                                    User.clear();
                                                                                                    Alert.alertOkButtonWithFinishActivity(context, null, getString(R.string.session_expired));
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                    imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                                                                                                    textViewErrorTitle.setText(getString(R.string.server_failed));
                                                                                                    textViewErrorDescription.setText(getString(R.string.somthing_went_wrong_info));

                                                                                                    progressBar.setVisibility(View.GONE);
                                                                                                    constraintLayoutError.setVisibility(View.VISIBLE);
                                                                                                    recyclerViewUsedCards.setVisibility(View.GONE);
                                                                                                }
                                                                                            }

                                                                                            @Override
                                                                                            public void onFailure(Call<CardListResponse> call, Throwable t)
                                                                                            {
                                                                                                imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                                                                                                textViewErrorTitle.setText(getString(R.string.server_failed));
                                                                                                // The throwable's own message is shown as the
                                                                                                // description, so the text varies with the failure,
                                                                                                // such as a timeout or an unreachable host.
                                                                                                textViewErrorDescription.setText(t.getMessage());

                                                                                                progressBar.setVisibility(View.GONE);
                                                                                                constraintLayoutError.setVisibility(View.VISIBLE);
                                                                                                recyclerViewUsedCards.setVisibility(View.GONE);
                                                                                            }
                                                                                       }
            );
        }
        else
        {
            // Offline, no request is made; the panel explains the network state and the retry
            // button left visible from earlier lets the user try again.
            imageViewError.setImageResource(R.drawable.ic_network_error);
            textViewErrorTitle.setText(getString(R.string.no_internet_connection));
            textViewErrorDescription.setText(getString(R.string.no_internet_connection_info));

            progressBar.setVisibility(View.GONE);
            constraintLayoutError.setVisibility(View.VISIBLE);
            recyclerViewUsedCards.setVisibility(View.GONE);
        }
    }

    /**
     * Charges a saved card by posting an XML sale request to the processor URL from PaymentConfig,
     * parses the XML reply and routes the result: approved goes to addMoneyWithExistingCard as
     * "success", two specific response codes go to creditCardReversal, and anything else is
     * reported with its status or "Failed".
     */
    private void creditCardSale(final Context context, final Card card, final Double amount)
    {
          if(Utils.isOnline(context))
          {
              Alert.showProgress(context);

              // The sale uses the card's paymentAccountId and networkTransactionId rather than
              // card numbers, so a card listed without those fields cannot be charged this way.
              String requestXml = XmlBuilder.WorldPay.creditCardSale(card.paymentAccountId, card.networkTransactionId, amount);

              MediaType  mediaType = MediaType.parse("text");
              RequestBody body    = RequestBody.create(mediaType, requestXml);
              // The Accept and Content-Type headers declare XML explicitly; the body's media type
              // is only the bare "text".
              Request request     = new Request.Builder().url(PaymentConfig.WorldPay.API_URL()).header("Accept", "text/xml").header("Content-Type", "text/xml").post(body).build();
              OkHttpClient client = new OkHttpClient();

              // FirebasePerfOkHttpClient wraps the call so Firebase Performance records it; OkHttp
              // runs these callbacks on a worker thread, which is why every UI action below goes
              // through runOnUiThread.
              FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback()
                                        {
                                             @Override
                                             public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException
                                             {
                                                 // The spinner is hidden before the body is read, so
                                                 // parse errors below still leave no dialog showing.
                                                 Alert.hideProgress();

                                                 Utils.printResponseTime(response);

                                                 try
                                                 {
                                                     // Reading the whole body can throw; that lands in
                                                     // the outer catch, which shows the server-failed
                                                     // alert.
                                                     String content = response.body().string();

                                                     if(content.length() > 0)
                                                     {
                                                         try
                                                         {
                                                             XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                                             XmlPullParser xmlPullParser = factory.newPullParser();
                                                             // With namespace processing off, getName returns tag
                                                             // names as written in the document, which is what
                                                             // the string comparisons below rely on.
                                                             xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                                                             // The body is re-encoded as UTF-8 bytes and a null
                                                             // encoding lets the parser work out the encoding
                                                             // from the stream itself.
                                                             xmlPullParser.setInput(new ByteArrayInputStream(content.getBytes(Charset.forName("UTF-8"))), null);

                                                             int event = xmlPullParser.getEventType();

                                                             // All four values start empty, so a reply that lacks
                                                             // a tag leaves that value as the empty string; the
                                                             // failure branch later replaces empty status and id
                                                             // with defaults.
                                                             String transactionStatus   = "";
                                                             String networkTransactionId   = "";
                                                             String transactionId   = "";
                                                             String expressResponseCode    = "";
                                                             boolean inTransactionStatus = false;
                                                             boolean inNetworkTransactionId = false;
                                                             boolean inTransactionId = false;
                                                             boolean inExpressResponseCode = false;

                                                             while (event != XmlPullParser.END_DOCUMENT)
                                                             {
                                                                 switch (event)
                                                                 {
                                                                     // Every start tag resets all four flags and sets at
                                                                     // most one, so the most recent start tag decides
                                                                     // which variable the next text event fills.
                                                                     case XmlPullParser.START_TAG:
                                                                         if (xmlPullParser.getName().equals("TransactionStatus"))
                                                                         {
                                                                             inTransactionStatus   = true;
                                                                             inNetworkTransactionId   = false;
                                                                             inTransactionId = false;
                                                                             inExpressResponseCode = false;
                                                                         }
                                                                         else if (xmlPullParser.getName().equals("NetworkTransactionID"))
                                                                         {
                                                                             inTransactionStatus   = false;
                                                                             inNetworkTransactionId   = true;
                                                                             inTransactionId = false;
                                                                             inExpressResponseCode = false;
                                                                         }
                                                                         else if (xmlPullParser.getName().equals("TransactionID"))
                                                                         {
                                                                             inTransactionStatus   = false;
                                                                             inNetworkTransactionId   = false;
                                                                             inTransactionId = true;
                                                                             inExpressResponseCode = false;
                                                                         }
                                                                         else if (xmlPullParser.getName().equals("ExpressResponseCode"))
                                                                         {
                                                                             inTransactionStatus   = false;
                                                                             inNetworkTransactionId   = false;
                                                                             inTransactionId = false;
                                                                             inExpressResponseCode = true;
                                                                         }
                                                                         else
                                                                         {
                                                                             inTransactionStatus   = false;
                                                                             inNetworkTransactionId   = false;
                                                                             inTransactionId = false;
                                                                             inExpressResponseCode = false;
                                                                         }
                                                                         break;

                                                                     // Text events are copied into the variable whose
                                                                     // flag is set; text after an unmatched start tag is
                                                                     // ignored because all flags were cleared.
                                                                     case XmlPullParser.TEXT:
                                                                         if (inTransactionStatus)
                                                                         {
                                                                             transactionStatus = xmlPullParser.getText();
                                                                         }
                                                                         else if (inNetworkTransactionId)
                                                                         {
                                                                             networkTransactionId = xmlPullParser.getText();
                                                                         }
                                                                         else if (inTransactionId)
                                                                         {
                                                                             transactionId = xmlPullParser.getText();
                                                                         }
                                                                         else if (inExpressResponseCode)
                                                                         {
                                                                             expressResponseCode = xmlPullParser.getText();
                                                                         }
                                                                         break;
                                                                 }

                                                                 // Advancing happens after each switch, so the loop
                                                                 // visits every event until END_DOCUMENT.
                                                                 event = xmlPullParser.next();
                                                             }

                                                             // The report to the backend is built from the parsed
                                                             // ids plus the card's paymentAccountId and the
                                                             // amount; only transactionStatus, and in the last
                                                             // branch transactionId, differ between the three
                                                             // outcomes.
                                                             final WorldPayPaymentRequest worldPayRequest = new WorldPayPaymentRequest();
                                                                                          worldPayRequest.networkTransactionId = networkTransactionId;
                                                                                          worldPayRequest.paymentAccountId     = card.paymentAccountId;
                                                                                          worldPayRequest.transactionId        = transactionId;
                                                                                          worldPayRequest.amount               = amount;

                                                             // "Approved" is compared without regard to case and
                                                             // is translated into the backend's own "success"
                                                             // status, which addMoneyWithExistingCard also uses
                                                             // to decide whether to keep a local copy.
                                                             if(transactionStatus.equalsIgnoreCase("Approved"))
                                                             {
                                                                 worldPayRequest.transactionStatus  = "success";

                                                                 runOnUiThread(new Runnable()
                                                                               {
                                                                                    @Override
                                                                                    public void run()
                                                                                    {
                                                                                        addMoneyWithExistingCard(context, worldPayRequest);
                                                                                    }
                                                                               }
                                                                 );
                                                             }
                                                             else if(expressResponseCode.equals("1001") || expressResponseCode.equals("1002"))
                                                             {
                                                                 worldPayRequest.transactionStatus  = "Reversal";

                                                                 runOnUiThread(new Runnable()
                                                                               {
                                                                                   @Override
                                                                                   public void run()
                                                                                   {
                                                                                       creditCardReversal(context, worldPayRequest, card);
                                                                                   }
                                                                               }
                                                                 );
                                                             }
                                                             else
                                                             {
                                                                 // Empty values are given defaults so the backend
                                                                 // always receives a status and an id: a reply with
                                                                 // no TransactionStatus and no TransactionID is
                                                                 // reported as "Failed" with id "0".
                                                                 transactionStatus = transactionStatus.length() == 0 ? "Failed" : transactionStatus;
                                                                 transactionId     = transactionId.length() == 0     ? "0"      : transactionId;

                                                                 worldPayRequest.transactionId      = transactionId;
                                                                 worldPayRequest.transactionStatus  = transactionStatus;

                                                                 runOnUiThread(new Runnable()
                                                                               {
                                                                                   @Override
                                                                                   public void run()
                                                                                   {
                                                                                       addMoneyWithExistingCard(context, worldPayRequest);
                                                                                   }
                                                                               }
                                                                 );
                                                             }
                                                         }
                                                         catch (XmlPullParserException e)
                                                         {
                                                             e.printStackTrace();

                                                             runOnUiThread(new Runnable()
                                                                           {
                                                                               @Override
                                                                               public void run()
                                                                               {
                                                                                   Alert.alertOkButton(context, null, getString(R.string.somthing_went_wrong));
                                                                               }
                                                                           }
                                                             );
                                                         }
                                                         catch (IOException e)
                                                         {
                                                             e.printStackTrace();

                                                             runOnUiThread(new Runnable()
                                                                           {
                                                                               @Override
                                                                               public void run()
                                                                               {
                                                                                   Alert.alertOkButton(context, null, getString(R.string.somthing_went_wrong));
                                                                               }
                                                                           }
                                                             );
                                                         }
                                                     }
                                                     else
                                                     {
                                                         runOnUiThread(new Runnable()
                                                                       {
                                                                           @Override
                                                                           public void run()
                                                                           {
                                                                               Alert.alertOkButton(context, null, getString(R.string.somthing_went_wrong));
                                                                           }
                                                                       }
                                                         );
                                                     }
                                                 }
                                                 catch (Exception e)
                                                 {
                                                     runOnUiThread(new Runnable()
                                                                   {
                                                                       @Override
                                                                       public void run()
                                                                       {
                                                                           Alert.alertOkButton(context, null, getString(R.string.server_failed));
                                                                       }
                                                                   }
                                                     );
                                                 }
                                             }

                                              @Override
                                              public void onFailure(okhttp3.Call call, IOException e)
                                              {
                                                  // A transport failure means no reply was received,
                                                  // so nothing is reported to the backend; the spinner
                                                  // is hidden and a server-failed alert is posted to
                                                  // the UI thread.
                                                  Alert.hideProgress();

                                                  runOnUiThread(new Runnable()
                                                                {
                                                                    @Override
                                                                    public void run()
                                                                    {
                                                                        Alert.alertOkButton(context, null, getString(R.string.server_failed));
                                                                    }
                                                                }
                                                  );
                                              }
                                        }
              );
          }
          else
          {
              Alert.alertOkButton(context, null, getString(R.string.no_internet_connection));
          }
    }

    /**
     * Sends an XML reversal for the amount on the card's paymentAccountId, with the card's billing
     * address, then always reports to the backend either "Reversal" or "Reversal Failed" when a
     * reply is parsed.
     */
    private void creditCardReversal(final Context context, final WorldPayPaymentRequest worldPayRequest, final Card card)
    {
        if(Utils.isOnline(context))
        {
            Alert.showProgress(context);

            // The billing address and zip come from the Card loaded by getCardList and are passed
            // to XmlBuilder with the reversal.
            Address address = new Address();
            address.addressLine1 = card.billingAddress1;
            address.zipCode      = card.billingZipcode;

            // The reversal is built from the request already prepared by creditCardSale, so its
            // amount and account id match the sale.
            String requestXml    = XmlBuilder.WorldPay.creditCardReversal(worldPayRequest.paymentAccountId, worldPayRequest.amount, address);

            MediaType  mediaType = MediaType.parse("text");
            RequestBody body    = RequestBody.create(mediaType, requestXml);
            Request request     = new Request.Builder().url(PaymentConfig.WorldPay.API_URL()).header("Accept", "text/xml").header("Content-Type", "text/xml").post(body).build();
            OkHttpClient client = new OkHttpClient();

            FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback()
                                        {
                                            @Override
                                            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException
                                            {
                                                // Hidden before parsing, as in creditCardSale, so an
                                                // exception below never leaves the dialog up.
                                                Alert.hideProgress();

                                                Utils.printResponseTime(response);

                                                try
                                                {
                                                    String content = response.body().string();

                                                    if(content.length() > 0)
                                                    {
                                                        try
                                                        {
                                                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                                            XmlPullParser xmlPullParser = factory.newPullParser();
                                                            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                                                            xmlPullParser.setInput(new ByteArrayInputStream(content.getBytes(Charset.forName("UTF-8"))), null);

                                                            int event = xmlPullParser.getEventType();

                                                            String expressResponseMessage   = "";
                                                            boolean inExpressResponseMessage = false;

                                                            while (event != XmlPullParser.END_DOCUMENT)
                                                            {
                                                                switch (event)
                                                                {
                                                                    case XmlPullParser.START_TAG:
                                                                        // A single flag is enough here because only
                                                                        // ExpressResponseMessage is read; each start tag
                                                                        // sets it true or false.
                                                                        inExpressResponseMessage = xmlPullParser.getName().equals("ExpressResponseMessage");
                                                                        break;

                                                                    case XmlPullParser.TEXT:
                                                                        if (inExpressResponseMessage)
                                                                        {
                                                                            expressResponseMessage = xmlPullParser.getText();
                                                                        }
                                                                        break;
                                                                }

                                                                event = xmlPullParser.next();
                                                            }

                                                            // "Success" in any letter case marks the reversal as
                                                            // done; any other message, including an empty one,
                                                            // is reported as "Reversal Failed", and both go to
                                                            // addMoneyWithExistingCard.
                                                            if(expressResponseMessage.equalsIgnoreCase("Success"))
                                                            {
                                                                worldPayRequest.transactionStatus = "Reversal";

                                                                runOnUiThread(new Runnable()
                                                                              {
                                                                                  @Override
                                                                                  public void run()
                                                                                  {
                                                                                            addMoneyWithExistingCard(context, worldPayRequest);
                                                                                  }
                                                                              }
                                                                );
                                                            }
                                                            else
                                                            {
                                                                worldPayRequest.transactionStatus = "Reversal Failed";

                                                                runOnUiThread(new Runnable()
                                                                              {
                                                                                 @Override
                                                                                 public void run()
                                                                                 {
                                                                                            addMoneyWithExistingCard(context, worldPayRequest);
                                                                                 }
                                                                              }
                                                                );
                                                            }
                                                        }
                                                        catch (XmlPullParserException e)
                                                        {
                                                            e.printStackTrace();

                                                            runOnUiThread(new Runnable()
                                                                          {
                                                                              @Override
                                                                              public void run()
                                                                              {
                                                                                  Alert.alertOkButton(context, null, getString(R.string.somthing_went_wrong));
                                                                              }
                                                                          }
                                                            );
                                                        }
                                                        catch (IOException e)
                                                        {
                                                            e.printStackTrace();

                                                            runOnUiThread(new Runnable()
                                                                          {
                                                                              @Override
                                                                              public void run()
                                                                              {
                                                                                  Alert.alertOkButton(context, null, getString(R.string.somthing_went_wrong));
                                                                              }
                                                                          }
                                                            );
                                                        }
                                                    }
                                                    else
                                                    {
                                                        runOnUiThread(new Runnable()
                                                                      {
                                                                          @Override
                                                                          public void run()
                                                                          {
                                                                              Alert.alertOkButton(context, null, getString(R.string.somthing_went_wrong));
                                                                          }
                                                                      }
                                                        );
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                    runOnUiThread(new Runnable()
                                                                  {
                                                                      @Override
                                                                      public void run()
                                                                      {
                                                                          Alert.alertOkButton(context, null, getString(R.string.server_failed));
                                                                      }
                                                                  }
                                                    );
                                                }
                                            }

                                            @Override
                                            public void onFailure(okhttp3.Call call, IOException e)
                                            {
                                                Alert.hideProgress();

                                                runOnUiThread(new Runnable()
                                                              {
                                                                  @Override
                                                                  public void run()
                                                                  {
                                                                      Alert.alertOkButton(context, null, getString(R.string.server_failed));
                                                                  }
                                                              }
                                                );
                                            }
                                        }
            );
        }
        else
        {
            Alert.alertOkButton(context, null, getString(R.string.no_internet_connection));
        }
    }

    /**
     * Reports a charge outcome to the backend; the screen closes only when the backend answers 200
     * with "success", and a request with status "success" is kept in the local database whenever
     * that confirmation fails for a reason other than a 401.
     */
    private void addMoneyWithExistingCard(final Context context, final WorldPayPaymentRequest worldPayRequest)
    {
        if(Utils.isOnline(context))
        {
            // The progress dialog is shown on the UI thread because callers reach here through
            // runOnUiThread.
            Alert.showProgress(context);

            apiService.addAmountWithExistingWorldPayCard(worldPayRequest).enqueue(new Callback<StatusResponse>()
                                                                                  {
                                                                                      @Override
                                                                                      public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response)
                                                                                      {
                                                                                          Alert.hideProgress();
                                                                                          if(response.isSuccessful())
                                                                                          {
                                                                                              Utils.printResponseTime(response);

                                                                                              if(response.body().getStatus() == 200)
                                                                                              {
                                                                                                  // Success means the backend recorded the top-up; the
                                                                                                  // balance refresh is requested before the screen
                                                                                                  // closes.
                                                                                                  if(response.body().getMessage().equalsIgnoreCase("success"))
                                                                                                  {
                                                                                                      Toast.makeText(context, getString(R.string.amount_added_successfully), Toast.LENGTH_SHORT).show();
                                                                                                      AutoRefresh.accountBalance(context);
                                                                                                      finish();
                                                                                                  }
                                                                                                  else
                                                                                                  {
                                                                                                      // The backend's own message is passed to
                                                                                                      // Utils.worldPayAlert rather than a fixed string, so
                                                                                                      // the user sees the reason the backend returned.
                                                                                                      Utils.worldPayAlert(context, response.body().getMessage(), false);

                                                                                                      // Only an approved charge is kept locally,
                                                                                                      // serialised with Gson under AppConfig.WORLDPAY;
                                                                                                      // failed or reversed outcomes are not stored.
                                                                                                      if(worldPayRequest.transactionStatus.equalsIgnoreCase("success"))
                                                                                                      {
                                                                                                          DataBaseHandler dataBaseHandler = new DataBaseHandler(context);
                                                                                                          dataBaseHandler.savePayment(AppConfig.WORLDPAY, new Gson().toJson(worldPayRequest));
                                                                                                      }
                                                                                                  }
                                                                                              }
                                                                                              else if(response.body().getStatus() == 401)
                                                                                              {
                                                                                                  User.clear();
                                                                                                  Alert.alertOkButtonWithFinishActivity(context, null, getString(R.string.session_expired));
                                                                                              }
                                                                                              else
                                                                                              {
                                                                                                  // Any other body status shows a generic error and,
                                                                                                  // for an approved charge, keeps the request locally
                                                                                                  // as in the branch above.
                                                                                                  Alert.alertOkButton(context, null, getString(R.string.somthing_went_wrong));

                                                                                                  if(worldPayRequest.transactionStatus.equalsIgnoreCase("success"))
                                                                                                  {
                                                                                                      DataBaseHandler dataBaseHandler = new DataBaseHandler(context);
                                                                                                      dataBaseHandler.savePayment(AppConfig.WORLDPAY, new Gson().toJson(worldPayRequest));
                                                                                                  }
                                                                                              }
                                                                                          }
                                                                                          else if(response.code() == 401)
                                                                                          {
                                                                                              User.clear();
                                                                                              Alert.alertOkButtonWithFinishActivity(context, null, getString(R.string.session_expired));
                                                                                          }
                                                                                          else
                                                                                          {
                                                                                              // Other HTTP errors keep an approved charge locally
                                                                                              // after the alert.
                                                                                              Alert.alertOkButton(context, null, getString(R.string.server_failed));

                                                                                              if(worldPayRequest.transactionStatus.equalsIgnoreCase("success"))
                                                                                              {
                                                                                                  DataBaseHandler dataBaseHandler = new DataBaseHandler(context);
                                                                                                  dataBaseHandler.savePayment(AppConfig.WORLDPAY, new Gson().toJson(worldPayRequest));
                                                                                              }
                                                                                          }
                                                                                      }

                                                                                      @Override
                                                                                      public void onFailure(Call<StatusResponse> call, Throwable t)
                                                                                      {
                                                                                          Alert.hideProgress();

                                                                                          // A transport failure leaves the backend unaware of
                                                                                          // the charge, so an approved one is stored locally
                                                                                          // after the alert.
                                                                                          Alert.alertOkButton(context, null, getString(R.string.server_failed));

                                                                                          if(worldPayRequest.transactionStatus.equalsIgnoreCase("success"))
                                                                                          {
                                                                                              DataBaseHandler dataBaseHandler = new DataBaseHandler(context);
                                                                                              dataBaseHandler.savePayment(AppConfig.WORLDPAY, new Gson().toJson(worldPayRequest));
                                                                                          }
                                                                                      }
                                                                                  }
            );
        }
        else
        {
            // When offline at report time, an approved charge from the processor is saved locally
            // so its record survives.
            Alert.alertOkButton(context, null, getString(R.string.no_internet_connection));

            if(worldPayRequest.transactionStatus.equalsIgnoreCase("success"))
            {
                DataBaseHandler dataBaseHandler = new DataBaseHandler(context);
                dataBaseHandler.savePayment(AppConfig.WORLDPAY, new Gson().toJson(worldPayRequest));
            }
        }
    }

    /**
     * Receives the card chosen in the list and enables the add button; any other action on this
     * channel, or any failure reading the extras, closes the activity.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onCreate for this same action, so the check only guards against
            // intents that do not match it.
            if(intent.getAction().equals(AddMoneyActivity.class.getName()))
            {
                try
                {
                    // A missing extras bundle or missing "action" throws here, which is caught
                    // below and finishes the activity.
                    String action = intent.getExtras().getString("action");

                    if (action.equalsIgnoreCase("CARD_SELECTION"))
                    {
                        // The "position" extra becomes the index later used with cardList.get; a
                        // negative value means nothing is selected.
                        selectedCardPosition = intent.getExtras().getInt("position");

                        if (selectedCardPosition >= 0)
                        {
                            // A valid selection enables the button and swaps to the primary
                            // drawable; a negative one disables it and shows the gray borderless
                            // drawable.
                            buttonAddAmount.setEnabled(true);
                            buttonAddAmount.setBackgroundResource(R.drawable.button_primary);
                        }
                        else
                        {
                            buttonAddAmount.setEnabled(false);
                            buttonAddAmount.setBackgroundResource(R.drawable.button_gray_border_less);
                        }
                    }
                    else
                    {
                        // Any action other than CARD_SELECTION closes this screen, so other parts
                        // of the app can dismiss it by sending a different action.
                        finish();
                    }
                }
                catch (Exception e)
                {
                    // Any exception while reading the intent also finishes the activity rather
                    // than leaving the selection state half updated.
                    finish();
                }
            }
        }
    };

}
