/*
 * Shows the spirometer instructions screen before a test. For any test type other than PefFev1 it
 * shows an extra breathe-out instruction and plays an audio clip. The clip's position is kept in
 * currentPosition so playback survives pause and resume. Tapping the understood button stops the
 * clip, records the action and asks the host SpirometerActivity to show the blowing screen, so
 * this fragment must be hosted by that activity.
 */
package com.dorlezo.transplantbuddy.my_data.spirometer;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableFragment;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.zalsaren.spirobanksmartsdk.Device;

public class ReminderFragment extends TrackableFragment implements View.OnClickListener, MediaPlayer.OnCompletionListener {
    private MediaPlayer mp;
    /**
     * Playback offset in milliseconds, saved in onPause and restored in onResume; set to the
     * clip's duration when it ends so onResume does not play it again.
     */
    private int currentPosition;

    public ReminderFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reminder, container, false);
        view.findViewById(R.id.btnUnderstood).setOnClickListener(this);
        TextView instructions = (TextView)view.findViewById(R.id.breath_out_instruction);
        Bundle arguments = getArguments();

        // Without arguments neither branch runs, so the instruction keeps its layout visibility
        // and no audio plays.
        if(arguments != null) {
            String testType= arguments.getString(SpirometerActivity.TEST_TYPE);

            // Only PefFev1 hides the text and skips audio; a null type or any other value, such as
            // Fvc, shows the text and plays the clip.
            if(testType!=null && testType.equals(Device.TestType.PefFev1.name())) {
                instructions.setVisibility(View.GONE);
            }
            else {
                instructions.setVisibility(View.VISIBLE);

                // Created once and reused while it exists; onClick and onDetach set it back to
                // null after releasing it.
                if(mp == null) {
                    mp = MediaPlayer.create(getActivity(), R.raw.instructions);
                }
                if(mp.isPlaying() == false) {
                    mp.start();
                }
                mp.setOnCompletionListener(this);
            }
        }

        return view;
    }

    /**
     * Click on the understood button navigates to the patient test screen for blowing.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnUnderstood) {
            // The player is released only if it is still playing; otherwise onDetach releases it
            // later.
            if((mp != null) && (mp.isPlaying() == true)) {
                mp.stop();
                mp.release();
                mp = null;
                currentPosition = 0;
            }
            getTransplantApplication().getUserTracker().recordAction(UserAction.UNDERSTOOD);
            ((SpirometerActivity)getActivity()).showBlowingFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if((mp != null) && (mp.isPlaying() == true)) {
            mp.stop();
        }
        if(mp != null) {
            mp.release();
            mp = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if((mp != null) && (mp.isPlaying() == true)) {
            mp.pause();
            // Read after pausing so the saved offset matches where playback stopped.
            currentPosition=mp.getCurrentPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume after onCreateView the offset is 0, so the clip seeks back to its
        // start; after completion the offset equals the duration, the check fails and the clip
        // stays silent.
        if((mp != null) && (mp.getDuration() > currentPosition)) {
            mp.seekTo(currentPosition);
            mp.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        currentPosition = mediaPlayer.getDuration();
    }

    @Override
    public String toString() {
        return "SpirometerInstruction";
    }
}
