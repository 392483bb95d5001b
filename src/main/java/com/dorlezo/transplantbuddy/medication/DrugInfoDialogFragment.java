/*
 * Dialog that shows one Drug's purpose, information, formulation type and picture, with the drug
 * name as title. newInstance puts the Drug in the fragment arguments, and onCreateDialog reads it
 * back and builds an AlertDialog around an inflated layout. The picture is fetched through the
 * application-wide Volley ImageLoader.
 */
package com.dorlezo.transplantbuddy.medication;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.models.Drug;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;

public class DrugInfoDialogFragment extends DialogFragment {
    public static final String ARG_PARCELLED_DRUG = "drug";
    public static final String TAG = "drug-info";
    /**
     * Taken from the VolleySingleton when the fragment is created, using the application context,
     * not the activity.
     */
    private final ImageLoader imageLoader = VolleySingleton.getInstance(TransplantApplication.getInstance()).getImageLoader();

    /**
     * The framework re-creates fragments through this no-argument constructor, so data travels
     * only through the arguments Bundle.
     */
    public DrugInfoDialogFragment() {
        // Required empty public constructor
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must hold a Drug under ARG_PARCELLED_DRUG, as newInstance provides.
        final Drug drug = getArguments().getParcelable(ARG_PARCELLED_DRUG);
        // Inflated with a null parent because AlertDialog.setView attaches the view itself.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_drug_info, null);
        ((TextView) rootView.findViewById(R.id.tvPurpose)).setText(drug.getPurpose());
        ((TextView) rootView.findViewById(R.id.tvInformation)).setText(drug.getInformation());
        ((TextView) rootView.findViewById(R.id.tvFormulationType)).setText(drug.getFormulationType());

        NetworkImageView drugImage = (NetworkImageView) rootView.findViewById(R.id.imgDrug);
        // NetworkImageView downloads the picture URL through the shared loader.
        drugImage.setImageUrl(drug.getPicture(), imageLoader);

        // The OK button has no listener, so pressing it just dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setView(rootView)
                .setTitle(drug.getName())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * @return A new instance of fragment DrugInfoDialogFragment.
     */
    public static DialogFragment newInstance(Drug drug) {
        // Declared as DialogFragment, so callers get the base type.
        DialogFragment dialog = new DrugInfoDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(DrugInfoDialogFragment.ARG_PARCELLED_DRUG, drug);
        dialog.setArguments(args);
        return dialog;
    }
}
