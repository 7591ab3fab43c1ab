/*
 * Callback that receives the clicked navigation item and its position in the list.
 */
package com.cyretra.essenzaapp.listeners;

import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;

public interface ModuleClickListener {
    void onModuleClick(NavigationItem item, int position);
}
