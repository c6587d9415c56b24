// Stand-in for the modified material-dialogs build that no registry serves,
// handing the dialog to the support library's AlertDialog.
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * The library's MaterialDialog builds its own Dialog layout. This stub instead fills a
 * support-library AlertDialog with plain platform views, and AlertDialog closes the dialog after
 * any of its buttons' listeners runs.
 */
public class MaterialDialog extends AlertDialog
{
    public interface SingleButtonCallback
    {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface InputCallback
    {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    public interface ListCallback
    {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface ListCallbackSingleChoice
    {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    private SeekBar seekBar;

    private MaterialDialog(Context context)
    {
        super(context);
    }

    /** The slider's progress counted from the seekbar minimum (callers add the minimum back). */
    public int getCurrentProgress()
    {
        return seekBar != null ? seekBar.getProgress() : 0;
    }

    public static class Builder
    {
        private final Context context;
        private CharSequence title, content, positiveText, negativeText, neutralText;
        private SingleButtonCallback onPositive, onNeutral;
        private CharSequence inputHint, inputPrefill;
        private boolean allowEmptyInput = true;
        private InputCallback inputCallback;
        private int inputMin = -1, inputMax = -1;
        private int inputType = InputType.TYPE_CLASS_TEXT;
        private CharSequence[] items;
        private ListCallback listCallback;
        private ListCallbackSingleChoice singleChoiceCallback;
        private int selectedIndex = -1;
        private boolean hasSeekbar;
        private int seekMin, seekMax, seekProgress;
        private String numberFormat = "%d";

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder title(int res) { return title(context.getText(res)); }
        public Builder title(CharSequence text) { title = text; return this; }
        public Builder content(int res) { return content(context.getText(res)); }
        public Builder content(CharSequence text) { content = text; return this; }
        public Builder positiveText(int res) { return positiveText(context.getText(res)); }
        public Builder positiveText(CharSequence text) { positiveText = text; return this; }
        public Builder negativeText(int res) { return negativeText(context.getText(res)); }
        public Builder negativeText(CharSequence text) { negativeText = text; return this; }
        public Builder neutralText(int res) { return neutralText(context.getText(res)); }
        public Builder neutralText(CharSequence text) { neutralText = text; return this; }
        public Builder onPositive(SingleButtonCallback callback) { onPositive = callback; return this; }
        public Builder onNeutral(SingleButtonCallback callback) { onNeutral = callback; return this; }

        public Builder input(CharSequence hint, CharSequence prefill, InputCallback callback)
        {
            return input(hint, prefill, true, callback);
        }

        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmpty, InputCallback callback)
        {
            inputHint = hint;
            inputPrefill = prefill;
            allowEmptyInput = allowEmpty;
            inputCallback = callback;
            return this;
        }

        /** Allowed length of the input text. */
        public Builder inputRange(int min, int max) { inputMin = min; inputMax = max; return this; }
        public Builder inputType(int type) { inputType = type; return this; }
        public Builder items(CharSequence... list) { items = list; return this; }
        public Builder items(int arrayRes) { return items(context.getResources().getTextArray(arrayRes)); }
        public Builder itemsCallback(ListCallback callback) { listCallback = callback; return this; }

        public Builder itemsCallbackSingleChoice(int selected, ListCallbackSingleChoice callback)
        {
            selectedIndex = selected;
            singleChoiceCallback = callback;
            return this;
        }

        public Builder seekbar(int min, int max, int progress)
        {
            hasSeekbar = true;
            seekMin = min;
            seekMax = max;
            seekProgress = progress;
            return this;
        }

        /** Accepted for the callers; the value label uses progressNumberFormat only. */
        public Builder progressPercentFormat(NumberFormat format) { return this; }

        /** Format of the value label next to the slider, e.g. "%d" or "%d ms". */
        public Builder progressNumberFormat(String format) { numberFormat = format; return this; }

        public MaterialDialog build()
        {
            final MaterialDialog dialog = new MaterialDialog(context);
            if (title != null) dialog.setTitle(title);

            final int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            boolean hasCustom = inputCallback != null || hasSeekbar || items != null;
            if (!hasCustom && content != null) dialog.setMessage(content);
            if (hasCustom && content != null)
            {
                TextView text = new TextView(context);
                text.setText(content);
                addPadded(root, text, pad);
            }

            EditText edit = null;
            if (inputCallback != null)
            {
                edit = new EditText(context);
                edit.setInputType(inputType);
                edit.setHint(inputHint);
                if (inputPrefill != null) edit.setText(inputPrefill);
                addPadded(root, edit, pad);
            }

            if (hasSeekbar)
            {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                final SeekBar bar = new SeekBar(context);
                final TextView label = new TextView(context);
                int range = Math.max(0, seekMax - seekMin);
                bar.setMax(range);
                bar.setProgress(Math.min(range, Math.max(0, seekProgress - seekMin)));
                label.setText(String.format(numberFormat, seekMin + bar.getProgress()));
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        label.setText(String.format(numberFormat, seekMin + progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                row.addView(bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                row.addView(label);
                dialog.seekBar = bar;
                addPadded(root, row, pad);
            }

            if (items != null)
            {
                final ListView list = new ListView(context);
                final CharSequence[] texts = items;
                if (singleChoiceCallback != null)
                {
                    list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, texts));
                    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    if (selectedIndex >= 0) list.setItemChecked(selectedIndex, true);
                    list.setOnItemClickListener((parent, view, position, id) -> {
                        if (singleChoiceCallback.onSelection(dialog, view, position, texts[position])) dialog.dismiss();
                    });
                }
                else
                {
                    list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, texts));
                    list.setOnItemClickListener((parent, view, position, id) -> {
                        if (listCallback != null) listCallback.onSelection(dialog, view, position, texts[position]);
                        dialog.dismiss();
                    });
                }
                root.addView(list);
            }

            if (hasCustom) dialog.setView(root);

            final EditText input = edit;
            CharSequence positive = positiveText != null ? positiveText
                    : (input != null ? context.getText(android.R.string.ok) : null);
            if (positive != null)
            {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive, (d, w) -> {
                    if (input != null)
                    {
                        int length = input.getText().length();
                        boolean inRange = inputMin < 0 || (length >= inputMin && (inputMax < 0 || length <= inputMax));
                        // The library keeps the positive button disabled while the input is empty
                        // (when allowEmpty is false) or while its length is outside inputRange. In
                        // this stub the button stays enabled, so such input closes the dialog
                        // without reaching inputCallback, and onPositive still runs. For example,
                        // with inputRange(2, 10), a one-character entry skips onInput.
                        if (inRange && (allowEmptyInput || length > 0)) inputCallback.onInput(dialog, input.getText());
                    }
                    if (onPositive != null) onPositive.onClick(dialog, DialogAction.POSITIVE);
                });
            }
            if (neutralText != null)
            {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, (d, w) -> {
                    if (onNeutral != null) onNeutral.onClick(dialog, DialogAction.NEUTRAL);
                });
            }
            if (negativeText != null)
            {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, (d, w) -> { });
            }
            return dialog;
        }

        public MaterialDialog show()
        {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }

        private static void addPadded(LinearLayout root, View view, int pad)
        {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(pad, pad / 2, pad, 0);
            root.addView(view, lp);
        }
    }
}
