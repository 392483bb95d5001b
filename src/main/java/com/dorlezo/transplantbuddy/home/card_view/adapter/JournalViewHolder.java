/*
 * Shows a journal entry's notes as the card title. The entry's date string is parsed with the API
 * datetime format and shown as a separately formatted date and time. bindWithListener binds first
 * and then sets the click listener on the whole card.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.JournalEntry;
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper;

import java.text.ParseException;
import java.util.Date;

public class JournalViewHolder extends HomeCardViewHolder {

	public static final int LAYOUT_ID = R.layout.card_journal;

	private View root;
	private TextView tvJournalDate;
	private TextView tvJournalTitle;
	private TextView tvJournalTime;

	public JournalViewHolder(View root) {
		super(root);
		this.root = root;
		tvJournalTitle = root.findViewById(R.id.tvJournalTitle);
		tvJournalDate = root.findViewById(R.id.tvJournalDate);
		tvJournalTime = root.findViewById(R.id.tvJournalTime);
	}

	@Override
	public void bind(HomeCardItem item, Context context) {
		// Any item other than a JournalEntry fails here, before any view is changed.
		if (!(item instanceof JournalEntry)) {
			throw new IllegalArgumentException("item must be of type HomeCardItem");
		}
		JournalEntry journalEntry = (JournalEntry) item;
		tvJournalTitle.setText(journalEntry.getNotes());
		try {
			// On a ParseException the trace is printed, and the date and time are cleared for
			// this item.
			Date date = ApiConstants.DATETIME_FORMATTER.parse(journalEntry.getDate());
			// One parsed Date feeds both fields, so the date and time shown always come from the
			// same value.
			tvJournalDate.setText(DateTimeFormatterHelper.getFormattedDateString(date));
			tvJournalTime.setText(DateTimeFormatterHelper.getFormattedTimeString(date));
		} catch (ParseException e) {
			e.printStackTrace();
			tvJournalDate.setText("");
			tvJournalTime.setText("");
		}
	}

	@Override
	public void bindWithListener(HomeCardItem item, Context context, View.OnClickListener listener) {
		bind(item, context);
		// The listener is attached after bind, so a failed type check leaves the previous listener
		// in place.
		root.setOnClickListener(listener);
	}

}
