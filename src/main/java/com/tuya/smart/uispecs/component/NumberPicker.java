package com.tuya.smart.uispecs.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The framework's number picker, with its values shown through a formatter and typing turned off on
 * request.
 */
public class NumberPicker extends android.widget.NumberPicker {
    /**
     * Extends the framework's formatter, so its instances go straight into setFormatter.
     */
    public interface Formatter extends android.widget.NumberPicker.Formatter {
    }

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The value can then only be scrolled, not typed.
     */
    public void disableInput() {
        // With descendant focus blocked, the inner text field cannot take focus, so no keyboard
        // opens.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }
}
