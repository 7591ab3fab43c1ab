package com.cyretra.essenzaapp.data.models.modules;

/** A module's manifest: the page the module starts with. */
public class ManifestObject {

    private String main;

    /**
     * Path of the page the module opens first. It is null when not set.
     */
    public String getMain() {
        return main;
    }
}
