package com.solvivel.soyluna;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes read from the current theme's attributes.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The colour of a theme attribute (for example colorPrimary), or 0 when the theme has none.
     */
    public static int getThemeColor(Context context, int attrId)
    {
        TypedArray array = context.obtainStyledAttributes(new int[] { attrId });
        // 0 is the default, so a missing attribute and one set to transparent black read the same.
        int color = array.getColor(0, 0);

        array.recycle();

        return color;
    }

    /**
     * The resource id that a theme attribute references (for example ?attr/toolbar_theme), or 0.
     */
    public static int getThemeResId(Context context, int attrId)
    {
        TypedValue value = new TypedValue();

        // resolveRefs is false, so a reference attribute is not followed and its target id stays
        // in data.
        if (!context.getTheme().resolveAttribute(attrId, value, false))
            return 0;

        // Any other value type gives its resourceId, which can be 0.
        return (value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId);
    }

    public static Context createThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of a (themed) context: the colour of active controls.
     */
    public static int getPrimaryTextColor(Context themed)
    {
        TypedArray array = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // White when the theme sets no primary text colour.
        int color = array.getColor(0, Color.WHITE);

        array.recycle();

        return color;
    }

    /**
     * activeColor dimmed by the theme's disabled alpha: the colour of controls that are off.
     */
    public static int getInactiveColor(Context themed, int activeColor)
    {
        TypedArray array = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha = array.getFloat(0, 0.5f);

        array.recycle();

        // Only alpha is scaled: an opaque colour (alpha 255) with a disabled alpha of 0.5 comes
        // back at alpha 128 (127.5 rounded).
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
