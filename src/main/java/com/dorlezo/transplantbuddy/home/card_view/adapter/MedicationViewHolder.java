/*
 * Shows an item's medication reminders. With no schedules it shows an add button and a
 * no-reminders text; otherwise it shows a grid of drug schedules through
 * MedicationSchedulesAdapter and the first schedule's time as the next reminder. bind skips all
 * work when the grid's tag is the same item object, and bindWithListener sets that tag after
 * binding. Rebinding an unchanged item therefore only renews the click listeners. The grid's
 * column count falls as the font scale grows.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;
import com.dorlezo.transplantbuddy.home.card_view.items.MedicationCardItem;
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper;

import java.text.ParseException;

/**
 * {@link HomeCardViewHolder} for a {@link MedicationCardItem}
 */
public class MedicationViewHolder extends HomeCardViewHolder {

	public static final int LAYOUT_ID = R.layout.card_medication;

	private TextView tvTime;
	private RecyclerView container;
	private TextView btnAddMedication;
	private View card;

	MedicationViewHolder(View view) {
		super(view);
		card = view.findViewById(R.id.card_view);
		container = view.findViewById(R.id.containerDrugIcons);
		tvTime = view.findViewById(R.id.tvTime);
		btnAddMedication = view.findViewById(R.id.btnAddMedication);
	}

	@Override
	public void bind(HomeCardItem item, Context context) {
		if (!(item instanceof MedicationCardItem)) {
			throw new IllegalArgumentException("item must be of type MedicationCardItem");
		}

		MedicationCardItem medicationItem = (MedicationCardItem) item;
		// This is a reference comparison. Only the exact object from the previous bindWithListener
		// skips the work; an equal but new item rebuilds the grid.
		if (container.getTag() == medicationItem) {
			return;
		}

		if (medicationItem.isEmpty()) {
			// In the empty state the add button, which bindWithListener wires to the card's
			// listener, replaces the grid.
			btnAddMedication.setVisibility(View.VISIBLE);
			tvTime.setText(R.string.no_reminders);
			container.setVisibility(View.GONE);
		} else {
			DrugSchedule[] schedules = medicationItem.getSchedules();

			btnAddMedication.setVisibility(View.GONE);

			// Each bind that is not skipped builds a new layout manager and adapter, with the
			// column count taken from the current font settings.
			StaggeredGridLayoutManager sglm = new StaggeredGridLayoutManager(numberOfColumns(context),
					StaggeredGridLayoutManager.VERTICAL);
			sglm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
			container.setLayoutManager(sglm);
			container.setAdapter(new MedicationSchedulesAdapter(schedules, context));
			container.setVisibility(View.VISIBLE);
			container.removeAllViews();

			// display next reminder time
			try {
				// The first schedule is taken as the next reminder. A time that fails to parse is
				// rethrown as an unchecked exception instead of leaving the text blank.
				String nextReminderTime = DateTimeFormatterHelper.getFormattedTimeString(schedules[0].getTimeParsed());
				tvTime.setText(context.getResources().getString(R.string.next_reminder_x, nextReminderTime));
			} catch (ParseException exception) {
				throw new RuntimeException(exception);
			}
		}
	}

	private int numberOfColumns(Context context) {
		float currentFontScale = context.getResources().getConfiguration().fontScale;
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Dividing scaledDensity by density gives the font scale carried by the display metrics.
		// The larger of the two scales is used.
		float maxFontScale = displayMetrics.scaledDensity / displayMetrics.density;

		float effectiveFontScale = Math.max(currentFontScale, maxFontScale);
		// For example, a scale of 1.0 gives 4 columns, 1.2 gives 3 and 1.3 gives 2. The 0.005
		// margin keeps scales just above 1.125 in the 4-column case.
		if (effectiveFontScale <= 1.125f + .005f) { return 4; }
		if (1.125f + .005f < effectiveFontScale && effectiveFontScale <= 1.25f) { return 3; }

		return 2;
	}

	@Override
	public void bindWithListener(HomeCardItem item, Context context, View.OnClickListener listener) {
		bind(item, context);
		card.setOnClickListener(listener);
		btnAddMedication.setOnClickListener(listener);
		// The tag is set only after bind, so the check in bind compares against the item from the
		// previous bind.
		container.setTag(item);
	}
}
