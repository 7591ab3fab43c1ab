package com.cyretra.essenzaapp.data.models.modules;

import java.util.List;

/** Who may see a module: the roles granted, denied and allowed to view it. */
public class RoleObject {

    /**
     * Each list may be null, and User.isInRoles treats null like empty.
     */
    private List<String> grant;
    private List<String> deny;
    private List<String> view;

    public List<String> getGrant() {
        return grant;
    }

    public List<String> getDeny() {
        return deny;
    }

    public List<String> getView() {
        return view;
    }
}
