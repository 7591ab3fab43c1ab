/*
 * Collects card details for a payment and submits them over Volley, reporting the outcome through
 * a CommerceCallback. newInstance takes the payment's base JSON and puts it, together with its
 * parsed amount, into the argument Bundle. onCreateView looks up the views and wires the two
 * buttons. Confirm runs submitTransaction, which copies the stored JSON, adds the formatted card
 * fields and queues a CommerceTransactionRequest. The inner response and error listeners turn the
 * result into onTransactionSuccess or onTransactionFailed. The listener is set by newInstance and
 * is called directly by every button and result path.
 */
package com.cyretra.essenzaapp.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.cyretra.essenzaapp.callbacks.CommerceCallback;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.models.core.CommerceTransactionResult;
import com.cyretra.essenzaapp.requests.CommerceTransactionRequest;
import com.cyretra.essenzaapp.util.FieldFormatter;
import com.cyretra.essenzaapp.util.IconLoader;
import com.cyretra.essenzaapp.util.KeyboardUtils;
import com.cyretra.essenzaapp.util.Logger;

import java.math.BigDecimal;
import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.sofe.mobileup.R;

public class CommerceTransactionFragment extends Fragment {
    /**
     * Receives the started, cancelled, success and failed events. It is kept only as a field on
     * this instance, not in the argument Bundle.
     */
    private CommerceCallback listener;

    private TextView cardHeader;
    private TextView amountLabel;
    private EditText cardNumberField;
    private EditText monthField;
    private EditText yearField;
    private EditText cvcField;
    private EditText zipField;
    private Button confirmButton;
    private Button cancelButton;
    private View loadingView;
    private View formContainer;
    /**
     * Set true by submitTransaction and checked by cancelTransaction, so an outside cancel request
     * is ignored once a request has been sent. Once set, it stays true on this instance.
     */
    private boolean isSubmitting = false;
    /**
     * Created on the first submit and reused for any later submit.
     */
    private RequestQueue requestQueue;

    public static CommerceTransactionFragment newInstance(JSONObject paymentArgs, CommerceCallback listener) {
        CommerceTransactionFragment fragment = new CommerceTransactionFragment();
        fragment.setListener(listener);
        Bundle args = new Bundle();
        // The JSON is stored as a string because a Bundle cannot hold a JSONObject.
        // submitTransaction parses a new copy each time, so the stored arguments never pick up the
        // card fields.
        args.putString("Payment_Args", paymentArgs.toString());
        args.putDouble("Amount", parseAmount(paymentArgs));
        fragment.setArguments(args);
        return fragment;
    }

    private static double parseAmount(JSONObject paymentArgs) {
        // A missing or non-numeric "amount" leaves 0.0, which the label then shows as zero in the
        // local currency.
        double amount = 0.0;
        try {
            amount = paymentArgs.getDouble("amount");
        } catch (JSONException ex) {
            Logger.error("Essenza.BraintreeCommerceTransactionFragment", "Error parsing JSON object to get amount!", ex);

        }
        return amount;
    }

    public void setListener(CommerceCallback listener) {
        this.listener = listener;
    }

    private String getPaymentArgs() {
        return getArguments().getString("Payment_Args");
    }

    private BigDecimal getAmount() {
        // valueOf(double) goes through the double's canonical string, so 12.5 becomes exactly 12.5
        // rather than its binary expansion.
        return BigDecimal.valueOf(getArguments().getDouble("Amount"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The window resizes for the keyboard here and switches back to pan in onResume().
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        KeyboardUtils.hideKeyboard(getActivity());

        // The queue exists only after a first submit. cancelAll(this) drops queued requests whose
        // tag is this fragment, and stop halts the queue's dispatch threads.
        if (requestQueue != null) {
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every field must be looked up before the setup calls below, because those calls read
        // these fields.
        View view = inflater.inflate(R.layout.fragment_braintree_commerce_transaction, container, false);
        cardHeader = (TextView) view.findViewById(R.id.ic_commerce_header_card);
        amountLabel = (TextView) view.findViewById(R.id.commerce_payment_amount_label);
        cardNumberField = (EditText) view.findViewById(R.id.txtCreditCard);
        monthField = (EditText) view.findViewById(R.id.txtMonth);
        yearField = (EditText) view.findViewById(R.id.txtYear);
        cvcField = (EditText) view.findViewById(R.id.txtCvc);

        zipField = (EditText) view.findViewById(R.id.txtZip);
        confirmButton = (Button) view.findViewById(R.id.confirm_commerce_transaction_button);
        cancelButton = (Button) view.findViewById(R.id.cancel_commerce_transaction_button);

        loadingView = view.findViewById(R.id.commerce_transaction_loading);
        formContainer = view.findViewById(R.id.commerce_form_container);

        IconLoader.setIcon(getActivity(), cardHeader, "fa-credit-card");
        setupButtonText();
        updateAmountLabel();
        setupConfirmButton();
        setupCancelButton();
        return view;
    }

    private void setupButtonText() {
        // A null or empty setting keeps the confirm label from the layout.
        String text = DataManager.getPayload().getAppSettings().getDefaultCommerceButtonText();
        if (text != null && !text.isEmpty()) {
            confirmButton.setText(text);
        }
    }

    private void updateAmountLabel() {
        // Formats with the default locale's currency; for example, an amount of 12.5 in a US
        // locale shows as "$12.50".
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        String priceString = formatter.format(getAmount());
        amountLabel.setText(priceString);
    }


    private void setupCancelButton() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTransactionCancelled();
            }
        });
    }

    private void setupConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitTransaction();
            }
        });
    }

    /**
     * Unlike the cancel button, which always reports cancellation, this method does nothing once a
     * submit has started.
     */
    public void cancelTransaction() {
        if (isSubmitting) {
            return;
        }

        listener.onTransactionCancelled();
    }

    private void submitTransaction() {
        // The UI is locked before the fields are read: the confirm button stops taking clicks, so
        // a second tap cannot send a duplicate request, and the form is swapped for the loading
        // view.
        isSubmitting = true;
        confirmButton.setClickable(false);
        loadingView.setVisibility(View.VISIBLE);
        formContainer.setVisibility(View.GONE);
        listener.onTransactionStarted();

        // Raw field text is read here, and each value goes through FieldFormatter before it is put
        // into the JSON.
        String ccNumber = cardNumberField.getText().toString();
        String cvv = cvcField.getText().toString();
        String zipcode = zipField.getText().toString();
        String month = monthField.getText().toString();
        String year = yearField.getText().toString();

        try {
            // put overwrites any keys of the same name that already exist in the module's
            // arguments, so the card fields always hold the entered values.
            JSONObject paymentArgs = new JSONObject(getPaymentArgs());

            paymentArgs.put("card_number", FieldFormatter.format(ccNumber));
            paymentArgs.put("cvv", FieldFormatter.format(cvv));
            paymentArgs.put("expiration_month", FieldFormatter.format(month));
            paymentArgs.put("expiration_year", FieldFormatter.format(year));
            paymentArgs.put("zipcode", FieldFormatter.format(zipcode));

            sendTransactionRequest(paymentArgs);
        } catch (JSONException ex) {
            // A JSON failure still sends a terminal event, a generic error result, so the callback
            // is not left waiting after onTransactionStarted.
            Logger.error("Essenza.BraintreeCommerceTransactionFragment", "Error parsing JSON from module", ex);
            listener.onTransactionFailed(CommerceTransactionResult.getGenericErrorResult());
        }
    }

    private void sendTransactionRequest(JSONObject paymentArgs) {
        if (requestQueue == null) {
            // The queue is built from the activity context on first use.
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getActivity());
        }

        CommerceTransactionRequest request = new CommerceTransactionRequest(new TransactionResponseListener(),
                new TransactionErrorListener(), paymentArgs);

        requestQueue.add(request);
    }

    private class TransactionResponseListener implements com.android.volley.Response.Listener<CommerceTransactionResult> {
        @Override
        public void onResponse(CommerceTransactionResult response) {
            Logger.debug("TransactionListener",
                    String.format("onResponse. success: %s, result json: %s", response.isSuccess(), response.toJsonString()));
            // A response that parses but reports failure passes the server's own result to
            // onTransactionFailed, whereas transport errors below pass the generic result.
            if (!response.isSuccess()) {
                listener.onTransactionFailed(response);
            } else {
                listener.onTransactionSuccess(response);
            }
        }
    }

    private class TransactionErrorListener implements com.android.volley.Response.ErrorListener {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError volleyError) {
            Logger.error("TransactionErrorListener",
                    "Error making commeerce transaction request to our API. Message: " + volleyError.getMessage(),
                    volleyError.getCause());

            // Every network or HTTP error becomes the same generic result; the error's message and
            // cause appear only in the log.
            listener.onTransactionFailed(CommerceTransactionResult.getGenericErrorResult());
        }
    }
}
