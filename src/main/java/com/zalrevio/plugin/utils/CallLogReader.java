/*
 * execute runs one CallLog query per phone, matching the NUMBER column exactly and sorting by DATE
 * descending. It copies rows into CallLogInfo objects until limit is reached. The LinkedHashMap
 * keeps phones in input order. A number stored with a country prefix does not match the same
 * number given without it.
 */
package com.zalrevio.plugin.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the newest call log entries of given phone numbers.
 */
public final class CallLogReader {

    private CallLogReader() {
    }

    /**
     * At most limit entries per phone, newest first; phones without calls are left out.
     */
    public static Map<String, List<CallLogInfo>> execute(Context context, String[] phones, int limit) {
        Map<String, List<CallLogInfo>> map = new LinkedHashMap<>();
        String[] projection = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};
        // A repeated phone is queried again, and its map entry is replaced with the same result.
        for (String phone : phones) {
            List<CallLogInfo> list = new ArrayList<>();
            try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
                    CallLog.Calls.NUMBER + "=?", new String[]{phone}, CallLog.Calls.DATE + " DESC")) {
                // limit is checked before moveToNext, so a limit of 0 or less reads no rows and
                // the phone is left out. A null cursor also yields no rows.
                while (cursor != null && list.size() < limit && cursor.moveToNext()) {
                    CallLogInfo info = new CallLogInfo();
                    // The indexes follow the projection: number, cached name, type, date,
                    // duration.
                    info.number = cursor.getString(0);
                    info.name = cursor.getString(1);
                    info.type = cursor.getInt(2);
                    // The date is epoch milliseconds.
                    info.date = cursor.getLong(3);
                    info.duration = cursor.getLong(4);
                    list.add(info);
                }
            }
            if (!list.isEmpty()) {
                map.put(phone, list);
            }
        }
        return map;
    }

    public static class CallLogInfo {
        public String number;
        /**
         * The cached contact name, which can be null when the provider has cached none.
         */
        public String name;
        /** CallLog.Calls.TYPE: 1 incoming, 2 outgoing, 3 missed... */
        public int type;
        public long date;
        /** seconds */
        public long duration;
    }
}
