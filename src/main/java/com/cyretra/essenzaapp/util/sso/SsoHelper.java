/*
 * Static helpers for a sign-in redirect: isRedirectUrl tells whether a URL's fragment already
 * carries the expected token, and handleRedirect turns that fragment into a string map for the
 * callback, which gets setAccessInfo followed by onSuccess, or onError alone. Both read the
 * fragment through parseFragment.
 */
package com.cyretra.essenzaapp.util.sso;

import android.net.Uri;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.Map;

/**
 * Reads the result of a single sign-on from the URL the login page redirects to: the tokens are
 * in the URL's fragment. With OpenId the user's claims come from the id token, otherwise from the
 * fragment's own parameters.
 */
public class SsoHelper {

    public static boolean isRedirectUrl(String url, boolean withOpenId) {
        String fragment = Uri.parse(url).getFragment();
        // OpenId flows are recognised by id_token, others by access_token.
        return fragment != null && parseFragment(fragment).get(withOpenId ? "id_token" : "access_token") != null;
    }

    public static void handleRedirect(String url, String keyName, boolean withOpenId, String customerUniqueId, SsoCallback callback) {
        LinkedTreeMap<String, String> parameters = parseFragment(Uri.parse(url).getFragment());
        LinkedTreeMap<String, String> ssoData = new LinkedTreeMap<>();
        try {
            if (withOpenId) {
                // The id token has dot-separated parts; the second holds the claims as unpadded
                // URL-safe Base64 JSON.
                String[] parts = parameters.get("id_token").split("\\.");
                String claims = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8");
                LinkedTreeMap<?, ?> claimMap = new Gson().fromJson(claims, LinkedTreeMap.class);
                for (Map.Entry<?, ?> claim : claimMap.entrySet()) {
                    // Only string claims are kept; numbers, booleans and nested objects are
                    // dropped.
                    if (claim.getValue() instanceof String) {
                        ssoData.put((String) claim.getKey(), (String) claim.getValue());
                    }
                }
            } else {
                ssoData.putAll(parameters);
                ssoData.remove("access_token");
            }
        } catch (Exception e) {
            // Any failure, such as a missing id_token or a token with fewer than two parts, ends
            // here without onSuccess.
            callback.onError("The sign-in answer could not be read: " + e.getMessage());
            return;
        }

        // The claim or parameter named by keyName is required; without it the sign-in is reported
        // as an error.
        if (ssoData.get(keyName) == null) {
            callback.onError(String.format("The sign-in answer has no %s.", keyName));
            return;
        }

        ssoData.put("SSO.CustomerUniqueId", customerUniqueId);
        // Passes null when the fragment had no access_token.
        callback.setAccessInfo(parameters.get("access_token"));
        callback.onSuccess(ssoData);
    }

    /** The fragment's decoded parameters, in their order. */
    private static LinkedTreeMap<String, String> parseFragment(String fragment) {
        LinkedTreeMap<String, String> parameters = new LinkedTreeMap<>();
        for (String pair : fragment.split("&")) {
            // Limit 2 splits only at the first '=': "a=1&b=x=y&c" gives a=1 and b=x=y, c without
            // '=' is dropped, and a repeated key keeps its last value.
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                parameters.put(Uri.decode(keyValue[0]), Uri.decode(keyValue[1]));
            }
        }
        return parameters;
    }
}
