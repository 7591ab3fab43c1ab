/*
 * Drives the application object against a local API stub and checks the user it keeps. It covers
 * loading of state and payload, keeping id, name and data across a reset and a refresh, role
 * changes sent to the server and read back, logout, recovery from a failed first load, and the
 * User role rules on their own. Most tests start the stub through TestSupport, which points the
 * app at it and waits for the payload, and tearDown stops it so the next test can start its own.
 * Waits poll a condition while running the main looper instead of sleeping a fixed time.
 */
package com.cyretra.essenzaapp;

import static org.junit.Assert.*;

import android.webkit.CookieManager;

import com.cyretra.apistub.ApiServer;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.manager.ModuleRules;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;
import com.cyretra.essenzaapp.util.FragmentUtility;
import com.cyretra.essenzaapp.util.PreferenceStore;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Payload, user, roles, logout and a failed load, run through EssenzaApplication. */
@RunWith(RobolectricTestRunner.class)
public class AppUserTest {

    private final EssenzaApplication app = TestSupport.app();
    /**
     * One-element array so the lambda below can set a flag it captures; a test that reuses
     * onSuccess sets it back to false first.
     */
    private final boolean[] ran = new boolean[1];
    private final Runnable onSuccess = () -> ran[0] = true;
    private ApiServer server;

    @After
    public void tearDown() {
        // userRoleRules never starts a server, so the field can still be null here.
        if (server != null) {
            server.stop();
        }
    }

    private static List<String> list(String... roles) {
        return Arrays.asList(roles);
    }

    @Test
    public void startLoadsStateAndPayload() {
        server = TestSupport.startServer();
        app.startRefresh();
        // Right after startRefresh the app must report work in progress, so this check has to come
        // before the wait.
        assertFalse(app.isIdle());
        TestSupport.waitFor(() -> app.isReady() && app.isIdle());
        assertTrue(ModuleRules.areModulesUpToDate());
        assertNotNull(app.getVisitedPcmIds());
    }

    @Test
    public void userSurvivesRestart() {
        // The user JSON is stored under its preference key before startup, so the loaded user is
        // expected to come from it.
        PreferenceStore.putString("User_Key", "{\"id\":\"u7\"}");
        server = TestSupport.startServer(); // its device event comes before the stored state is loaded
        app.startRefresh();
        TestSupport.waitFor(app::isReady);
        assertEquals("u7", app.getUser().getId());

        app.setUserId("u8");
        app.setUserName("Ann");
        app.setUserData("k", "v");
        // The assertions after the next refresh expect the id, name and data set before resetUser
        // to come back.
        app.resetUser();
        app.startRefresh();
        TestSupport.waitFor(() -> "u8".equals(app.getUser().getId()));
        assertEquals("Ann", app.getUser().getName());
        assertEquals("v", app.getUser().getData().get("k"));
    }

    @Test
    public void rolesReachServerAndComeBack() {
        server = TestSupport.startServer();
        app.updateUserRoles(list("Member"), null, false, onSuccess);
        TestSupport.waitFor(() -> ran[0]);
        assertEquals(list("Member"), app.getUser().getRoleList());
        app.removeUserRole("Member");
        // Removing the only role is expected to leave the placeholder Unknown rather than an empty
        // list.
        TestSupport.waitFor(() -> app.getUser().getRoleList().equals(list("Unknown")));
        app.addUserRole("Staff");
        // Adding to a list that holds only Unknown is expected to replace it, leaving exactly
        // Staff.
        TestSupport.waitFor(() -> app.getUser().getRoleList().equals(list("Staff")));

        ran[0] = false;
        // The callback flag and the local role list are checked straight after this call returns,
        // with no wait; the device roles at the server are read only after the refresh below and
        // must still hold Staff.
        app.updateUserRoles(list("Local"), list("Staff"), true, onSuccess);
        assertTrue(ran[0]);
        assertEquals(list("Local"), app.getUser().getRoleList());
        DataManager.refresh();
        TestSupport.waitFor(() -> !DataManager.isRefreshingDevice());
        assertEquals(list("Staff"), DataManager.getPayload().getDevice().getRolesArray());
    }

    @Test
    public void logoutResetsUserCookiesAndDevice() {
        server = TestSupport.startServer();
        app.startRefresh();
        TestSupport.waitFor(app::isReady);
        CookieManager.getInstance().setCookie("http://example.test/", "s=1");
        app.addUserRole("Member");
        TestSupport.waitFor(() -> app.getUser().getRoleList().equals(list("Member")));
        app.setUserData("SSO.Access.Info", "token");
        User before = app.getUser();
        // Logout is expected to clear cookies, build a new User, drop its data and reset the roles
        // locally and on the device.
        app.logout(onSuccess);
        TestSupport.waitFor(() -> ran[0]);
        assertNull(CookieManager.getInstance().getCookie("http://example.test/"));
        assertNotSame(before, app.getUser());
        assertTrue(app.getUser().getData().isEmpty());
        // The stored user JSON must no longer hold the SSO data entry set above.
        assertFalse(PreferenceStore.getString("User_Key").contains("SSO"));
        assertEquals(list("Unknown"), app.getUser().getRoleList());
        assertEquals(list("Unknown"), DataManager.getPayload().getDevice().getRolesArray());
    }

    @Test
    public void failedLoadLeavesAppUsable() {
        // A base URL the load is expected to fail against, so hasLoadFailed can turn true.
        PreferenceStore.putString("api_base_url", "http://127.0.0.1:1/");
        DataManager.init(app);
        TestSupport.waitFor(DataManager::hasLoadFailed);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(FragmentUtility.isHomeFragment());

        server = ApiServer.start(0, new java.io.File("stubs/api-data"));
        PreferenceStore.putString("api_base_url", server.getBaseUrl());
        // Choosing REFRESH in the drawer is the path expected to retry the load once the base URL
        // points at a live server.
        activity.onNavigationItemTypeSelected(NavigationItemType.REFRESH);
        TestSupport.waitFor(() -> app.isReady() && app.isIdle());
        assertFalse(DataManager.hasLoadFailed());
    }

    @Test
    public void userRoleRules() {
        User user = User.getDefaultUser();
        List<String> none = Collections.emptyList();
        // Empty and null role lists both count as no restriction.
        assertTrue(user.isInRoles(none, none, none));
        assertTrue(user.isInRoles(null, null, null));
        // The default user holds only Unknown, so a required Member fails, an excluded Unknown
        // fails, and Unknown in the third list passes.
        assertFalse(user.isInRoles(list("Member"), none, none));
        assertFalse(user.isInRoles(none, list("Unknown"), none));
        assertTrue(user.isInRoles(none, none, list("Unknown")));
        user.addRemoveUserRoles(list("Member", "Staff"), null);
        assertEquals(list("Member", "Staff"), user.getRoleList());
        assertTrue(user.isInRoles(list("Member"), none, none));
        assertFalse(user.isInRoles(list("Member"), list("Staff"), none));
        user.addRemoveUserRoles(null, list("Member", "Staff"));
        assertEquals(list("Unknown"), user.getRoleList());

        // Gson can leave roleList null from JSON; ensureRoleListPopulated is expected to put the
        // Unknown placeholder back.
        User loaded = new Gson().fromJson("{\"roleList\":null}", User.class);
        loaded.ensureRoleListPopulated();
        assertEquals(list("Unknown"), loaded.getRoleList());
    }
}
