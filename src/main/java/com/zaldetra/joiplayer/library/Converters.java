package com.zaldetra.joiplayer.library;

import android.arch.persistence.room.TypeConverter;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a playlist's entries as one JSON array string; a stored NULL reads back as an empty list.
 */
public class Converters {

    @TypeConverter
    public static String listToString(List<String> list) {
        if (list == null) {
            return null;
        }
        return new JSONArray(list).toString();
    }

    @TypeConverter
    public static List<String> stringToList(String value) {
        List<String> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException ignored) {
        }
        return list;
    }
}
