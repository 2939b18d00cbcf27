package com.flask.colorpicker.builder;

import android.content.DialogInterface;

/**
 * Stand-in for com.flask.colorpicker's positive-button listener (see ColorPickerDialogBuilder).
 */
public interface ColorPickerClickListener {
    void onClick(DialogInterface d, int lastSelectedColor, Integer[] allColors);
}
