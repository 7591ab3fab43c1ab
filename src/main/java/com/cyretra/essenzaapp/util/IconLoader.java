package com.cyretra.essenzaapp.util;

import android.content.Context;
import android.widget.TextView;

import com.joanzapata.android.iconify.Iconify;

public class IconLoader {

    /**
     * Shows the Font Awesome icon "fa-name" in the text view; an unknown or null name leaves it empty.
     */
    public static void setIcon(Context context, TextView textView, String faName) {
        // Cleared first, so an unknown or null name never leaves the previous icon showing.
        textView.setText("");
        if (faName == null) {
            return;
        }
        try {
            // Iconify's constants use underscores, so "fa-user" becomes fa_user. An unknown name
            // throws IllegalArgumentException.
            Iconify.IconValue icon = Iconify.IconValue.valueOf(faName.replace('-', '_'));
            textView.setText(String.valueOf(icon.character()));
            Iconify.addIcons(textView);
        } catch (IllegalArgumentException e) {
            // Unknown icon name.
        }
    }
}
