package com.dorvobex.android.preferences;

/**
 * A theme: its style and the two colour resources shown for it in the picker; color1 also colours
 * the status and navigation bars.
 */
public class ThemeOption {

    private int style;
    private int color1;
    private int color2;

    public ThemeOption(int style, int color1, int color2) {
        this.style = style;
        this.color1 = color1;
        this.color2 = color2;
    }

    public int getStyle() {
        return style;
    }

    public int getColor1() {
        return color1;
    }

    public int getColor2() {
        return color2;
    }
}
