/*
 * Serves calls from a module's web script into the app. execute hands each call to the UI thread,
 * and dispatch switches on the action name to work on the current module fragment, the webview,
 * the application's user and session, or the activity's commerce flow. Each call is answered once
 * through its CallbackContext, immediately or after an async app call finishes, and unknown
 * actions or bad arguments are reported as errors.
 */
package com.cyretra.essenzaapp.plugins;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.util.FragmentUtility;
import com.cyretra.essenzaapp.views.CordovaModuleFragment;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Essenza" Cordova plugin: the calls a module's script makes into the app. Each webview has
 * its own instance, told its module by onPayloadReady.
 */
public class EssenzaCordovaPlugin extends CordovaPlugin {

    /**
     * Stays 0 until onPayloadReady is called, and is passed on with commerce transactions.
     */
    private int partnerClientModuleId;

    public void onPayloadReady(int partnerClientModuleId) {
        this.partnerClientModuleId = partnerClientModuleId;
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Work runs on the UI thread because it touches fragments and the webview, so the result
        // reaches the script asynchronously.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A false from dispatch means the action name matched no case.
                    if (!dispatch(action, args, callbackContext)) {
                        callbackContext.error("Unknown action: " + action);
                    }
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });
        // Always true, so Cordova never rejects the action itself; unknown actions are reported
        // from the runnable instead.
        return true;
    }

    private boolean dispatch(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        EssenzaApplication app = (EssenzaApplication) cordova.getActivity().getApplication();
        // Completion callback for the async app calls, answering the script with an empty success
        // once they finish.
        Runnable answer = new Runnable() {
            @Override
            public void run() {
                callbackContext.success();
            }
        };

        // Cases that break fall through to the shared success at the end. Cases that return true
        // have answered already or will answer through answer or another callback.
        switch (action) {
            case "moduleReady":
                // A missing first argument is read as false instead of throwing.
                getModuleFragment().onModuleReady(args.optBoolean(0, false));
                break;
            case "setLoadingVisible":
                // A missing or non-boolean argument throws JSONException, which execute turns into
                // an error answer.
                getModuleFragment().setLoadingVisible(args.getBoolean(0));
                break;
            case "ssoLogin":
                // args: return URL, auth type ("saml" or "oauth"), login page URL
                getModuleFragment().setSsoConfig(args.getString(0), args.getString(1));
                // Loads the login page in this plugin's own webview, after the fragment has been
                // given the return URL and auth type.
                webView.loadUrl(args.getString(2));
                break;
            case "getUserId":
                callbackContext.success(app.getUser().getId());
                return true;
            case "getUserName":
                callbackContext.success(app.getUser().getName());
                return true;
            case "getUserData":
                // An absent key answers success with a null value.
                callbackContext.success(app.getUser().getData().get(args.getString(0)));
                return true;
            case "setUserId":
                app.setUserId(args.getString(0));
                break;
            case "setUserName":
                app.setUserName(args.getString(0));
                break;
            case "setUserData":
                // A JSON null is passed on as null rather than the text "null".
                app.setUserData(args.getString(0), args.isNull(1) ? null : args.getString(1));
                break;
            case "addUserRole":
                app.addUserRole(args.getString(0));
                break;
            case "removeUserRole":
                app.removeUserRole(args.getString(0));
                break;
            case "updateUserRoles":
                // Absent arrays become null through optJSONArray and toList, and the third
                // argument defaults to false.
                app.updateUserRoles(toList(args.optJSONArray(0)), toList(args.optJSONArray(1)), args.optBoolean(2, false), answer);
                return true;
            case "logout":
                app.logout(answer);
                return true;
            case "startCommerceTransaction":
                ((MainActivity) cordova.getActivity()).startCommerceTransaction(args.getJSONObject(0), partnerClientModuleId, callbackContext);
                return true;
            default:
                return false;
        }
        // Shared answer for every case that ends with break.
        callbackContext.success();
        return true;
    }

    /**
     * The module fragment shown now; a plugin only runs inside it.
     */
    private CordovaModuleFragment getModuleFragment() {
        return FragmentUtility.getHomePageView();
    }

    /**
     * A null array stays null, so callers can tell "not given" from empty. Example: ["a","b"]
     * gives [a, b].
     */
    private static List<String> toList(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
