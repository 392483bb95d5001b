/*
 * Shows a spirometer measurement's results in a dialog that cannot be cancelled. newInstance packs
 * the measurement, the list of result keys to show and an upload flag into the arguments, and
 * onCreateView reads them back. When the list has keys, onCreateView builds one view per result
 * through the component factory; when the list is empty, it shows a thank-you title instead. On
 * every resume, if the results were uploaded and the loaded config flag is on, a missing
 * percent-predicted FEV1 or FVC value brings up an error dialog. Both buttons record an action and
 * finish the host activity, and the journal button also opens JournalActivity.
 */
package com.dorlezo.transplantbuddy.my_data.spirometer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableDialogFragment;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.ZalsarenMeasurement;
import com.dorlezo.transplantbuddy.calendar.journal.JournalActivity;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.utils.SingleDialog;
import com.dorlezo.transplantbuddy.ux_service.configuration.ZalsarenResultsDialogFragmentConfigLoader;

import java.util.ArrayList;
import java.util.List;

public class ResultsDialogFragment extends TrackableDialogFragment implements View.OnClickListener
{
	public final static String ARG_RESULTS_TO_SHOW = "results-to-show";
	public final static String ARG_RESULTS_UPLOADED = "results-uploaded";
	
	private ZalsarenMeasurement results;
	private boolean resultsUploaded;
	private final ZalsarenResultComponentFactory resultComponentFactory = new ZalsarenResultComponentFactory();
	private final ZalsarenResultsDialogFragmentConfigLoader configLoader = new ZalsarenResultsDialogFragmentConfigLoader();
	
	/**
	 * resultsToShow must not be null, since it is copied into a new ArrayList; the copy is needed
	 * because a Bundle stores only ArrayList string lists.
	 */
	public static ResultsDialogFragment newInstance (ZalsarenMeasurement spirometerMeasurement, List<String> resultsToShow, boolean resultsUploaded)
	{
		ResultsDialogFragment fragment = new ResultsDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(SpirometerActivity.ARG_RESULTS, spirometerMeasurement);
		args.putStringArrayList(ARG_RESULTS_TO_SHOW, new ArrayList<>(resultsToShow));
		args.putBoolean(ARG_RESULTS_UPLOADED, resultsUploaded);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_spirometer_results, container, false);
		
		// All three values come from the arguments set in newInstance, so creating the fragment
		// any other way leaves getArguments() null here.
		resultsUploaded = getArguments().getBoolean(ARG_RESULTS_UPLOADED);
		results = getArguments().getParcelable(SpirometerActivity.ARG_RESULTS);
		List<String> resultsToShow = getArguments().getStringArrayList(ARG_RESULTS_TO_SHOW);
		
		if (results != null)
		{
			// If the results, the key list or the activity is missing, the title and information
			// text keep their layout defaults; the buttons are still wired below.
			if ((resultsToShow != null) && (getActivity() != null))
			{
				if (resultsToShow.size() > 0)
				{
					LinearLayout resultsContainer = (LinearLayout)view.findViewById(R.id.llResultsContainer);
					// The factory takes the keys, the measurement and the container; each returned
					// component is then added in list order, so the on-screen order follows
					// resultsToShow.
					List<ZalsarenResultComponent> components = resultComponentFactory.createComponents(resultsToShow, results, getActivity(), resultsContainer);
					
					for (ZalsarenResultComponent component : components)
					{
						resultsContainer.addView(component.getView());
					}

					TextView tvInfo = (TextView)view.findViewById(R.id.tvInformation);
					tvInfo.setText(R.string.zalsaren_health_improve);
				}
				else
				{
					((TextView)view.findViewById(com.dorlezo.transplantbuddy.R.id.tvTitle)).setText(R.string.thank_you);
					((TextView)view.findViewById(com.dorlezo.transplantbuddy.R.id.tvTitle)).setAllCaps(true);
					
					TextView tvInfo = (TextView)view.findViewById(R.id.tvInformation);
					tvInfo.setText(R.string.zalsaren_recorded_successfully);
				}
			}
		}
		
		view.findViewById(R.id.btnAddJournal).setOnClickListener(this);
		view.findViewById(R.id.btnReturnToDashboard).setOnClickListener(this);
		
		// Leaves the dialog only through its two buttons, both of which finish the activity.
		setCancelable(false);
		
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The check runs on each resume, not only the first, so the error dialog can appear again
		// after the app returns to the foreground.
		checkPercentPredictedValues();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Window features must be requested before the dialog's content is set, which
		// DialogFragment does after onCreateDialog returns.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
	
	@Override
	public void onClick (View v)
	{
		// The cast requires the host to extend BaseActivity, which supplies the user tracker.
		BaseActivity activity = (BaseActivity) getActivity();
		
		if(v.getId() == R.id.btnAddJournal)
		{
			activity.getTransplantApplication().getUserTracker().recordAction(UserAction.ADD_NOTE);
			(getActivity()).finish();
			// finish() does not destroy the activity at once, so getActivity() still returns it
			// here to launch the journal.
			startActivity(new Intent(getActivity(), JournalActivity.class));
		}
		else if(v.getId() == R.id.btnReturnToDashboard)
		{
			activity.getTransplantApplication().getUserTracker().recordAction(UserAction.DONE);
			activity.finish();
		}
	}
	
	@Override
	public String toString()
	{
		return "SpirometerResult";
	}
	
	private void checkPercentPredictedValues()
	{
		if ((results != null) && resultsUploaded)
		{
			// The loaded flag enables the percent-predicted check; both percent values must be
			// non-null for the check to pass.
			boolean percentPredictedFlagEnabled = configLoader.loadConfig(getActivity());
			boolean percentPredictValuesPresent = (results.getPercentPredictedFev1() != null) && (results.getPercentPredictedFvc() != null);
			
			if (percentPredictedFlagEnabled && ! percentPredictValuesPresent)
			{
				SingleDialog.showErrorDialog(getContext(), R.string.percent_predicted_missing_calculation_data);
			}
		}
	}
}
