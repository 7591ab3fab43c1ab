/*
 * Acts as the Android application object: it holds the current user, a map of downloaded asset
 * versions and a set of visited PCMIDs, and coordinates module and asset downloads. onCreate sets
 * up the helpers and subscribes to the event bus; startRefresh then loads persisted state in the
 * background. After that, onPayloadReady, which PayloadUpdatedEvent also triggers, copies the
 * device roles to the user and starts one ModuleProcessor. The Volley listener classes record
 * results, save state and call runWhenReady, which recomputes the downloading and modulesLoading
 * flags off the main thread before the listeners given to setListeners are notified.
 */
package com.cyretra.essenzaapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.manager.ModuleRules;
import com.cyretra.essenzaapp.data.models.core.Asset;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.events.device.DeviceRefreshedEvent;
import com.cyretra.essenzaapp.events.payload.PayloadUpdatedEvent;
import com.cyretra.essenzaapp.listeners.ReadyListener;
import com.cyretra.essenzaapp.location.LocationController;
import com.cyretra.essenzaapp.notifications.NotificationsController;
import com.cyretra.essenzaapp.results.ModuleResult;
import com.cyretra.essenzaapp.util.CrashReporter;
import com.cyretra.essenzaapp.util.JsonSerializer;
import com.cyretra.essenzaapp.util.Logger;
import com.cyretra.essenzaapp.util.ModuleProcessor;
import com.cyretra.essenzaapp.util.ModuleProcessorConfig;
import com.cyretra.essenzaapp.util.PreferenceStore;
import com.cyretra.essenzaapp.util.ThemeColors;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.sofe.mobileup.R;

public class EssenzaApplication extends android.support.multidex.MultiDexApplication {

    private static final String TAG = "EssenzaApplication";
    private static final String USER_KEY = "User_Key";
    private static final String ASSET_VERSIONS_KEY = "Asset_Versions_Key";
    private static final String VISITED_PCMIDS_KEY = "Visited_PCMIDS_Key";

    /**
     * Stays null until loadPersistedState reads it, and also when nothing is stored; code reads it
     * through getUser, which falls back to the default user.
     */
    private User user;
    /**
     * Maps asset ID to downloaded version, and is filled by AssetDownloadListener. It is null
     * until loadPersistedState runs, so every reader first checks loaded or runs after loading.
     */
    private ConcurrentHashMap<Integer, Integer> assetVersions;
    /**
     * Created in loadPersistedState as a set backed by a ConcurrentHashMap, so listeners on
     * background threads can add to it.
     */
    private Set<Integer> visitedPcmIds;

    private RequestQueue requestQueue;
    private ModuleProcessor moduleProcessor;

    private ReadyListener moduleReadyListener;
    private ReadyListener assetsReadyListener;

    /**
     * Set once at the end of loadPersistedState and never cleared; saveState, isReady and
     * onPayloadReady all depend on it.
     */
    private boolean loaded;
    /**
     * Guards startRefresh. It is set there, recomputed by runWhenReady and cleared by
     * handleDownloadFailure and shutdown.
     */
    private boolean downloading;
    private boolean refreshing;
    /**
     * Keeps initModuleProcessor from creating a second processor while one is still working.
     */
    private boolean modulesLoading;

    /**
     * The default user is not saved here; it reaches storage on the next saveState after loading.
     */
    public User getUser() {

        //if there is no user object, create a new one and return it
        if(this.user == null) {
            this.user = User.getDefaultUser();
        }
        return this.user;
    }

    /**
     * Each user setter works the same way: it updates the user, saves (a no-op before loading) and
     * then passes the user to CrashReporter.
     */
    public void setUserId(String userId) {

        getUser().setId(userId);
        saveState();
        syncUserInfo();
    }

    public void setUserData(String key, String value) {

        getUser().setData(key, value);
        saveState();
        syncUserInfo();
    }

    public void setUserName(String userName) {

        getUser().setName(userName);
        saveState();
        syncUserInfo();
    }

    /**
     * Goes through the server path, because skipServerUpdate is false; the remove list is null.
     */
    public void addUserRole(String role) {

        updateUserRoles(Arrays.asList(role), null, false, null);
    }

    public void removeUserRole(String role) {

        updateUserRoles(null, Arrays.asList(role), false, null);
    }

    /**
     * With skipServerUpdate true, the roles change only on the local user, which is saved, and
     * onSuccess runs synchronously. Otherwise the whole change, including onSuccess, is handed to
     * DataManager and the local user is not touched here.
     */
    public void updateUserRoles(final List<String> rolesToAdd, final List<String> rolesToRemove, boolean skipServerUpdate, final Runnable onSuccess) {

        if (skipServerUpdate) {

            Logger.debug(TAG, "skipUpdatingServerRoles is true, setting roles locally but not contacting the server.");

            getUser().addRemoveUserRoles(rolesToAdd, rolesToRemove);
            saveState();

            if (onSuccess != null) {

                onSuccess.run();
            }

            return;
        }

        DataManager.updateUserRoles(rolesToAdd, rolesToRemove, onSuccess);
    }

    /**
     * The user is replaced first, so setUserData below clears the access entry on the fresh
     * default user and saves that user over the stored one.
     */
    public void logout(Runnable onSuccess) {

        user = User.getDefaultUser();

        CookieManager cookieManager = CookieManager.getInstance();

        // From API 21 cookies are cleared asynchronously and the result is only logged; older
        // versions use the synchronous call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {

                    Logger.debug(TAG, "Cookie removed: " + value);
                }
            });
        } else {

            cookieManager.removeAllCookie();
        }

        setUserData("SSO.Access.Info", null);

        DataManager.logout(onSuccess);
    }

    /**
     * Unlike logout, this neither saves nor syncs; the stored user stays until the next saveState.
     */
    public void resetUser() {

        user = User.getDefaultUser();
    }

    /**
     * Short-circuit order matters: getPayload is dereferenced only after isPayloadReady. Unlike
     * runWhenReady, this does not check ModuleRules or a failed load.
     */
    public boolean isReady() {

        return loaded && DataManager.isPayloadReady()
                && DataManager.getPayload().getPartnerClient() != null
                && DataManager.getPayload().getPartnerClient().areAllAssetsDownloaded(assetVersions);
    }

    public boolean isIdle() {

        return DataManager.isPayloadReady() && !downloading;
    }

    /**
     * Returns the live set, so callers see later additions; final only stops subclasses from
     * overriding it.
     */
    public final Set<Integer> getVisitedPcmIds() {

        return visitedPcmIds;
    }

    public void addVisitedPcmId(Integer pcmid) {

        visitedPcmIds.add(pcmid);
        saveState();
    }

    /**
     * CrashReporter starts first so that later failures are reported, and Logger and
     * PreferenceStore are ready before the first log line. Persisted state is not loaded here;
     * that waits for startRefresh.
     */
    public void onCreate() {

        super.onCreate();

        CrashReporter.init(this);

        Logger.init(this);
        PreferenceStore.init(this);
        Logger.info(TAG, "STARTING EssenzaApplication.");

        ThemeColors.init(this);

        // The greenrobot EventBus delivers PayloadUpdatedEvent and DeviceRefreshedEvent to the
        // onEventMainThread methods below on the main thread.
        de.greenrobot.event.EventBus.getDefault().register(this);

        DataManager.init(this);

        requestQueue = Volley.newRequestQueue(this);

        ModuleRules.init(this);

        NotificationsController.init(this);

        createNotificationChannel();
    }

    /**
     * Android calls onTerminate only in emulated environments, so shutdown cannot depend on it
     * running on devices.
     */
    public void onTerminate() {

        Logger.info(TAG, "TERMINATING EssenzaApplication.");

        shutdown();

        super.onTerminate();
    }

    public void setListeners(ReadyListener moduleReadyListener, ReadyListener assetsReadyListener) {

        this.moduleReadyListener = moduleReadyListener;
        this.assetsReadyListener = assetsReadyListener;
    }

    public void clearListeners() {

        moduleReadyListener = null;
        assetsReadyListener = null;
    }

    /**
     * State is saved before the listeners are dropped. cancelAll(this) cancels only the requests
     * tagged with this object. Only downloading is reset; refreshing is left as it is.
     */
    private void shutdown() {

        saveState();
        clearListeners();

        DataManager.shutdown();

        LocationController.shutdown();

        NotificationsController.shutdown();

        requestQueue.stop();
        requestQueue.cancelAll(this);

        downloading = false;
    }

    /**
     * Checks readiness in the background, then always runs onExit on the main thread whatever the
     * result, so onExit must check the state it needs itself. Example: after a failed load,
     * downloading becomes false and modulesLoading is left unchanged.
     */
    private void runWhenReady(final Runnable onExit) {

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                if(DataManager.hasLoadFailed()) {

                    downloading = false;

                } else if(loaded && DataManager.isPayloadReady()
                        && DataManager.getPayload().getPartnerClient() != null
                        && ModuleRules.areModulesUpToDate()
                        && DataManager.getPayload().getPartnerClient().areAllAssetsDownloaded(assetVersions)) {

                    // If we are ready and not downloading any more assets
                    // mark as idle.
                    downloading = false;
                    // This is the only branch that clears modulesLoading after success, which lets
                    // the next payload start a new processor.
                    modulesLoading = false;

                } else {

                    // Otherwise we are still in a loading state.
                    downloading = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                if(onExit != null) {
                    onExit.run();
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Returns at once while a refresh or download is in progress; both flags are set before
     * loading starts, and refreshing is cleared once the persisted state is loaded.
     */
    public void startRefresh() {

        if(refreshing) {
            return;
        }

        if(downloading) {
            return;
        }

        // downloading stays true after refreshing is cleared, until runWhenReady,
        // handleDownloadFailure or shutdown clears it.
        downloading = true;
        refreshing = true;

        startLoading();
    }

    /**
     * Does nothing useful until loaded is true; startLoading calls onPayloadReady again for the
     * case where the payload arrived first.
     */
    public void onEventMainThread(PayloadUpdatedEvent event) {

        onPayloadReady();
    }

    /**
     * The warning covers device refreshes that arrive before the payload exists, because
     * updateRolesFromDevice reads the payload's device.
     */
    public void onEventMainThread(DeviceRefreshedEvent event) {

        if(!DataManager.isPayloadReady()) {

            Logger.warn(TAG, "Payload is not ready in DeviceRefreshedEvent, can not set roles from device.");
            return;
        }

        updateRolesFromDevice();
    }

    /**
     * Called from both the payload event and startLoading, so whichever of the two arrives last
     * finds both conditions true and goes on.
     */
    private void onPayloadReady() {

        if(loaded && DataManager.isPayloadReady())
        {
            updateRolesFromDevice();
            initModuleProcessor();
        }
    }

    /**
     * Readiness that arrives while no listener is set is dropped, not queued.
     */
    private void notifyModuleReady() {

        if(moduleReadyListener != null) {

            moduleReadyListener.onReady();
        }
    }

    private void notifyAssetsReady() {

        if(assetsReadyListener != null) {

            assetsReadyListener.onReady();
        }
    }

    /**
     * Replaces the user's whole role list with the device's roles, discarding roles added locally.
     */
    private void updateRolesFromDevice() {

        getUser().setRoleList(DataManager.getPayload().getDevice().getRolesArray());
        saveState();
        syncUserInfo();
    }

    /**
     * Volley errors are reduced to a message and cause for the shared failure path.
     */
    private void handleRequestError(VolleyError error) {

        handleDownloadFailure(error.getMessage(), error.getCause());
    }

    /**
     * Notifies the module listener before the queue call and clears downloading and
     * modulesLoading, so startRefresh and the next payload can start again later.
     */
    private void handleDownloadFailure(String message, Throwable throwable) {

        Logger.error(TAG, String.format("Error downloading file! Cancelling queue! Error: %s", message), throwable);

        if (moduleReadyListener != null) {

            moduleReadyListener.onError(message, throwable);
        }

        // Only requests tagged with this object are cancelled.
        requestQueue.cancelAll(this);

        downloading = false;
        modulesLoading = false;
    }

    /**
     * Reading and deserializing preferences runs off the main thread; onPostExecute returns to the
     * main thread to clear refreshing and retry onPayloadReady.
     */
    private void startLoading() {

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                loadPersistedState();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                refreshing = false;
                onPayloadReady();
            }
        };

        asyncTask.execute();
    }

    private void loadPersistedState() {

        // Load user, asset versions and visited PCMIDs
        user = PreferenceStore.read(USER_KEY, new com.google.gson.reflect.TypeToken<User>() {});
        // A stored user may lack its role list after deserialization, so it is filled before first
        // use.
        if (user != null) {

            user.ensureRoleListPopulated();
        }

        assetVersions = PreferenceStore.read(ASSET_VERSIONS_KEY, new com.google.gson.reflect.TypeToken<ConcurrentHashMap<Integer, Integer>>() {});

        HashSet<Integer> pcmids = PreferenceStore.read(VISITED_PCMIDS_KEY, new com.google.gson.reflect.TypeToken<HashSet<Integer>>() {});

        // A new concurrent set is built each time, and the stored HashSet only seeds it.
        visitedPcmIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

        if (pcmids != null && pcmids.size() > 0) {
            visitedPcmIds.addAll(pcmids);
        }

        if (assetVersions == null) {

            assetVersions = new ConcurrentHashMap<Integer, Integer>();
        }

        if (visitedPcmIds == null) {

            visitedPcmIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
        }

        // Set last, so saveState and isReady never see half-loaded fields.
        loaded = true;
    }

    /**
     * commit writes synchronously and is called from both background tasks and the main thread.
     * Nothing is written before loadPersistedState has run, so defaults never replace the stored
     * state; after that getUser guarantees that a user is always written.
     */
    private void saveState() {

        if (!loaded) {
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString(USER_KEY, JsonSerializer.toJson(getUser()));
        editor.putString(ASSET_VERSIONS_KEY, JsonSerializer.toJson(assetVersions));
        editor.putString(VISITED_PCMIDS_KEY, JsonSerializer.toJson(visitedPcmIds));

        editor.commit();

        // Module versions are saved together with the preferences, so both are written only after
        // loading.
        ModuleRules.save();
    }

    /**
     * The same listener object handles both success and error for modules, and likewise for
     * assets. The processor gets the shared assetVersions map, the same instance that
     * AssetDownloadListener updates.
     */
    private void initModuleProcessor() {

        // A processor is already running; modulesLoading is cleared by runWhenReady once
        // everything is ready, or by a failed download.
        if (modulesLoading) {

            return;
        }

        modulesLoading = true;

        ModuleDownloadListener moduleDownloadListener = new ModuleDownloadListener();
        AssetDownloadListener assetDownloadListener = new AssetDownloadListener();

        ModuleProcessorConfig config = new ModuleProcessorConfig(
                requestQueue,
                this,
                moduleDownloadListener,
                moduleDownloadListener,
                assetDownloadListener,
                assetDownloadListener,
                new ModuleReadyListener(),
                assetVersions,
                new AssetsReadyListener());

        moduleProcessor = ModuleProcessor.create(config);
    }

    /**
     * Every caller runs getUser just before this, so the field is set.
     */
    private void syncUserInfo() {

        CrashReporter.setUser(user);
    }

    /**
     * Handles Volley results for modules. Errors go to the shared failure path; each downloaded
     * module is processed in the background and then reported through runWhenReady.
     */
    private class ModuleDownloadListener implements com.android.volley.Response.ErrorListener, com.android.volley.Response.Listener<PartnerClientModule> {

        @Override
        public void onErrorResponse(VolleyError error) {

            Logger.error("ModuleFileDownloadRequestListener", "Error downloading module files. Message: " + error.getMessage(), error.getCause());
            CrashReporter.log("Error downloading module files.");

            handleRequestError(error);
        }

        @Override
        public void onResponse(final PartnerClientModule module) {

            AsyncTask<Void, Void, ModuleResult> asyncTask = new AsyncTask<Void, Void, ModuleResult>() {
                @Override
                protected ModuleResult doInBackground(Void... params) {

                    Logger.debug(TAG, String.format("Finished downloading module zip file: %s for module id: %s", module.getPackageName(), module.getModuleID()));

                    ModuleResult result = moduleProcessor.processModule(module);

                    if (!result.isSuccess()) {
                        String message = String.format("Error in processModuleFileDownloadComplete. Message: %s", result.getMessage());

                        Logger.error(TAG, message, result.getThrowable());
                        CrashReporter.log(message);

                        // On failure the module version is not recorded and state is not saved;
                        // onPostExecute reports the failure.
                        return result;
                    }

                    Logger.debug("ModuleFileDownloadRequestListener",
                            String.format("Module is runnable, saving state and calling onModuleReady(). Name: %s, PCMID: %s, MID: %s",
                            module.getName(),
                            module.getID(),
                            module.getModuleID()));

                    // Only a successfully processed module has its version recorded.
                    ModuleRules.setModuleVersion(module.getModuleID(), module.getVersion());

                    saveState();

                    return result;
                }

                @Override
                protected void onPostExecute(final ModuleResult result) {

                    // After processing the module, wait for other processing to finish.
                    runWhenReady(new Runnable() {
                        @Override
                        public void run() {

                            // The result comes from doInBackground. A failure cancels the queue
                            // and clears both flags; success tells the module listener.
                            if (!result.isSuccess()) {

                                handleDownloadFailure(result.getMessage(), result.getThrowable());
                            }
                            else {

                                notifyModuleReady();
                            }
                        }
                    });
                }
            };

            // Process the zip file.
            asyncTask.execute();
        }
    }

    /**
     * Handles Volley results for single assets. Each response records the asset version under its
     * ID, overwriting any earlier version, and then saves.
     */
    private class AssetDownloadListener implements com.android.volley.Response.ErrorListener, com.android.volley.Response.Listener<Asset> {

        @Override
        public void onErrorResponse(VolleyError error) {

            Logger.error("AssetFileDownloadRequestListener", "Error downloading asset file. Message: " + error.getMessage(), error.getCause());
            CrashReporter.log("Error downloading asset file");

            handleRequestError(error);
        }

        @Override
        public void onResponse(Asset asset) {

            assetVersions.put(asset.getID(), asset.getVersion());

            saveState();

            runWhenReady(new Runnable() {
                @Override
                public void run() {

                    // Example: when the partner client needs assets 1 and 2 and only 1 has been
                    // recorded, the check fails and the assets listener is not called yet.
                    if (DataManager.getPayload().getPartnerClient().areAllAssetsDownloaded(assetVersions)) {

                        notifyAssetsReady();
                    }
                }
            });
        }
    }

    /**
     * Passed to ModuleProcessor. Readiness waits for runWhenReady; errors are only logged and,
     * unlike handleDownloadFailure, reset no flags and notify no listener.
     */
    private class ModuleReadyListener implements ReadyListener {

        @Override
        public void onReady() {

            runWhenReady(new Runnable() {
                @Override
                public void run() {

                    notifyModuleReady();
                }
            });
        }

        @Override
        public void onError(String message, Throwable throwable) {

            Logger.error("ModuleReadyListener", String.format("Error in onReady. Message: %s", message), throwable);
            CrashReporter.log("Error in ModuleReadyListener");
        }
    }

    /**
     * Same as ModuleReadyListener but for assets; errors here are likewise only logged.
     */
    private class AssetsReadyListener implements ReadyListener {

        @Override
        public void onReady() {

            runWhenReady(new Runnable() {
                @Override
                public void run() {

                    notifyAssetsReady();
                }
            });
        }

        @Override
        public void onError(String message, Throwable throwable) {

            Logger.error("AssetsReadyListener", String.format("Error in onReady. Message: %s", message), throwable);
            CrashReporter.log("Error in AssetsReadyListener");
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("CHANNEL_ID", "Default", importance);
            channel.setDescription("All notifications for this app come in through this channel");

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // The ringtone comes from the preference key named by the pref_notificationRingtone
            // string resource.
            String ringtone = sharedPref.getString(getString(R.string.pref_notificationRingtone), null);
            // An unset preference leaves the channel with the system default sound; an empty one
            // (silent) gives it no sound.
            if (ringtone != null) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                // Notification audio attributes go with any explicit sound choice, including
                // silence.
                channel.setSound(ringtone.isEmpty() ? null : Uri.parse(ringtone), audioAttributes);
            }

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
