package com.cyretra.essenzaapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cordova's host for every module webview: the activity shown now, and the plugins and
 * preferences of res/xml/config.xml.
 */
public class AppContext implements CordovaInterface {

    private static final AppContext instance = new AppContext();

    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private Activity activity;
    private ConfigXmlParser parser;

    public static AppContext getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private ConfigXmlParser getParser() {
        if (parser == null) {
            parser = new ConfigXmlParser();
            parser.parse(activity);
        }
        return parser;
    }

    public ArrayList<PluginEntry> getPluginEntries() {
        return getParser().getPluginEntries();
    }

    public CordovaPreferences getPreferences() {
        return getParser().getPreferences();
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        // Module plugins start no activity for a result.
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        requestPermissions(plugin, requestCode, new String[]{permission});
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        activity.requestPermissions(permissions, requestCode);
    }

    @Override
    public boolean hasPermission(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
