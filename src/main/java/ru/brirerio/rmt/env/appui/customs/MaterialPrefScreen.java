/*
 * A plain preference whose four constructors all call init after the superclass constructor. init
 * only passes the context, this preference and the attributes to Utils.setLayoutResource, so the
 * layout is chosen there.
 */
package ru.brirerio.rmt.env.appui.customs;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import ru.brirerio.rmt.env.utils.Utils;

public class MaterialPrefScreen extends Preference {

    public MaterialPrefScreen(final Context context) {
        super(context);
        init(context, null);
    }

    public MaterialPrefScreen(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaterialPrefScreen(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public MaterialPrefScreen(final Context context, final AttributeSet attrs, final int defStyle,
                              final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs);
    }

    /**
     * The one-argument constructor calls this with null attrs.
     */
    private void init(final Context context, final AttributeSet attrs) {
        Utils.setLayoutResource(context, this, attrs);
    }
}
