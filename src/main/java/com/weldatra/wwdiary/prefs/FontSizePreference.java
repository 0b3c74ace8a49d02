/*
 * Dialog preference for a text size. The dialog shows a sample message in the app font at the
 * stored size, and a seek bar resizes the sample live as it moves. Only a confirmed dialog stores
 * the bar's progress as an int.
 */
package com.weldatra.wwdiary.prefs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;

public class FontSizePreference extends DialogPreference {

    /**
     * Used as the preference default and as the fallback whenever nothing is stored yet.
     */
    public static final int default_value = 22;

    private SeekBar size;

    public FontSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDefaultValue(default_value);
        setDialogTitle(R.string.preference_dialog_title_font_size);
        setDialogLayoutResource(R.layout.font_size_picker);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        final TextView message = (TextView) view.findViewById(R.id.message);
        message.setTypeface(WWDiary.getFont());
        // TextView.setTextSize with one argument takes scaled pixels, so the stored int is a size
        // in sp.
        message.setTextSize(getPersistedInt(default_value));

        size = (SeekBar) view.findViewById(R.id.size);
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                message.setTextSize(progress);
            }
        });

        // Starts the bar at the stored size. A value above the bar's maximum, which comes from the
        // layout, is clamped to it.
        size.setProgress(getPersistedInt(default_value));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Stored only when the dialog was confirmed; cancel or back keeps the stored size.
        if (positiveResult) {
            persistInt(size.getProgress());
        }
    }
}
