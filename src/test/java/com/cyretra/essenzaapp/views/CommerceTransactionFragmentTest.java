/*
 * Drives the payment screen a module opens through the startCommerceTransaction script call, and
 * checks the answer sent back to the module. pay opens module 0, marks it ready and starts a
 * payment, leaving the payment fragment on screen. answer optionally taps a button, waits for a
 * new result and the module screen, and checks that result's status. Results are read by index
 * from the inherited list: moduleReady gives index 0, and each finished payment adds the next one.
 */
package com.cyretra.essenzaapp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cyretra.essenzaapp.TestSupport;
import com.cyretra.essenzaapp.data.models.core.CommerceTransactionResult;
import com.cyretra.essenzaapp.util.FragmentUtility;
import com.cyretra.essenzaapp.util.PreferenceStore;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sofe.mobileup.R;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class CommerceTransactionFragmentTest extends ModuleTestBase {

    @Test
    public void approvedPaymentReturnsToModule() throws Exception {
        // 12.5 is shown with two decimals, "$12.50".
        CordovaModuleFragment f = pay("{amount: 12.5}");
        assertEquals("$12.50", text(R.id.commerce_payment_amount_label));
        assertEquals("Pay now", text(R.id.confirm_commerce_transaction_button));
        // The local server approves from here on, so confirming yields OK.
        server.setApproveTransactions(true);
        answer(R.id.confirm_commerce_transaction_button, PluginResult.Status.OK);
        assertTrue(new JSONObject(results.get(1).getMessage()).getBoolean("success"));
        assertSame(f, FragmentUtility.getHomePageView());
    }

    @Test
    public void declineCancelAndTransportError() throws Exception {
        CordovaModuleFragment f = pay("{amount: '7'}");
        assertEquals("$7.00", text(R.id.commerce_payment_amount_label));
        // Confirm is tapped while approvals are off; back then does not leave the payment screen.
        activity.findViewById(R.id.confirm_commerce_transaction_button).performClick();
        activity.onBackPressed();
        assertTrue(FragmentUtility.isCommerceTransactionFragment());
        // 0 means no tap: it just waits for the declined answer to arrive.
        answer(0, PluginResult.Status.ERROR);
        assertEquals("Declined by the payment stand-in", new JSONObject(results.get(1).getMessage()).getString("message"));

        call(f, "startCommerceTransaction", "[{}]");
        // A missing amount and the non-numeric 'x' both show "$0.00".
        assertEquals("$0.00", text(R.id.commerce_payment_amount_label));
        answer(R.id.cancel_commerce_transaction_button, PluginResult.Status.ERROR);
        call(f, "startCommerceTransaction", "[{amount: 'x'}]");
        assertEquals("$0.00", text(R.id.commerce_payment_amount_label));
        activity.onBackPressed();
        // Index 2 comes from the cancel button and index 3 from back; both send the same cancelled
        // JSON.
        assertEquals("{\"cancelled\":true}{\"cancelled\":true}", results.get(2).getMessage() + results.get(3).getMessage());

        // Port 0 takes any free port. The handler records the request body and answers 500 with no
        // body (length -1).
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] body = new String[1];
        failing.createContext("/", exchange -> {
            body[0] = new String(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        PreferenceStore.putString("api_base_url", "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
        call(f, "startCommerceTransaction", "[{amount: 3, order: 'o1'}]");
        ((TextView) activity.findViewById(R.id.txtCreditCard)).setText(" 4111 1111-1111 1111 ");
        ((TextView) activity.findViewById(R.id.txtMonth)).setText("12");
        // Confirming against the failing server produces the generic error result at index 4.
        answer(R.id.confirm_commerce_transaction_button, PluginResult.Status.ERROR);
        failing.stop(0);
        assertEquals(CommerceTransactionResult.getGenericErrorResult().toJsonString(), results.get(4).getMessage());
        JSONObject sent = new JSONObject(body[0]);
        // The sent card number has its spaces and hyphen removed, and the order and month are
        // passed through.
        assertEquals("o1 4111111111111111 12", sent.getString("order") + " " + sent.getString("card_number")
                + " " + sent.getString("expiration_month"));
    }

    /** Opens a module that asks for a payment with the given arguments. */
    private CordovaModuleFragment pay(String args) throws Exception {
        CordovaModuleFragment f = open(0);
        call(f, "moduleReady", "[]");
        call(f, "startCommerceTransaction", "[" + args + "]");
        assertTrue(FragmentUtility.isCommerceTransactionFragment());
        return f;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the button (0: none) and waits for the module's answer and its screen. */
    private void answer(int button, PluginResult.Status status) {
        int count = results.size();
        if (button != 0) {
            activity.findViewById(button).performClick();
        }
        // Both must hold: the new result and the return to the module screen.
        TestSupport.waitFor(() -> results.size() > count && FragmentUtility.isModuleFragment());
        assertEquals(status.ordinal(), results.get(count).getStatus());
    }
}
