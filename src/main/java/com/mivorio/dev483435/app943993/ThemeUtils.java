package com.mivorio.dev483435.app943993;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The colour a theme attribute gives (a colour list's default colour), or 0 if it has none. */
    static int resolveColor(Context context, int attr)
    {
        // Recycled in finally so the TypedArray is returned even if reading throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});

        try
        {
            // 0 is transparent black, so it cannot be told apart from an attribute really set to
            // that colour.
            return values.getColor(0, 0);
        }
        finally
        {
            values.recycle();
        }
    }

    /** The resource a theme attribute points to, such as a style, or 0 if the theme lacks it. */
    static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With true, references are followed to the end. A plain value with no resource behind it
        // also gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Lays the theme over the given context; resources still come from that context.
     */
    static Context createThemeContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the given (themed) context. */
    static int getForegroundColor(Context context)
    {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour with the theme's disabled alpha, for controls that are switched off. */
    static int getMutedColor(Context context, int color)
    {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});

        try
        {
            // Only alpha is scaled. With disabledAlpha 0.5 and alpha 255, the result alpha is
            // round(127.5) = 128. 0.5 is used when the theme lacks the attribute.
            return Color.argb(Math.round(values.getFloat(0, 0.5f) * Color.alpha(color)), Color.red(color), Color.green(color), Color.blue(color));
        }
        finally
        {
            values.recycle();
        }
    }
}
