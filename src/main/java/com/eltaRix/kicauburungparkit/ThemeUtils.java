package com.eltaRix.kicauburungparkit;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The attribute's data after following references; for a colour attribute, the colour itself.
     * Whether the theme sets the attribute is not checked.
     */
    static int resolveColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();

        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The resource id an attribute points at, 0 when the theme doesn't set it.
     */
    static int resolveThemeAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue();

        // The boolean from resolveAttribute tells an unset attribute apart from one that is set.
        return (context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0);
    }

    /**
     * The context's theme with the given theme laid over it.
     */
    static Resources.Theme resolveTheme(final Context context, final int themeId) {
        final Resources.Theme theme = context.getResources().newTheme();

        // Copying first keeps every attribute of the context's theme; applyStyle with force true
        // then lets themeId win where both set one.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    static int readColor(final Resources.Theme theme) {
        final TypedArray array = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // White when the theme gives no primary text colour.
        final int color = array.getColor(0, Color.WHITE);

        // Recycled once read; the array must not be used after this.
        array.recycle();
        return color;
    }

    /**
     * The colour halfway to the theme's primary colour: the colour dimmed on that background.
     */
    static int blendColor(final Resources.Theme theme, final int color) {
        final TypedArray array = theme.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        // Black when the theme sets no colorPrimary.
        final int background = array.getColor(0, Color.BLACK);

        array.recycle();
        // Ratio 0.5 takes each channel halfway: white blended with black gives 0xFF7F7F7F.
        return ColorUtils.blendARGB(color, background, 0.5f);
    }
}
