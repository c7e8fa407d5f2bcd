/*
 * Maps the integer keys 1 to 5 to ThemeOption entries, each holding a style and two color
 * resources, and applies the selected one to an activity. A static int holds the selection,
 * written by setSelectedTheme and read by setTheme, which looks it up in the shared map. setTheme
 * sets the activity style and, on Lollipop and later, paints the navigation and status bars with
 * the option's first color. The selection starts at 0, which has no entry, so a key from 1 to 5
 * must be set before setTheme runs.
 */
package com.dorvobex.android.theme;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;

import com.dorvobex.R;
import com.dorvobex.android.preferences.ThemeOption;

import java.util.HashMap;

public class ThemeFactory {
    /**
     * One map shared by the whole process and filled once by the static block below, so every
     * activity sees the same key-to-option table.
     */
    private static HashMap<Integer, ThemeOption> themes = new HashMap<>();

    static {
        themes.put(1, new ThemeOption(R.style.MaterialDesignIndigo, R.color.colorPrimaryDarkIndigo, R.color.backgroundLight));
        themes.put(2, new ThemeOption(R.style.MaterialDesignPink, R.color.colorPrimaryDarkPink, R.color.backgroundLight));
        themes.put(3, new ThemeOption(R.style.MaterialDesignGreen, R.color.colorPrimaryDarkGreen, R.color.backgroundLight));
        themes.put(4, new ThemeOption(R.style.MaterialDesignRed, R.color.colorPrimaryDarkRed, R.color.backgroundLight));
        themes.put(5, new ThemeOption(R.style.MaterialDesignPurple, R.color.colorPrimaryDarkPurple, R.color.backgroundLight));
    }

    private static int theme;

    public static void setSelectedTheme(int selectedTheme) {
        theme = selectedTheme;
    }

    public static int getSelectedTheme() {
        return theme;
    }

    public static void setTheme(AppCompatActivity activity) {
        ThemeOption themeOption = themes.get(theme);

        activity.setTheme(themeOption.getStyle());

        // setNavigationBarColor and setStatusBarColor exist only from API 21, so older devices get
        // the style alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setNavigationBarColor(activity.getResources().getColor(themeOption.getColor1()));
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(themeOption.getColor1()));
        }
    }

    /**
     * Returns the live map rather than a copy, so a caller that changes it also changes what
     * setTheme finds.
     */
    public static HashMap<Integer, ThemeOption> getThemes() {
        return themes;
    }
}
