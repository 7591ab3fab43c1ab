/*
 * Hosts one partner client module as a Cordova web app inside a fragment. newInstance stores the
 * module id and a cache flag in the arguments, and onCreateView, or onPayloadAndFilesReady once
 * the application payload arrives, calls initWebView; it either reuses a webview kept in
 * WebViewCache or builds one that loads the module's main file. A spinner covers the placeholder
 * until onModuleReady, or onPageFinished when hiding was delayed, reveals it, with readiness kept
 * per module id in WebViewCache's ModuleState. The webview clients also watch page starts for SSO
 * redirect URLs and pass results to MainActivity, while lifecycle callbacks pause, resume and
 * destroy the webview, sparing a cached one.
 */
package com.cyretra.essenzaapp.views;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.util.Logger;
import com.cyretra.essenzaapp.util.AppInfo;
import com.cyretra.essenzaapp.util.KeyboardUtils;
import com.cyretra.essenzaapp.util.ThemeColors;
import com.cyretra.essenzaapp.util.sso.SsoCallback;
import com.cyretra.essenzaapp.util.sso.SsoHelper;
import com.cyretra.essenzaapp.config.AppConstants;
import com.cyretra.essenzaapp.AppContext;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.manager.ModuleRules;
import com.cyretra.essenzaapp.plugins.EssenzaCordovaPlugin;

import java.util.Map;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

import org.sofe.mobileup.R;

public class CordovaModuleFragment extends Fragment {

    /**
     * Resolved lazily by getPartnerClientModule from the module id in the arguments, then reused
     * for the rest of the fragment's life.
     */
    private PartnerClientModule partnerClientModule;
    /**
     * Null until initWebView runs, and set back to null by release and cleanUpWebView, which is
     * why most methods check it before use.
     */
    private CordovaWebViewImpl cordovaWebView;
    /**
     * Shared by every instance; starts at AppConstants.DEBUG and is flipped from DebugFragment
     * through the static accessors at the end of this class.
     */
    private static boolean webViewDebugEnabled = AppConstants.DEBUG;

    private FrameLayout webViewPlaceholder;
    private ProgressBar loadingSpinner;

    /**
     * Set by setSsoConfig; "saml" or "oauth" selects the redirect branch in onPageStarted, and any
     * other value, including null, skips SSO handling.
     */
    private String authType;
    /**
     * Passed to MainActivity.handleSsoResult after a successful SSO login.
     */
    private String ssoReturnUrl;

    public CordovaModuleFragment() {
        // The static flag is read here, at construction, so a change to it only reaches fragments
        // created afterwards.
        configureDebugging();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void configureDebugging() {
        // setWebContentsDebuggingEnabled exists from KitKat on; below that, or with the flag off,
        // nothing is changed, so this method only ever turns debugging on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !webViewDebugEnabled) {
            return;
        }

        WebView.setWebContentsDebuggingEnabled(true);
    }

    private EssenzaApplication getEssenzaApp() {
        // Needs the fragment to be attached, since getActivity() returns null otherwise.
        return (EssenzaApplication) getActivity().getApplication();
    }

    public PartnerClientModule getPartnerClientModule() {
        if (partnerClientModule == null) {
            // Bundle.getInt yields 0 when the argument is missing, as it is for a fragment not
            // built by newInstance.
            int partnerClientModuleId = getArguments().getInt("PartnerClientModuleId");
            partnerClientModule = DataManager.getPayload().getPartnerClient().getPartnerClientModuleById(partnerClientModuleId);
        }

        return partnerClientModule;
    }

    private boolean shouldCacheWebView() {
        // getBoolean defaults to false, so without the argument the cache is never used.
        return getArguments().getBoolean("ShouldCacheWebView");
    }

    /**
     * Values go into the arguments Bundle rather than fields so they survive the system recreating
     * the fragment.
     */
    public static CordovaModuleFragment newInstance(int partnerClientModuleId, boolean shouldCacheWebView) {
        CordovaModuleFragment fragment = new CordovaModuleFragment();
        Bundle args = new Bundle();
        args.putInt("PartnerClientModuleId", partnerClientModuleId);
        args.putBoolean("ShouldCacheWebView", shouldCacheWebView);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides the keyboard, drops the cached webview of this module and releases the webview.
     */
    public void release() {
        KeyboardUtils.hideKeyboard(getActivity());
        if (cordovaWebView != null) {
            // The webview is destroyed first; because the field is then nulled, cleanUpWebView
            // takes its remove branch and only empties the placeholder.
            cordovaWebView.handleDestroy();
        }
        cordovaWebView = null;
        WebViewCache.remove(getPartnerClientModule().getID());
        cleanUpWebView();
    }

    public void sendJavascript(String javascript) {
        // The check ignores case: "alert(1)" becomes "javascript:alert(1)", while
        // "JavaScript:alert(1)" is sent unchanged. cordovaWebView must already be set by
        // initWebView.
        if (!javascript.toLowerCase().startsWith("javascript:")) {
            javascript = String.format("javascript:%s", javascript);
        }

        Logger.info("Essenza.CordovaModuleFragment", String.format("Sending javascript to the webview: %s", javascript));
        cordovaWebView.loadUrl(javascript);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_cordova_module, container, false);

        webViewPlaceholder = (FrameLayout) fragmentView.findViewById(R.id.moduleWebViewPlaceholder);
        loadingSpinner = (ProgressBar) fragmentView.findViewById(R.id.module_loading);
        // Tints the indeterminate spinner with the theme's primary color through an SRC_IN filter.
        loadingSpinner.getIndeterminateDrawable().setColorFilter(ThemeColors.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

        // Without a ready application the payload cannot supply the module, so only the spinner is
        // shown and onPayloadAndFilesReady builds the webview later.
        if (!getEssenzaApp().isReady()) {
            Logger.info("Essenza.CordovaModuleFragment", "In onCreateView but payload is not ready yet. Only showing the spinner and waiting for the onReady.");
            showLoadingSpinner();
            return fragmentView;
        }

        // use es CDV plugin version 4
        getEssenzaApp().setUserData("ES.CDVPlugin.version", "4");

        initWebView();
        return fragmentView;
    }

    public void onPayloadAndFilesReady() {
        // Prevents a second webview when onCreateView already built one.
        if (cordovaWebView != null) {
            Logger.info("Essenza.CordovaModuleFragment", "in onPayloadAndFilesReady, not calling initWebView because the webview is already initialized.");
            return;
        }

        Logger.info("Essenza.CordovaModuleFragment", "in onPayloadAndFilesReady, about to call initWebView now that we have a payload.");
        initWebView();
    }

    private void initWebView() {
        Logger.info("Essenza.CordovaModuleFragment", "In initWebView: module manifest 'main file': " + getPartnerClientModule().getManifestObject().getMain());

        // With caching off the field keeps its current value, which cleanUpWebView and release
        // leave null.
        if (shouldCacheWebView()) {
            cordovaWebView = WebViewCache.get(getPartnerClientModule().getID());
        }

        if (cordovaWebView == null) {
            Logger.info("Essenza.CordovaModuleFragment", "webView is null, getting a new one.");
            cordovaWebView = createWebView();
        } else {
            Logger.info("Essenza.CordovaModuleFragment", "webView found in RAM, using it");
            // A cached webview still has clients bound to the fragment that created it; rebinding
            // makes its callbacks use this fragment's spinner, placeholder and module.
            setWebViewClients((SystemWebViewEngine) cordovaWebView.getEngine());

            // Only a module already marked ready is shown at once; otherwise the spinner stays
            // until onModuleReady or onPageFinished.
            if(WebViewCache.getState(getPartnerClientModule().getID()).isReady()){
                showWebView();
            }
        }

        final SystemWebView systemWebView = (SystemWebView) this.cordovaWebView.getEngine().getView();

        //detach the webview from its previous parent
        if (systemWebView.getParent() != null) {
            ((ViewGroup) systemWebView.getParent()).removeAllViews();
        }

        // A view can have only one parent, so the detach above must come before this add, or
        // Android throws IllegalStateException.
        webViewPlaceholder.addView(systemWebView);

        //Handle Pinch Zoom
        if (getPartnerClientModule() != null && getPartnerClientModule().isAllowPinchZoom()) {
            WebSettings webSettings = systemWebView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            // Pinch gestures work, but the on-screen zoom buttons stay hidden.
            webSettings.setDisplayZoomControls(false);
            webSettings.setSupportZoom(true);
        }

        // Focus lets the key listener below receive the back key.
        systemWebView.requestFocus();

        // tell the plugin which module the webview belongs to
        ((EssenzaCordovaPlugin)this.cordovaWebView.getPluginManager().getPlugin("Essenza")).onPayloadReady(getPartnerClientModule().getID());

        // While the webview can go back, returning false leaves the key to other handlers; at the
        // start of history the activity's back handling runs and the event is consumed.
        systemWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //Handle the back button
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    //If the webview can't go back
                    if (!cordovaWebView.canGoBack()) {
                        //Start of the history, so pass the event to the activity.
                        Logger.info("Essenza.CordovaModuleFragment","Back button pressed. Start of webView history, passing the back button event to the activity.");
                        getActivity().onBackPressed();
                        return true;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Marks the shared ModuleState ready and caches the webview if allowed, so later fragments of
     * the same module can show it at once. With hideSpinnerDelayed true the spinner stays up until
     * onPageFinished sees both flags set.
     */
    public void onModuleReady(boolean hideSpinnerDelayed){
        Logger.info("Essenza.CordovaModuleFragment", String.format("in onModuleReady, hiding loading and showing the webview. PCMID: %s", getPartnerClientModule().getID()));

        ModuleState state = WebViewCache.getState(getPartnerClientModule().getID());
        state.setReady(true);

        if(shouldCacheWebView()){
            WebViewCache.put(getPartnerClientModule().getID(),cordovaWebView);
        }

        state.setHideSpinnerDelayed(hideSpinnerDelayed);
        if(!hideSpinnerDelayed){
            showWebView();
        }else{
            Logger.debug("Essenza.CordovaModuleFragment","Delaying hiding the spinner");
        }
    }

    public void setLoadingVisible(boolean visible) {
        if (visible) {
            showLoadingSpinner();
        } else {
            showWebView();
        }
    }

    public void setSsoConfig(String ssoReturnUrl, String authType) {
        this.authType = authType;
        this.ssoReturnUrl = ssoReturnUrl;
    }

    /**
     * Each call leaves exactly one of the spinner and the placeholder visible, and
     * showLoadingSpinner below does the reverse.
     */
    private void showWebView(){
        loadingSpinner.setVisibility(View.GONE);
        webViewPlaceholder.setVisibility(View.VISIBLE);
    }

    private void showLoadingSpinner(){
        loadingSpinner.setVisibility(View.VISIBLE);
        webViewPlaceholder.setVisibility(View.GONE);
    }

    /**
     * Builds the engine, wraps it, initialises it with the shared plugin entries and preferences,
     * clears the cache and binds this fragment's clients before loading the module's main file, so
     * the clients are in place for the first page event.
     */
    private CordovaWebViewImpl createWebView() {
        SystemWebViewEngine systemWebViewEngine = createWebViewEngine();
        final SystemWebView systemWebView = (SystemWebView) systemWebViewEngine.getView();
        final CordovaWebViewImpl cwv = new CordovaWebViewImpl(systemWebViewEngine);

        cwv.init(AppContext.getInstance(), AppContext.getInstance().getPluginEntries(), AppContext.getInstance().getPreferences());
        cwv.clearCache();

        setWebViewClients(systemWebViewEngine);

        systemWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // append the app version to the user agent
        systemWebView.getSettings().setUserAgentString(String.format("%s CyreTraApp/%s", systemWebView.getSettings().getUserAgentString(), AppInfo.getVersionName(getActivity())));
        cwv.loadUrl(String.format("file:///%s/%s", ModuleRules.getModuleDirectory(getPartnerClientModule().getModuleID()), getPartnerClientModule().getManifestObject().getMain()));

        return cwv;
    }

    /**
     * Binds the webview's clients to this fragment; a reused cached webview is bound to the fragment
     * that shows it.
     */
    private void setWebViewClients(SystemWebViewEngine systemWebViewEngine) {
        // Both clients are anonymous subclasses that call back into this fragment, so a reused
        // webview must pass through here again.
        final SystemWebView systemWebView = (SystemWebView) systemWebViewEngine.getView();

        systemWebView.setWebChromeClient(new SystemWebChromeClient(systemWebViewEngine) {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                // This overload has no level, so its messages are always logged as info under a
                // tag carrying the module id.
                Logger.info("Essenza.CordovaModuleFragment" + "CordovaWebView.onConsoleMessage " + "PCMID:" + getPartnerClientModule().getID(), String.format("line %s, sourceID %s: %s", lineNumber, sourceID, message));
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String message = String.format("%s from %s line %s. LogLevel: %s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.messageLevel().name());
                // Errors and warnings go to the error log; returning true marks the message as
                // handled by this client.
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR || consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                    Logger.error("Essenza.CordovaModuleFragment" + "CordovaWebView.onConsoleMessage " + "PCMID:" + getPartnerClientModule().getID(), message);
                } else {
                    Logger.info("Essenza.CordovaModuleFragment" + "CordovaWebView.onConsoleMessage " + "PCMID:" + getPartnerClientModule().getID(), message);
                }
                return true;
            }
        });

        systemWebView.setWebViewClient(new SystemWebViewClient(systemWebViewEngine) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Built afresh for each page start; accessInfo stays null unless setAccessInfo is
                // called before onSuccess.
                SsoCallback ssoCallback = new SsoCallback() {
                    private String accessInfo = null;

                    @Override
                    public void setAccessInfo(String accessInfo) {
                        this.accessInfo = accessInfo;
                    }

                    @Override
                    public void onSuccess(Object ssoData) {
                        //Loop over the returned data and store the properties as user data
                        for (Object entry : ((com.google.gson.internal.LinkedTreeMap) ssoData).entrySet()) {
                            Map.Entry userInfo = (Map.Entry) entry;
                            getEssenzaApp().setUserData((String) userInfo.getKey(), (String) userInfo.getValue());
                        }
                        //meeting access info
                        if (accessInfo != null) {
                            getEssenzaApp().setUserData("SSO.Access.Info", this.accessInfo);
                        }


                        //SSO login success, navigate the user to the original module
                        MainActivity activity = ((MainActivity) AppContext.getInstance().getActivity());
                        // Success passes an empty second argument and the return URL, while
                        // onError passes "Error" and the error text in the same places.
                        activity.handleSsoResult(getPartnerClientModule().getID(), "", ssoReturnUrl, true);
                    }

                    @Override
                    public void onError(String e) {
                        //login failure
                        ((MainActivity) AppContext.getInstance().getActivity()).handleSsoResult(getPartnerClientModule().getID(), "Error", e, true);
                    }
                };

                String withOpenIdSetting = DataManager.getPayload().getPartnerClient().getSettingValue("SSO.OAuth.With.OpenId");
                // A missing setting counts as true; otherwise only the exact string "true" enables
                // OpenID, so "TRUE" or "false" disable it.
                boolean withOpenId = withOpenIdSetting == null || "true".equals(withOpenIdSetting);
                //if we are using SAML auth, handle the SSO redirect url
                if ("saml".equals(authType) && SsoHelper.isRedirectUrl(url, withOpenId)) {
                    showLoadingSpinner();
                    String customerUniqueId = DataManager.getPayload().getDevice().getEssenzaUniqueId();
                    SsoHelper.handleRedirect(url, "cognito:username", withOpenId, customerUniqueId, ssoCallback);
                } else if ("oauth".equals(authType) && SsoHelper.isRedirectUrl(url, withOpenId)) {
                    String keyName = DataManager.getPayload().getPartnerClient().getSettingValue("SSO.OAuth.key.name");
                    // OAuth needs the key name setting; without it the page loads on and no
                    // spinner appears.
                    if (keyName == null || keyName.isEmpty()) {
                        return;
                    }

                    showLoadingSpinner();
                    String customerUniqueId = DataManager.getPayload().getDevice().getEssenzaUniqueId();
                    SsoHelper.handleRedirect(url, keyName, withOpenId, customerUniqueId, ssoCallback);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                ModuleState state = WebViewCache.getState(getPartnerClientModule().getID());

                // Both flags are required, so a page finishing before onModuleReady leaves the
                // spinner up; clearing the delay flag stops later page loads from repeating this.
                if(state.isHideSpinnerDelayed() && state.isReady()){
                    Logger.debug("Essenza.CordovaModuleFragment","Finished delayed hiding spinner");
                    state.setHideSpinnerDelayed(false);
                    showWebView();
                }
            }
        });
    }

    private SystemWebViewEngine createWebViewEngine() {
        return new SystemWebViewEngine(getActivity(), AppContext.getInstance().getPreferences());
    }

    private void cleanUpWebView() {
        ModuleState moduleState = WebViewCache.getState(getPartnerClientModule().getID());

        boolean webViewLoaded = moduleState.isReady();

        // A webview is kept only when it exists, its module is ready and caching was requested;
        // otherwise any cached entry for the module is dropped.
        if (this.cordovaWebView != null && webViewLoaded && shouldCacheWebView()) {
            // keep the loaded webview in the RAM cache
            WebViewCache.put(getPartnerClientModule().getID(), cordovaWebView);
        } else {
            WebViewCache.remove(getPartnerClientModule().getID());
        }

        cordovaWebView = null;

        // the placeholder is null if the view was never created
        if(webViewPlaceholder != null){
            // Detaching the webview lets a cached one be added to another fragment's placeholder
            // later.
            webViewPlaceholder.removeAllViews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.cordovaWebView != null) {
            // Cordova's own pause handling runs first, then the Android WebView itself is paused.
            this.cordovaWebView.handlePause(true);

            setWebViewPaused(true);
        }
    }

    /**
     * Each link of the chain is checked, so a torn-down webview is skipped without error.
     */
    private void setWebViewPaused(boolean value) {
        if (cordovaWebView == null) {
            return;
        }
        if (cordovaWebView.getEngine() == null) {
            return;
        }
        if (cordovaWebView.getEngine().getView() == null) {
            return;
        }
        if (value) {
            ((SystemWebView) cordovaWebView.getEngine().getView()).onPause();
        } else {
            ((SystemWebView) cordovaWebView.getEngine().getView()).onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onCreateView: until the application is ready there is no webview to resume.
        if (!getEssenzaApp().isReady()) {
            Logger.info("Essenza.CordovaModuleFragment", "In onResume but payload is not ready yet. Only showing the spinner and waiting for the onReady.");
            showLoadingSpinner();
            return;
        }


        // A webview whose module is not ready is resumed but stays behind the spinner until
        // onModuleReady or onPageFinished reveals it.
        if (cordovaWebView != null) {
            cordovaWebView.handleResume(true);
            setWebViewPaused(false);
        }
        // A resumed webview whose module is not yet ready stays behind the spinner.
        if (cordovaWebView == null || !WebViewCache.getState(getPartnerClientModule().getID()).isReady()) {
            showLoadingSpinner();
        }

    }

    @Override
    public void onDestroy() {
        Logger.info("Essenza.CordovaModuleFragment", "onDestroy()");
        super.onDestroy();
        // A webview kept in WebViewCache stays alive for the next fragment of its module.
        if (this.cordovaWebView != null && WebViewCache.get(getPartnerClientModule().getID()) != this.cordovaWebView) {
            // The try/catch keeps a page without cordova from failing; it only logs to the
            // console.
            this.cordovaWebView.loadUrl("javascript:try{cordova.require('cordova/channel').onDestroy.fire();}catch(e){console.log('exception firing destroy event from native');};");
            this.cordovaWebView.loadUrl("about:blank");
            this.cordovaWebView.handleDestroy();
        }
        // Runs for a cached webview too, where it either puts it back in the cache or drops its
        // entry, depending on readiness.
        cleanUpWebView();
    }

    public static boolean isWebViewDebugEnabled() {
        return webViewDebugEnabled;
    }

    public static void setWebViewDebugEnabled(boolean enabled) {
        webViewDebugEnabled = enabled;
    }
}
