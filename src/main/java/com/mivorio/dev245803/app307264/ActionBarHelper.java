/*
 * Static helpers that screens call while building their action bar: setup picks which parts show,
 * applyThemeColor paints the bar with the colour from getThemeColor, and getAppTitle supplies the
 * label text. No state is kept between calls.
 */
package com.mivorio.dev245803.app307264;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up shared by the station screens: logo, theme colour and app title.
 */
public final class ActionBarHelper {

    /**
     * Decides whether a screen's action bar shows the logo instead of the icon.
     */
    public static class ListActionHelper {

        /**
         * The answer depends only on whether the application declares a logo (a non-zero resource
         * id); screenKey is not read, so every screen gets the same answer.
         */
        public boolean shouldUseLogo(Context context, String screenKey) {
            return context.getApplicationInfo().logo != 0;
        }
    }

    /**
     * Suppressed because Resources.getColor(int) is deprecated in favour of the theme-aware
     * overload.
     */
    @SuppressWarnings("deprecation")
    public static int getThemeColor(Context context) {
        return context.getResources().getColor(R.color.theme_color);
    }

    /**
     * Shows home, title and (if useLogo) the logo, without the up affordance; hides the bar for a
     * splash screen.
     */
    public static void setup(ActionBar bar, boolean splash, boolean useLogo) {
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayUseLogoEnabled(useLogo);
        bar.setDisplayShowTitleEnabled(true);
        // Up is turned off even when home shows, so tapping the icon gives no back navigation.
        bar.setDisplayHomeAsUpEnabled(false);
        if (splash) {
            bar.hide();
        }
    }

    /** Paints the bar in the given colour; a null bar is ignored. */
    public static void applyThemeColor(ActionBar bar, int color) {
        if (bar != null) {
            bar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /**
     * Menu items not handled by the activity; every shared item already is, so this returns false.
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        return false;
    }

    /** The application label; themeColor is not used. */
    public static String getAppTitle(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
