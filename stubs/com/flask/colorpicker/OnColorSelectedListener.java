package com.flask.colorpicker;

/**
 * Stand-in for com.flask.colorpicker's listener of a colour being chosen (see ColorPickerView).
 */
public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
