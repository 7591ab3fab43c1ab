/*
 * Brings the payload's modules and assets up to date: create runs start once, which queues a
 * Volley download for each module ModuleRules reports outdated and each asset not yet downloaded,
 * and fires a ready listener at once for a kind with nothing queued. processModule later unpacks a
 * downloaded module, reading the zip from the same path the download wrote to and replacing the
 * module directory. The queue, the context and all listeners come from the ModuleProcessorConfig.
 */
package com.cyretra.essenzaapp.util;

import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.manager.ModuleRules;
import com.cyretra.essenzaapp.data.models.core.Asset;
import com.cyretra.essenzaapp.data.models.core.PartnerClient;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.requests.AssetDownloadRequest;
import com.cyretra.essenzaapp.requests.ModuleDownloadRequest;
import com.cyretra.essenzaapp.results.ModuleResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Queues the downloads of outdated modules and assets of the payload and unpacks downloaded modules.
 */
public class ModuleProcessor {

    private final ModuleProcessorConfig config;

    private ModuleProcessor(ModuleProcessorConfig config) {
        this.config = config;
    }

    public static ModuleProcessor create(ModuleProcessorConfig config) {
        ModuleProcessor processor = new ModuleProcessor(config);
        // start runs before the processor is returned, so downloads are queued, and ready
        // listeners may have fired, by the time create returns.
        processor.start();
        return processor;
    }

    private void start() {
        PartnerClient partnerClient = DataManager.getPayload().getPartnerClient();
        File storage = AppStorage.getStorageDirectory(config.getContext());

        boolean modulesQueued = false;
        for (PartnerClientModule module : partnerClient.getModules()) {
            if (!ModuleRules.isModuleUpToDate(module)) {
                // Tagging with the context lets the queue cancel these requests by that tag.
                config.getRequestQueue().add(new ModuleDownloadRequest(getZipFile(module), module,
                        config.getModuleListener(), config.getModuleErrorListener()).setTag(config.getContext()));
                modulesQueued = true;
            }
        }

        boolean assetsQueued = false;
        for (Asset asset : partnerClient.getAssets()) {
            if (!asset.isDownloaded(config.getAssetVersions())) {
                config.getRequestQueue().add(new AssetDownloadRequest(storage, asset,
                        config.getAssetListener(), config.getAssetErrorListener()).setTag(config.getContext()));
                assetsQueued = true;
            }
        }

        // Only when nothing of a kind was queued does the ready listener fire here; otherwise this
        // method does not call it.
        if (!modulesQueued) {
            config.getModuleReadyListener().onReady();
        }
        if (!assetsQueued) {
            config.getAssetsReadyListener().onReady();
        }
    }

    private File getZipFile(PartnerClientModule module) {
        // Shared by download and unpacking, so both use one path: module 12 maps to <files
        // dir>/modules/12.zip.
        return new File(AppStorage.getStorageDirectory(config.getContext()), "modules/" + module.getModuleID() + ".zip");
    }

    /**
     * Unpacks the downloaded zip into the module directory. Runs on a background thread.
     */
    public ModuleResult processModule(PartnerClientModule module) {
        File directory = ModuleRules.getModuleDirectory(module.getModuleID());
        File zipFile = getZipFile(module);
        try {
            // Deleting first drops files of the previous version that the new archive no longer
            // contains.
            delete(directory);
            directory.mkdirs();
            byte[] buffer = new byte[8192];
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    File file = new File(directory, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // Parent directories are created here because an entry may come without its
                    // directory entries.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        int count;
                        // read returns -1 at the end of the current entry, which ends the copy for
                        // this file.
                        while ((count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                    }
                }
            }
            // The archive is removed before the main-file check, so after a failed check it is
            // gone too.
            zipFile.delete();
            String main = module.getManifestObject().getMain();
            // The manifest's main file must exist as a regular file; otherwise the result is a
            // failure carrying this message.
            if (!new File(directory, main).isFile()) {
                throw new IOException("Main file " + main + " missing in module " + module.getModuleID());
            }
            return new ModuleResult(true, null, null);
        } catch (IOException e) {
            return new ModuleResult(false, e.getMessage(), e);
        }
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path; children go first because a
        // directory must be empty to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
