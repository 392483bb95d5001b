/*
 * Text field that can take focus from a touch and, on each focus change, swaps its start and end
 * padding between two dimension resources while setting top and bottom padding to zero. Gaining
 * focus also asks the input method to show the keyboard. Releasing Back before the input method
 * sees it clears focus, which runs the unfocused padding path through onFocusChanged.
 */
package com.dorlezo.transplantbuddy.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.dorlezo.transplantbuddy.R;

/**
 * EditText with transition padding between focused and non focused state
 */
public class PMPEditText extends androidx.appcompat.widget.AppCompatEditText {


    public PMPEditText(Context context) {
        super(context);
        // Each of the three constructors sets this so a touch in touch mode can give the field
        // focus, which is what triggers onFocusChanged.
        setFocusableInTouchMode(true);
    }

    public PMPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusableInTouchMode(true);
    }

    public PMPEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusableInTouchMode(true);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if(focused){
            InputMethodManager inputMgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT is a request the input method may decline; the padding changes whether
            // or not the keyboard appears.
            inputMgr.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            setFocusedPadding();
        } else{
            setUnfocusedPadding();
        }
    }

    private void setFocusedPadding() {
        // setPadding replaces all four sides, so any top or bottom padding from layout XML becomes
        // 0 on every focus change.
        setPadding(getContext().getResources().getDimensionPixelSize(R.dimen.text_input_focused_padding_start), 0,
                getContext().getResources().getDimensionPixelSize(R.dimen.text_input_focused_padding_end),0);
    }

    private void setUnfocusedPadding() {
        setPadding(getContext().getResources().getDimensionPixelSize(R.dimen.text_input_unfocused_padding_start), 0,
                getContext().getResources().getDimensionPixelSize(R.dimen.text_input_unfocused_padding_end),0);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Releasing the back key unfocuses the field and consumes the event
            clearFocus();
            return true;
        }
        // Back key down events and every other key go to the default handling.
        return super.onKeyPreIme(keyCode, event);
    }
}
