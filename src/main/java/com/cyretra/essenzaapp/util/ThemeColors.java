/*
 * Resolves theme colours as ARGB ints: most getters ask color for a named setting of the payload's
 * partner client, such as "theme.primaryColor", and fall back to a colour resource when the
 * payload isn't ready, has no partner client, or the setting is missing or empty. getDefaultColor
 * and getDefaultLoadingColor always read their resources. init must run before any getter, since
 * every resource lookup uses the stored context. Further helpers build pressed-state selectors and
 * adjust colours.
 */
package com.cyretra.essenzaapp.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;

import com.cyretra.essenzaapp.data.manager.DataManager;

import org.sofe.mobileup.R;

/**
 * Theme colours: the partner client's "theme.<name>Color" setting when the payload has it, else the
 * default of res/values/colors.xml. The two default colours are always the built-in ones.
 */
public class ThemeColors {

    /**
     * State sets for the selectors; the empty ANY set matches every state.
     */
    private static final int[] PRESSED = {android.R.attr.state_pressed};
    private static final int[] ANY = {};

    /**
     * Set by init; every resource lookup goes through it.
     */
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    private static int color(String name, int defaultResId) {
        if (DataManager.isPayloadReady() && DataManager.getPayload().getPartnerClient() != null) {
            // The key is built from the colour name: "loadingIndicator" gives
            // "theme.loadingIndicatorColor".
            String value = DataManager.getPayload().getPartnerClient().getSettingValue("theme." + name + "Color");
            if (value != null && !value.isEmpty()) {
                // Parsed with Color.parseColor: "#336699" gives 0xFF336699.
                return Color.parseColor(value);
            }
        }
        return context.getResources().getColor(defaultResId);
    }

    public static int getPrimaryColor() { return color("primary", R.color.primary); }

    public static int getDefaultColor() { return context.getResources().getColor(R.color.default_color); }

    public static int getDefaultLoadingColor() { return context.getResources().getColor(R.color.default_loading); }

    public static int getLoadingColor() { return color("loading", R.color.loading); }

    public static int getLoadingIndicatorColor() { return color("loadingIndicator", R.color.loading_indicator); }

    public static int getHomeBackgroundColor() { return color("homeBackground", R.color.home_background); }

    public static int getBackgroundColor() { return color("background", R.color.background); }

    public static int getReverseBackgroundColor() { return color("reverseBackground", R.color.reverse_background); }

    public static int getForegroundColor() { return color("foreground", R.color.foreground); }

    public static int getReverseForegroundColor() { return color("reverseForeground", R.color.reverse_foreground); }

    public static int getBadgeBackgroundColor() { return color("badgeBackground", R.color.badge_background); }

    public static int getBadgeReverseBackgroundColor() { return color("badgeReverseBackground", R.color.badge_reverse_background); }

    public static int getBadgeForegroundColor() { return color("badgeForeground", R.color.badge_foreground); }

    public static int getBadgeReverseForegroundColor() { return color("badgeReverseForeground", R.color.badge_reverse_foreground); }

    public static int getBadgeTextColor() { return color("badgeText", R.color.badge_text); }

    public static int getActionbarIconColor() { return color("actionbarIcon", R.color.actionbar_icon); }

    public static int getWalkthroughBackgroundColor() { return color("walkthroughBackground", R.color.walkthrough_background); }

    public static int getPageIndicatorFillColor() { return color("pageIndicatorFill", R.color.page_indicator_fill); }

    public static int getPageIndicatorColor() { return color("pageIndicator", R.color.page_indicator); }

    public static int getExitButtonBackgroundColor() { return color("exitButtonBackground", R.color.exit_button_background); }

    public static int getExitButtonTextColor() { return color("exitButtonText", R.color.exit_button_text); }

    public static int getButtonBackgroundColor() { return color("buttonBackground", R.color.button_background); }

    public static int getButtonTextColor() { return color("buttonText", R.color.button_text); }

    public static ColorStateList createTextColorSelector(int normal, int pressed) {
        // The first matching state set wins, so PRESSED must come before the catch-all ANY or the
        // pressed colour would never show.
        return new ColorStateList(new int[][]{PRESSED, ANY}, new int[]{pressed, normal});
    }

    public static StateListDrawable createBackgroundSelector(int normal, int pressed) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(PRESSED, new ColorDrawable(pressed));
        // Added after PRESSED for the same reason: the catch-all would otherwise match a pressed
        // button too.
        drawable.addState(ANY, new ColorDrawable(normal));
        return drawable;
    }

    public static RippleDrawable createRippleBackground(int normal, int pressed) {
        // A ripple in the pressed colour over a solid background of the normal colour, with no
        // mask layer.
        return new RippleDrawable(ColorStateList.valueOf(pressed), new ColorDrawable(normal), null);
    }

    public static int resolveColor(int color) {
        // Forces full opacity: 0x00336699 becomes 0xFF336699.
        return color | 0xFF000000;
    }

    public static int scaleColor(int color, float factor) {
        // Keeps alpha and multiplies each channel, truncating: a factor of 0.5 turns (200, 101,
        // 50) into (100, 50, 25).
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }
}
