/*
 * Receives an SsoHelper sign-in result: the access token first, then the collected data, or only
 * an error message.
 */
package com.cyretra.essenzaapp.util.sso;

public interface SsoCallback {
    void setAccessInfo(String accessInfo);

    void onSuccess(Object ssoData);

    void onError(String e);
}
