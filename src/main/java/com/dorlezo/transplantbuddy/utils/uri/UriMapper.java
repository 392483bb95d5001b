/*
 * A process-wide lookup from link keys to UriTarget objects, each of which builds the Intent that
 * opens one screen. init builds the single instance once, resolving every key from string
 * resources with the given Context; UriResolver then asks getUriMapper for the target named in an
 * incoming link. Keys for activities map to small anonymous UriTarget classes, some of which add
 * an EXTRA_INTENT value taken from the target activity's constants. Keys for fragments map to
 * fragment objects created here, which must themselves be UriTarget values to be stored in this
 * map. init has to run before any link is resolved.
 */
package com.dorlezo.transplantbuddy.utils.uri;

import android.content.Context;
import android.content.Intent;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.add_friend.AddFriendActivity;
import com.dorlezo.transplantbuddy.add_friend.FriendsFragment;
import com.dorlezo.transplantbuddy.bluetooth.device_list.DeviceListFragment;
import com.dorlezo.transplantbuddy.calendar.AppointmentActivity;
import com.dorlezo.transplantbuddy.calendar.CalendarFragment;
import com.dorlezo.transplantbuddy.calendar.journal.JournalActivity;
import com.dorlezo.transplantbuddy.home.HomeFragment;
import com.dorlezo.transplantbuddy.medication.MedicationFragment;
import com.dorlezo.transplantbuddy.medication.edit.UpdateMedicationActivity;
import com.dorlezo.transplantbuddy.more.MoreFragment;
import com.dorlezo.transplantbuddy.my_data.MyDataFragment;
import com.dorlezo.transplantbuddy.my_data.add_data.AddDataActivity;
import com.dorlezo.transplantbuddy.my_data.breathlessness.AddBreathlessnessActivity;
import com.dorlezo.transplantbuddy.my_data.pulse_ox.PulseOxActivity;
import com.dorlezo.transplantbuddy.my_data.spirometer.SpirometerActivity;
import com.dorlezo.transplantbuddy.my_profile.MyProfileActivity;
import com.dorlezo.transplantbuddy.settings.SettingsActivity;
import com.dorlezo.transplantbuddy.tasks.TasksFragment;

import java.util.HashMap;
import java.util.Map;

public class UriMapper {
    /**
     * The single shared instance, null until init runs; getUriMapper returns null before then.
     */
    private static UriMapper uriMapper;

    /**
     * Keys are the resolved resource strings. If two resources resolve to the same text, the later
     * put replaces the earlier target.
     */
    private Map<String, UriTarget> targets = new HashMap<>();

    /**
     * Initialize all possible mappings from Uris to their respective activities in the Application
     */
    private UriMapper(Context context) {
        // Fragment targets are created once here, and the same instances are returned on every
        // lookup for as long as this mapper lives.
        targets.put(context.getString(R.string.uri_dashboard), HomeFragment.newInstance());
        targets.put(context.getString(R.string.uri_profile), new UriTarget() {
            @Override
            public Intent createIntent(Context context) {
                return new Intent(context, MyProfileActivity.class);
            }
        });
        targets.put(context.getString(R.string.uri_my_data), new MyDataFragment());
        targets.put(context.getString(R.string.uri_add_data), new UriTarget() {
            @Override
            public Intent createIntent(Context context) {
                return new Intent(context, AddDataActivity.class);
            }
        });
        // Both manual-entry keys open AddDataActivity and differ only in the EXTRA_INTENT value
        // they add.
        targets.put(context.getString(R.string.uri_add_data_manual_home), new UriTarget() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(context, AddDataActivity.class);
                intent.putExtra(UriResolver.EXTRA_INTENT, AddDataActivity.SWITCH_HOME_FRAGMENT);
                return intent;
            }
        });
        targets.put(context.getString(R.string.uri_add_data_manual_clinic), new UriTarget() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(context, AddDataActivity.class);
                intent.putExtra(UriResolver.EXTRA_INTENT, AddDataActivity.SWITCH_CLINIC_FRAGMENT);
                return intent;
            }
        });
        targets.put(context.getString(R.string.uri_breathlessness_survey), new UriTarget() {
            @Override
            public Intent createIntent(Context context) {
                return new Intent(context, AddBreathlessnessActivity.class);
            }
        });
        targets.put(context.getString(R.string.uri_medication), new MedicationFragment());
        targets.put(context.getString(R.string.uri_add_medication), new UriTarget() {
            @Override
            public Intent createIntent(Context context) {
                return new Intent(context, UpdateMedicationActivity.class);
            }
        });
        targets.put(context.getString(R.string.uri_calendar), new CalendarFragment());
        targets.put(context.getString(R.string.uri_add_appointment), new UriTarget() {
            @Override
            public Intent createIntent(Context context) {
                return new Intent(context, AppointmentActivity.class);
            }
        });
        targets.put(context.getString(R.string.uri_add_journal), new UriTarget() {
            @Override
            public Intent createIntent(Context context) {
                return new Intent(context, JournalActivity.class);
            }
        });
        targets.put(context.getString(R.string.uri_settings), new UriTarget() {
            @Override
            public Intent createIntent(Context context) {
                return new Intent(context, SettingsActivity.class);
            }
        });
        // Same pattern for SettingsActivity: the plain settings key adds no extra, while this key
        // and the reminder key add different EXTRA_INTENT values.
        targets.put(context.getString(R.string.uri_measurement_unit), new UriTarget() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(context, SettingsActivity.class);
                intent.putExtra(UriResolver.EXTRA_INTENT, SettingsActivity.START_MEASUREMENT_FRAGMENT);
                return intent;
            }
        });
        targets.put(context.getString(R.string.uri_reminder_settings), new UriTarget() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(context, SettingsActivity.class);
                intent.putExtra(UriResolver.EXTRA_INTENT, SettingsActivity.START_REMINDER_SETTINGS_FRAGMENT);
                return intent;
            }
        });
        targets.put(context.getString(R.string.uri_spirometer_instruction), new UriTarget() {
            @Override
            public Intent createIntent(Context context) {
                return new Intent(context, SpirometerActivity.class);
            }
        });
        targets.put(context.getString(R.string.uri_pulse_ox_instruction), new UriTarget() {
            @Override
            public Intent createIntent(Context context) {
                return new Intent(context, PulseOxActivity.class);
            }
        });
        targets.put(context.getString(R.string.uri_devices), new DeviceListFragment());
        targets.put(context.getString(R.string.uri_tasks), new TasksFragment());
        targets.put(context.getString(R.string.uri_videos_more), new MoreFragment());
        targets.put(context.getString(R.string.uri_add_friend), new UriTarget() {
            @Override
            public Intent createIntent(Context context) {
                return new Intent(context, AddFriendActivity.class);
            }
        });
        targets.put(context.getString(R.string.uri_my_friends), new FriendsFragment());
        // Unlike the plain my-data key, this fragment is built through newInstance with the report
        // key's own string.
        targets.put(context.getString(R.string.uri_create_data_report), MyDataFragment.newInstance(context.getString(R.string.uri_create_data_report)));
    }

    /**
     * Only the first call builds the mapper. Later calls are ignored even with another Context, so
     * the keys stay as resolved on that first call. The Context is used only inside the
     * constructor and is not stored.
     */
    public static void init(Context context) {
        if (null == uriMapper) {
            uriMapper = new UriMapper(context);
        }
    }

    static UriMapper getUriMapper() {
        return uriMapper;
    }

    /**
     * Exact, case-sensitive match on the key; unknown keys return null, which UriResolver reads as
     * no target.
     */
    UriTarget getUriTarget(String uri) {
        return targets.get(uri);
    }
}
