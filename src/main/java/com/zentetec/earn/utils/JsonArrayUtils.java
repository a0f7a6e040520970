/*
 * Helpers for working with org.json arrays: building a copy without one index, and finding the
 * first element whose string form equals some text.
 */
package com.zentetec.earn.utils;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayUtils {
    /**
     * Returns a new array and leaves the source unchanged. A position outside 0..length-1 simply
     * yields a full copy.
     */
    public static JSONArray removeAt(int position,JSONArray source){
        JSONArray newArray = new JSONArray();
        int len = source.length();
        for (int i = 0; i < len; i++) {
            //Excluding the item at position
            try {
                if (i != position)
                    newArray.put(source.get(i));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        return newArray;
    }

    //Find the first index of text in JSONArray, return -1 if not found
    public static int indexOf(String text,JSONArray source) {
        int i = -1;
        for (i = 0; i < source.length(); i++) {
            // optString compares elements by their string form, so the number 5 matches the text
            // "5". A null text never matches and gives -1.
            String item = source.optString(i);
            if (item.equals(text))
                return i;
        }
        return -1;
    }
}
