/*
 * Adds calendar events with a reminder through the calendar provider. addCalendarEvent picks a
 * calendar (the first one the provider returns, else a newly added local one) and inserts the
 * event with the device's time zone. It then inserts an alert reminder that points at the new
 * event's id. deleteCalendarEvent removes events by exact title.
 */
package com.zalrevio.plugin.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * Events with a reminder in the system calendar. Each method returns null on success, else the
 * reason it failed.
 */
public final class CalendarReminderUtils {
    /**
     * Used as the name, account name, display name and owner of the calendar this class adds.
     */
    private static final String ACCOUNT_NAME = "zalrevio";

    private CalendarReminderUtils() {
    }

    public static String addCalendarEvent(Context context, String title, String notes, long startMs, long endMs, int alarmMinutes) {
        ContentResolver resolver = context.getContentResolver();
        long calendarId = findOrAddCalendar(context);
        // findOrAddCalendar returns −1 when it could not add a calendar.
        if (calendarId < 0) {
            return "获取日历账户失败";
        }
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, notes);
        // Start and end are epoch milliseconds.
        event.put(CalendarContract.Events.DTSTART, startMs);
        event.put(CalendarContract.Events.DTEND, endMs);
        // HAS_ALARM marks the event as having the reminder inserted below.
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        // The provider requires an event time zone on insert.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
        if (eventUri == null) {
            return "添加日程失败";
        }
        ContentValues reminder = new ContentValues();
        // parseId takes the new event's id from the last segment of the returned Uri, which links
        // the reminder to the event.
        reminder.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(eventUri));
        // Minutes before DTSTART that the alert fires: 15 with a 10:00 start alerts at 9:45.
        reminder.put(CalendarContract.Reminders.MINUTES, alarmMinutes);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        if (resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder) == null) {
            // When this insert fails, the event stays in the calendar without a reminder.
            return "添加日程提醒失败";
        }
        return null;
    }

    public static String deleteCalendarEvent(Context context, String title) {
        // Matches the exact title in every calendar, so all events sharing that title are deleted.
        int rows = context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                CalendarContract.Events.TITLE + "=?", new String[]{title});
        // Zero deleted rows gives the not-found message, followed by the title.
        return rows > 0 ? null : "未找到日程: " + title;
    }

    /**
     * The first calendar; when there is none, a local one is added.
     */
    private static long findOrAddCalendar(Context context) {
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null)) {
            // With no selection or sort order, the provider decides which calendar comes first.
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is _ID, the only column projected.
                return cursor.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // The calendar is inserted as a sync adapter: the caller-is-sync-adapter flag, together
        // with the account name and type, lets the provider accept the new local calendar.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        Uri added = resolver.insert(uri, values);
        // −1 marks failure, which addCalendarEvent checks.
        return added == null ? -1 : ContentUris.parseId(added);
    }
}
