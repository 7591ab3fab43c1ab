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
        return fragment != null && getParameter(fragment, withOpenId ? "id_token" : "access_token") != null;
    }

    public static void handleRedirect(String url, String keyName, boolean withOpenId, String customerUniqueId, SsoCallback callback) {
        String fragment = Uri.parse(url).getFragment();
        LinkedTreeMap<String, String> ssoData = new LinkedTreeMap<>();
        try {
            if (withOpenId) {
                String[] parts = getParameter(fragment, "id_token").split("\\.");
                String claims = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8");
                LinkedTreeMap<?, ?> claimMap = new Gson().fromJson(claims, LinkedTreeMap.class);
                for (Map.Entry<?, ?> claim : claimMap.entrySet()) {
                    if (claim.getValue() instanceof String) {
                        ssoData.put((String) claim.getKey(), (String) claim.getValue());
                    }
                }
            } else {
                for (String pair : fragment.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue.length == 2 && !keyValue[0].equals("access_token")) {
                        ssoData.put(Uri.decode(keyValue[0]), Uri.decode(keyValue[1]));
                    }
                }
            }
        } catch (Exception e) {
            callback.onError("The sign-in answer could not be read: " + e.getMessage());
            return;
        }

        if (ssoData.get(keyName) == null) {
            callback.onError(String.format("The sign-in answer has no %s.", keyName));
            return;
        }

        ssoData.put("SSO.CustomerUniqueId", customerUniqueId);
        callback.setAccessInfo(getParameter(fragment, "access_token"));
        callback.onSuccess(ssoData);
    }

    private static String getParameter(String fragment, String name) {
        for (String pair : fragment.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2 && keyValue[0].equals(name)) {
                return Uri.decode(keyValue[1]);
            }
        }
        return null;
    }
}
