/*
 * Dialog shown after a drug search. With no similar drugs it offers to report the missing drug by
 * email; otherwise it lists the similar drugs, and tapping one passes it to the host activity.
 * onCreate reads the list from the arguments, onAttach checks the host type, and onCreateDialog
 * builds one of the two layouts. Both share this fragment's onClick, which tells the positive
 * button apart from list positions.
 */
package com.dorlezo.transplantbuddy.medication;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.dorlezo.transplantbuddy.BaseDialogFragment;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.CmsUser;
import com.dorlezo.transplantbuddy.api.models.Drug;
import com.dorlezo.transplantbuddy.tracker.UserAction;

import java.sql.SQLException;
import java.util.ArrayList;

public class DrugListDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String ARG_ENTERED_DRUG = "entered_drug";
    public static final String ARG_SIMILAR_DRUGS = "similar_drugs";
    public static final String TAG = "DrugListDialog";

    /**
     * Read from the arguments in onCreate. onClick indexes it by the tapped list position.
     */
    private ArrayList<Drug> drugs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because of this check, a missing list fails at creation rather than later in
        // onCreateDialog.
        drugs = getArguments().getParcelableArrayList(ARG_SIMILAR_DRUGS);
        if (drugs == null) {
            throw new NullPointerException("ArrayList of Drugs must be passed in");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // onClick casts the activity to DrugSelectedListener, so the host type is checked here at
        // attach time.
        if (!(activity instanceof DrugSelectedListener)) {
            throw new ClassCastException("Activity must implement " + DrugSelectedListener.class.getSimpleName());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // No matches: the positive button sends the missing-drug email, and Cancel only records a
        // CANCEL action with the user tracker.
        if (drugs.isEmpty()) {
            String enteredDrug = getArguments().getString(ARG_ENTERED_DRUG);

            builder.setTitle(R.string.title_drug_missing)
                    .setPositiveButton(R.string.ok, this)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getTransplantApplication().getUserTracker().recordAction(UserAction.CANCEL);
                        }
                    })
                    .setMessage(getString(R.string.drug_missing_request, enteredDrug));

        } else {
            // The ArrayAdapter shows each drug by its toString. Items and the "missing" button
            // both go to onClick.
            ArrayAdapter<Drug> adapter =
                    new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, drugs);
            builder.setTitle(R.string.drug_did_you_mean)
                    .setPositiveButton(R.string.btn_drug_missing, this)
                    .setAdapter(adapter, this);
        }

        return builder.create();
    }

    /**
     * Builds an ACTION_SENDTO mailto intent whose subject and body contain the entered drug. The
     * body also holds the app name and the patient's first and last name.
     */
    void sendEmail() {
        String enteredDrug = getArguments().getString(ARG_ENTERED_DRUG);
        String firstname = "";
        String lastname = "";
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:info@health-portal.example"));
        // If loading the patient throws SQLException, the names stay empty strings and the email
        // is still sent.
        try {
            CmsUser cmsUser = getTransplantApplication().getAccountManager().getPatient().getCmsUser();
            firstname = cmsUser.getFirstName();
            lastname = cmsUser.getLastName();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.drug_missing_email_body, getString(R.string.app_name),
                enteredDrug, firstname, lastname));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.drug_missing_email_subject, enteredDrug));

        // Starts the mail activity straight away; no resolving activity is checked for first.
        startActivity(intent);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // BUTTON_POSITIVE is a negative constant, so it is checked first; list taps arrive as
        // positions 0 and up.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            sendEmail();
        } else if (which >= 0) {
            // Non-negative values mean the user selected a list item
            Drug selectedDrug = drugs.get(which);
            ((DrugSelectedListener) getActivity()).onDrugSelected(selectedDrug);
        }
    }

    /**
     * Puts the entered text and the similar-drug list into arguments so they survive re-creation
     * of the fragment.
     */
    public static DrugListDialogFragment newInstance(String enteredDrug, ArrayList<Drug> similarDrugs) {
        DrugListDialogFragment dialog = new DrugListDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ENTERED_DRUG, enteredDrug);
        args.putParcelableArrayList(ARG_SIMILAR_DRUGS, similarDrugs);
        dialog.setArguments(args);
        return dialog;
    }

    public interface DrugSelectedListener {
        void onDrugSelected(Drug drug);
    }
}
