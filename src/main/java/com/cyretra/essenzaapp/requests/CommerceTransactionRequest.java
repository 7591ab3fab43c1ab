/*
 * POSTs the given JSON object as-is to commerce/transactions and reads the answer as a
 * CommerceTransactionResult, using GsonRequest's JSON content type and parsing.
 */
package com.cyretra.essenzaapp.requests;

import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.CommerceTransactionResult;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** POST commerce/transactions with the payment arguments (card fields included) as the body. */
public class CommerceTransactionRequest extends GsonRequest<CommerceTransactionResult> {

    private final String args;

    public CommerceTransactionRequest(Response.Listener<CommerceTransactionResult> listener,
                                      Response.ErrorListener errorListener, JSONObject args) {
        // The parent gets a null body; the override below sends the arguments instead.
        super(Method.POST, "commerce/transactions", null, CommerceTransactionResult.class, listener, errorListener);
        // Converted to text once, so later changes to the JSONObject are not sent.
        this.args = args.toString();
    }

    @Override
    public byte[] getBody() {
        return args.getBytes(StandardCharsets.UTF_8);
    }
}
