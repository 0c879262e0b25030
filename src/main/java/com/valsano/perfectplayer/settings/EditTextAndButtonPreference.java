package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * A text value edited in a dialog with a button beside the field (the logos folder and its
 * picker). The field and the button exist from construction, so the settings screen can wire the
 * button before the dialog opens.
 */
public class EditTextAndButtonPreference extends DialogPreference {
    private final EditText editText;
    private final ImageButton button;

    public EditTextAndButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setSingleLine(true);
        button = new ImageButton(context);
    }

    public EditText getEditTextView() {
        return editText;
    }

    public ImageButton getButton() {
        return button;
    }

    public String getValue() {
        return getPersistedString(null);
    }

    public void setValue(String value) {
        persistString(value);
    }

    @Override
    protected View onCreateDialogView() {
        for (View v : new View[]{editText, button}) {
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }
        LinearLayout layout = new LinearLayout(getContext());
        layout.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setText(getValue());
        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        String value = editText.getText().toString();
        if (positiveResult && callChangeListener(value)) {
            setValue(value);
        }
    }
}
