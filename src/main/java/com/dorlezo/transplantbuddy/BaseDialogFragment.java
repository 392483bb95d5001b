package com.dorlezo.transplantbuddy;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs that need the application's services.
 */
public class BaseDialogFragment extends DialogFragment {

    public TransplantApplication getTransplantApplication() {
        return (TransplantApplication) requireContext().getApplicationContext();
    }
}
