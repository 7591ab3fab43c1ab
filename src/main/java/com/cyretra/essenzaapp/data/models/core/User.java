package com.cyretra.essenzaapp.data.models.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The person using the app: an id, a name and data set by the modules, and the roles that decide
 * which modules they see. The role list is never empty: without a real role it holds "Unknown".
 */
public class User {

    /**
     * Placeholder that keeps the role list non-empty. It is dropped once a real role is held.
     */
    public static final String UNKNOWN_ROLE = "Unknown";

    private String id;
    private String name;
    private Map<String, String> data = new HashMap<>();
    private ArrayList<String> roleList = new ArrayList<>();

    /**
     * Has no id or name, and holds only the Unknown role.
     */
    public static User getDefaultUser() {
        User user = new User();
        user.ensureRoleListPopulated();
        return user;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the map itself, not a copy. Writes to it bypass setData's rule that null removes.
     */
    public Map<String, String> getData() {
        return data;
    }

    /** Sets one data entry; a null value removes it. */
    public void setData(String key, String value) {
        if (value == null) {
            data.remove(key);
        } else {
            data.put(key, value);
        }
    }

    /**
     * Returns the list itself. Edits made through it bypass the Unknown rule until the list is
     * next normalized.
     */
    public ArrayList<String> getRoleList() {
        return roleList;
    }

    public void setRoleList(List<String> roles) {
        // Copies the roles, so later changes to the caller's list do not reach the user. Null or
        // empty input gives [Unknown].
        roleList = roles == null ? new ArrayList<String>() : new ArrayList<>(roles);
        ensureRoleListPopulated();
    }

    public void ensureRoleListPopulated() {
        if (roleList == null) {
            roleList = new ArrayList<>();
        }
        if (roleList.isEmpty()) {
            roleList.add(UNKNOWN_ROLE);
        }
    }

    /** Adds and removes roles (either list may be null); "Unknown" stays only while no other role is held. */
    public void addRemoveUserRoles(List<String> rolesToAdd, List<String> rolesToRemove) {
        // Normalizes first, so a list emptied through getRoleList() still ends with a defined
        // role.
        ensureRoleListPopulated();
        if (rolesToAdd != null) {
            for (String role : rolesToAdd) {
                // Skips duplicates, so each role is held once.
                if (!roleList.contains(role)) {
                    roleList.add(role);
                }
            }
        }
        if (rolesToRemove != null) {
            roleList.removeAll(rolesToRemove);
        }
        // Example: [Unknown] after adding [Admin] becomes [Unknown, Admin], then [Admin]. Removing
        // every real role empties the list, and the next line refills it.
        if (roleList.size() > 1) {
            roleList.remove(UNKNOWN_ROLE);
        }
        ensureRoleListPopulated();
    }

    /**
     * A role in deny excludes the user. With no grant and no view roles everyone is admitted,
     * else the user needs a role in grant or view.
     */
    public boolean isInRoles(List<String> grant, List<String> deny, List<String> view) {
        // Example: grant [A], deny [B], view null. Roles [A] give true, [A, B] give false and [C]
        // gives false. With every list null or empty, the result is true.
        boolean open = (grant == null || grant.isEmpty()) && (view == null || view.isEmpty());
        boolean admitted = open;
        // The loop keeps going after a match, so a denied role anywhere in the list still wins.
        for (String role : roleList) {
            if (deny != null && deny.contains(role)) {
                return false;
            }
            if ((grant != null && grant.contains(role)) || (view != null && view.contains(role))) {
                admitted = true;
            }
        }
        return admitted;
    }
}
