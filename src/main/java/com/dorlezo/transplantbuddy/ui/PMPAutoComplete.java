/*
 * Auto-complete text field that asks for the soft keyboard when it gains focus and switches its
 * horizontal padding between focused and unfocused dimension resources. It gives up focus when
 * Back is released. PMPClearAutoComplete holds one as its inner field.
 */
package com.dorlezo.transplantbuddy.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.dorlezo.transplantbuddy.R;

public class PMPAutoComplete extends androidx.appcompat.widget.AppCompatAutoCompleteTextView {

    public PMPAutoComplete(Context context) {
        super(context);
    }

    public PMPAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PMPAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focused) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);

            //Set padding when focused
            setFocusedPadding();
        } else {
            //Set padding when not focused
            setUnfocusedPadding();
        }
    }

    /**
     * Vertical padding is forced to zero in both states; only start and end padding come from
     * resources.
     */
    private void setFocusedPadding() {
        int paddingStart = getContext().getResources().getDimensionPixelSize(R.dimen.text_input_focused_padding_start);
        int paddingEnd = getContext().getResources().getDimensionPixelSize(R.dimen.text_input_focused_padding_end);
        setPadding(paddingStart, 0, paddingEnd, 0);
    }

    private void setUnfocusedPadding() {
        int paddingStart = getContext().getResources().getDimensionPixelSize(R.dimen.text_input_unfocused_padding_start);
        int paddingEnd = getContext().getResources().getDimensionPixelSize(R.dimen.text_input_unfocused_padding_end);
        setPadding(paddingStart, 0, paddingEnd, 0);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme sees the key before the keyboard does. Only the release of Back is consumed
        // to clear focus; the press still goes to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                clearFocus();
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

}
