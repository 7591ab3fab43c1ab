/*
 * Checks that a refresh downloads each module of the payload into its module directory together
 * with the partner assets, that a module whose main file is missing reports an error and is tried
 * again by the next payload, and that a later payload refetches only the modules whose version
 * changed. It also checks the version rules behind areModulesUpToDate and areAllAssetsDownloaded.
 * Recorder serves as both ready listeners and, once registered on the EventBus, as an event sink.
 * serve copies the stub data to a temporary directory and applies text edits, so a test can change
 * the payload between refreshes.
 */
package com.cyretra.essenzaapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyretra.apistub.ApiServer;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.manager.ModuleRules;
import com.cyretra.essenzaapp.data.models.core.Asset;
import com.cyretra.essenzaapp.data.models.core.PartnerClient;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.events.images.HeroImageChangedEvent;
import com.cyretra.essenzaapp.events.ui.HeaderImageChangedEvent;
import com.cyretra.essenzaapp.listeners.ReadyListener;
import com.cyretra.essenzaapp.util.AppStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ModuleLoadingTest {

    public static class Recorder implements ReadyListener {
        /**
         * volatile so a write made on any thread is seen by a waitFor condition polling on the
         * test thread.
         */
        volatile int ready;
        volatile String error;
        /**
         * Only the event class is stored, since the assertions compare against classes.
         */
        final List<Object> events = Collections.synchronizedList(new ArrayList<>());

        public void onReady() {
            ready++;
        }

        public void onError(String message, Throwable throwable) {
            error = message;
        }

        /**
         * EventBus finds this handler by its name once the instance is registered; the Object
         * parameter matches any posted event.
         */
        public void onEvent(Object event) {
            events.add(event.getClass());
        }
    }

    private final EssenzaApplication app = TestSupport.app();
    private final Recorder modules = new Recorder();
    private final Recorder assets = new Recorder();
    private ApiServer server;

    @After
    public void tearDown() {
        // Only loadDownloadsModulesAndAssets registers assets on the bus, but this unregister runs
        // after every test.
        EventBus.getDefault().unregister(assets);
        server.stop();
    }

    /** Serves a copy of stubs/api-data in dir, changed by (file, from, to) edits, and loads its payload. */
    public static ApiServer serve(Path dir, String... edits) throws IOException {
        Path src = Paths.get("stubs/api-data");
        // Files.walk lists parents before their children, so each directory is copied, as an empty
        // directory, before the files inside it.
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, dir.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // edits is read in groups of three, file relative to dir, pattern and replacement; an
        // incomplete last group throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < edits.length; i += 3) {
            edit(dir.resolve(edits[i]), edits[i + 1], edits[i + 2]);
        }
        return TestSupport.startServer(dir.toFile());
    }

    private static void edit(Path file, String from, String to) throws IOException {
        // replaceFirst takes from as a regular expression and changes only its first match, which
        // is why LocationTest escapes a bracket.
        Files.write(file, new String(Files.readAllBytes(file), UTF_8).replaceFirst(from, to).getBytes(UTF_8));
    }

    private void load() {
        // Listeners are set before startRefresh so the first ready and error calls reach the
        // recorders.
        app.setListeners(modules, assets);
        app.startRefresh();
    }

    @Test
    public void loadDownloadsModulesAndAssets() {
        server = TestSupport.startServer();
        EventBus.getDefault().register(assets);
        load();
        TestSupport.waitFor(() -> app.isIdle() && app.isReady() && ModuleRules.areModulesUpToDate());

        assertTrue(modules.ready > 0 && assets.ready > 0);
        for (PartnerClientModule m : DataManager.getPayload().getPartnerClient().getModules()) {
            assertTrue(new File(ModuleRules.getModuleDirectory(m.getModuleID()), "index.html").isFile());
        }
        File storage = AppStorage.getStorageDirectory(app);
        assertTrue(new File(storage, "images/hero.png").length() > 0);
        assertTrue(new File(storage, "tutorial/page2.html").isFile());
        assertTrue(assets.events.contains(HeroImageChangedEvent.class));
        assertTrue(assets.events.contains(HeaderImageChangedEvent.class));
        // A fresh init of ModuleRules must still see the recorded versions as up to date.
        ModuleRules.init(app);
        assertTrue(ModuleRules.areModulesUpToDate());
    }

    @Test
    public void moduleWithoutMainFileFails() throws IOException {
        Path dir = Files.createTempDirectory("api");
        // The payload is edited to name main.html, which the copied data lacks, so module 101 is
        // expected to fail.
        server = serve(dir, "payload.json", "index.html", "main.html");
        load();
        TestSupport.waitFor(() -> modules.error != null);

        assertTrue(modules.error.contains("main.html"));
        // A failed module must not count as loaded, so the next payload tries it again.
        assertFalse(ModuleRules.isModuleLoaded(101));

        // the next payload tries the module again
        edit(dir.resolve("payload.json"), "main.html", "index.html");
        DataManager.refresh();
        TestSupport.waitFor(() -> ModuleRules.isModuleLoaded(101));
    }

    @Test
    public void nextPayloadFetchesOnlyChangedModules() throws IOException {
        Path dir = Files.createTempDirectory("api");
        server = serve(dir);
        load();
        TestSupport.waitFor(() -> app.isIdle() && app.isReady() && ModuleRules.areModulesUpToDate());
        File marker101 = new File(ModuleRules.getModuleDirectory(101), "marker");
        File marker102 = new File(ModuleRules.getModuleDirectory(102), "marker");
        // The markers show whether a module directory was deleted and refetched; createNewFile
        // returns false if a marker already exists, which fails the assert.
        assertTrue(marker101.createNewFile() && marker102.createNewFile());

        // same payload: nothing to fetch, both listeners still called
        modules.ready = assets.ready = 0;
        DataManager.refresh();
        TestSupport.waitFor(() -> modules.ready > 0 && assets.ready > 0);
        assertTrue(marker101.exists());

        // Only the first "version": 1 in payload.json changes, which the assertions tie to module
        // 101: its directory comes back without the marker while 102 keeps its own.
        edit(dir.resolve("payload.json"), "\"version\": 1", "\"version\": 2");
        DataManager.refresh();
        TestSupport.waitFor(() -> !marker101.exists() && ModuleRules.areModulesUpToDate());
        assertTrue(new File(ModuleRules.getModuleDirectory(101), "index.html").isFile());
        assertTrue(marker102.exists());
    }

    @Test
    public void upToDateRules() {
        server = TestSupport.startServer();
        PartnerClient client = DataManager.getPayload().getPartnerClient();
        Map<Integer, Integer> versions = new HashMap<>();
        // A null map and an empty map both count as not downloaded.
        assertFalse(client.areAllAssetsDownloaded(null));
        assertFalse(client.areAllAssetsDownloaded(versions));
        for (Asset asset : client.getAssets()) {
            versions.put(asset.getID(), asset.getVersion());
        }
        assertTrue(client.areAllAssetsDownloaded(versions));
        // Writing entry 4 with version 2 is expected to make the map no longer match the payload.
        versions.put(4, 2);
        assertFalse(client.areAllAssetsDownloaded(versions));

        // Right after startServer no module version has been recorded, so the modules are not yet
        // up to date.
        assertFalse(ModuleRules.areModulesUpToDate());
        for (PartnerClientModule m : client.getModules()) {
            ModuleRules.setModuleVersion(m.getModuleID(), m.getVersion());
        }
        assertTrue(ModuleRules.areModulesUpToDate());
        // Recording 104 at version 0 makes the set not up to date, yet 104 still counts as loaded
        // while 105, never recorded, does not.
        ModuleRules.setModuleVersion(104, 0);
        assertFalse(ModuleRules.areModulesUpToDate());
        assertTrue(ModuleRules.isModuleLoaded(104));
        assertFalse(ModuleRules.isModuleLoaded(105));
    }
}
