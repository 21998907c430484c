// Stand-in for com.google.android.gms.wallet.AutoResolveHelper, part of Google Pay
// (play-services-wallet), which the package registry does not serve. It is a stand-in written for
// this app, with only the members the app calls; it is not Google's code. Billing: it answers
// unpaid unless a test sets PaymentsClient.paid.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands a payment task's outcome to the activity's onActivityResult under the request code:
 * RESULT_OK with the PaymentData, RESULT_CANCELED when the payment was cancelled, RESULT_ERROR
 * with a Status otherwise.
 */
public final class AutoResolveHelper {

    public static final int RESULT_ERROR = 1;

    private static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    public static void resolveTask(Task<PaymentData> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(activity, new OnCompleteListener<PaymentData>() {
            @Override
            public void onComplete(Task<PaymentData> task) {
                Intent data = new Intent();
                int resultCode;
                if (task.isSuccessful()) {
                    task.getResult().putIntoIntent(data);
                    resultCode = Activity.RESULT_OK;
                } else if (task.getException() instanceof ApiException && ((ApiException) task.getException()).getStatusCode() == CommonStatusCodes.CANCELED) {
                    resultCode = Activity.RESULT_CANCELED;
                } else {
                    Status status = task.getException() instanceof ApiException ? ((ApiException) task.getException()).getStatus() : Status.RESULT_INTERNAL_ERROR;
                    data.putExtra(EXTRA_STATUS, status);
                    resultCode = RESULT_ERROR;
                }
                deliver(activity, requestCode, resultCode, data);
            }
        });
    }

    /**
     * Google's helper has the system deliver the result; there is no Google Pay sheet here, so
     * the stand-in calls the activity's (protected) onActivityResult itself.
     */
    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static Status getStatusFromIntent(Intent data) {
        return data == null ? null : (Status) data.getParcelableExtra(EXTRA_STATUS);
    }
}
