package com.dorlezo.transplantbuddy.calendar.journal;

import com.dorlezo.transplantbuddy.api.models.JournalEntry;
import com.dorlezo.transplantbuddy.event_bus.ModelEvent;

/**
 * Posted after a journal entry is saved (1 created, 3 updated) or deleted (2).
 */
public class JournalEntryUpdateEvent extends ModelEvent<JournalEntry> {

    public JournalEntryUpdateEvent(JournalEntry entry, int updateType) {
        super(entry, updateType);
    }
}
