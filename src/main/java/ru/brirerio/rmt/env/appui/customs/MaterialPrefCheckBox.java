/*
 * A checkbox preference that, whichever constructor is used, runs init once the superclass is set
 * up. init hands itself and the attributes to Utils.setLayoutResource and builds its own
 * AppCompatCheckBox from the same attributes, which getCheckBox then returns.
 */
package ru.brirerio.rmt.env.appui.customs;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.widget.CheckBox;

import ru.brirerio.rmt.env.utils.Utils;

public class MaterialPrefCheckBox extends CheckBoxPreference {

    private CheckBox mCheckBox;

    public MaterialPrefCheckBox(final Context context) {
        super(context);
        init(context, null);
    }

    public MaterialPrefCheckBox(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaterialPrefCheckBox(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public MaterialPrefCheckBox(final Context context, final AttributeSet attrs, final int defStyle,
                                final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        Utils.setLayoutResource(context, this, attrs);
        mCheckBox = new AppCompatCheckBox(context, attrs);
        // The widget is given android.R.id.checkbox, the id CheckBoxPreference looks for in its
        // bound layout, and is enabled explicitly.
        mCheckBox.setId(android.R.id.checkbox);
        mCheckBox.setEnabled(true);
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }
}
