package com.mivorio.dev24957.app175583;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute points at, or 0 when the theme lacks it. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context wrapTheme(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The colour an attribute resolves to, or 0 when the theme lacks it. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    public static int resolveColor(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    /** The theme's accent, which tints controls. */
    public static int getControlColor(Context context) {
        return getThemeColor(context, R.attr.colorAccent);
    }

    /** The theme's icon colour (colorControlNormal), else the given default. */
    public static int getIconColor(Context context, int defaultColor) {
        int color = getThemeColor(context, R.attr.colorControlNormal);
        return color != 0 ? color : defaultColor;
    }
}
