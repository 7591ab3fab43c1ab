/*
 * Checks how a module webview loads, is kept or destroyed, and answers script calls. It uses the
 * inherited helpers to open grid modules, send named calls with JSON arguments and read their
 * results by index. Results are counted from 0 within each test, so expected indexes follow from
 * the calls made before them. SSO tests reopen a module whose webview was kept, then drive its
 * WebViewClient by hand with the redirect the local server returns.
 */
package com.cyretra.essenzaapp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.TestSupport;
import com.cyretra.essenzaapp.util.AppInfo;
import com.cyretra.essenzaapp.util.FragmentUtility;
import com.cyretra.essenzaapp.util.sso.SsoHelper;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sofe.mobileup.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CordovaModuleFragmentTest extends ModuleTestBase {

    @Test
    public void moduleLoadsAndShowsWhenReady() throws Exception {
        CordovaModuleFragment f = open(0);
        SystemWebView wv = view(f);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        String url = shadowOf(wv).getLastLoadedUrl();
        // Grid module 0 loads the index page of module 101.
        assertTrue(url.endsWith("/modules/101/index.html"));
        // The user agent gains a suffix with the app version.
        assertTrue(wv.getSettings().getUserAgentString().endsWith(" CyreTraApp/" + AppInfo.getVersionName(activity)));
        client.onPageFinished(wv, url);
        assertTrue(spinnerShown(f));
        // With [true], the spinner stays until the next page-finished callback; with no argument
        // (module 1 below) it hides at once.
        call(f, "moduleReady", "[true]");
        assertTrue(spinnerShown(f));
        client.onPageFinished(wv, url);
        assertFalse(spinnerShown(f));
        back();
        assertTrue(FragmentUtility.isHomeFragment());

        f = open(1);
        call(f, "moduleReady", "[]");
        assertFalse(spinnerShown(f));
    }

    @Test
    public void readyWebViewIsKeptOnlyWhenCaching() throws Exception {
        CordovaModuleFragment f = open(0);
        SystemWebView wv = view(f);
        call(f, "moduleReady", "[]");
        back();
        f = open(0);
        // A module that reported ready keeps its webview: reopening gives the same instance, not
        // destroyed, with no spinner.
        assertSame(wv, view(f));
        assertFalse(shadowOf(wv).wasDestroyCalled());
        assertFalse(spinnerShown(f));
        // release destroys the webview and removes module 11 from the cache.
        f.release();
        assertTrue(shadowOf(wv).wasDestroyCalled());
        assertNull(WebViewCache.get(11));

        // The history page's webview is not cached even after moduleReady, and leaving the page
        // destroys it.
        shadowOf(activity).clickMenuItem(R.id.action_notification_history);
        f = FragmentUtility.getHomePageView();
        call(f, "moduleReady", "[]");
        assertNull(WebViewCache.get(14));
        wv = view(f);
        back();
        assertTrue(shadowOf(wv).wasDestroyCalled());
    }

    @Test
    public void scriptCallsReachTheApp() throws Exception {
        CordovaModuleFragment f = open(0);
        EssenzaApplication app = TestSupport.app();
        call(f, "setUserId", "['u1']");
        call(f, "setUserName", "['Ann']");
        call(f, "setUserData", "['k','v']");
        call(f, "getUserId", "[]");
        call(f, "getUserName", "[]");
        call(f, "getUserData", "['k']");
        // Results 0–2 belong to the three setters and 3–5 to the getters.
        assertEquals("u1 Ann v", results.get(3).getStrMessage() + " " + results.get(4).getStrMessage()
                + " " + results.get(5).getStrMessage());
        // Setting a null value leaves no value under the key.
        call(f, "setUserData", "['k',null]");
        assertNull(app.getUser().getData().get("k"));
        call(f, "setLoadingVisible", "[true]");
        assertTrue(spinnerShown(f));
        call(f, "setLoadingVisible", "[false]");
        assertFalse(spinnerShown(f));

        call(f, "addUserRole", "['Member']");
        // Role changes finish asynchronously, so the test waits.
        TestSupport.waitFor(() -> app.getUser().getRoleList().equals(Arrays.asList("Member")));
        call(f, "removeUserRole", "['Member']");
        // Removing the only role leaves Unknown.
        TestSupport.waitFor(() -> app.getUser().getRoleList().equals(Arrays.asList("Unknown")));
        call(f, "updateUserRoles", "[['A'],[],true]");
        // updateUserRoles replaces the role list at once with exactly A.
        assertEquals(Arrays.asList("A"), app.getUser().getRoleList());
        call(f, "logout", "[]");
        // Calls so far give results 0–11, so the 13th result is the logout's answer.
        TestSupport.waitFor(() -> results.size() == 13);
        assertNull(app.getUser().getId());
    }

    @Test
    public void ssoLoginStoresClaimsAndReturnsToModule() throws Exception {
        CordovaModuleFragment f = open(0);
        call(f, "moduleReady", "[]");
        back();
        // Reopening after ready reuses the kept webview.
        f = open(0);
        SystemWebView wv = view(f);
        String login = "','" + server.getBaseUrl() + "sso/login?return=https://m.example/cb']";
        call(f, "ssoLogin", "['https://m.example/done','oauth" + login);
        // The redirect is fed to onPageStarted, which is where the helper spots the return URL.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, redirectOf(shadowOf(wv).getLastLoadedUrl()), null);
        EssenzaApplication app = TestSupport.app();
        assertEquals("user@example.com", app.getUser().getData().get("email"));
        assertNotNull(app.getUser().getData().get("SSO.Access.Info"));
        // On success the webview is sent to the done URL through javascript:, with slashes
        // escaped.
        assertEquals("javascript:window.location.href = \"https:\\/\\/m.example\\/done\";", shadowOf(wv).getLastLoadedUrl());
        assertFalse(spinnerShown(f));

        call(f, "ssoLogin", "['https://m.example/done','saml" + login);
        shadowOf(wv).getWebViewClient().onPageStarted(wv, redirectOf(shadowOf(wv).getLastLoadedUrl()), null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The saml flow shows an alert whose message lists the cognito:username claim.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("cognito:username"));
    }

    @Test
    public void sendJavascriptAndRedirectUrlRules() {
        CordovaModuleFragment f = open(0);
        f.sendJavascript("alert(1)");
        // sendJavascript adds the javascript: prefix only when it is missing.
        assertEquals("javascript:alert(1)", shadowOf(view(f)).getLastLoadedUrl());
        f.sendJavascript("javascript:alert(2)");
        assertEquals("javascript:alert(2)", shadowOf(view(f)).getLastLoadedUrl());

        // With true, the fragment must carry an id_token; with false, an access_token fragment is
        // enough. A query string never counts.
        assertTrue(SsoHelper.isRedirectUrl("https://m.example/cb#id_token=a.b.c&access_token=x", true));
        assertFalse(SsoHelper.isRedirectUrl("https://m.example/cb#access_token=x", true));
        assertTrue(SsoHelper.isRedirectUrl("https://m.example/cb#access_token=x", false));
        assertFalse(SsoHelper.isRedirectUrl("https://m.example/cb?access_token=x", false));
    }

    /** The sign-in page's redirect, as the webview would follow it. */
    private static String redirectOf(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Turning off redirect following leaves the 3xx response in place, so its Location header
        // can be read.
        connection.setInstanceFollowRedirects(false);
        return connection.getHeaderField("Location");
    }
}
