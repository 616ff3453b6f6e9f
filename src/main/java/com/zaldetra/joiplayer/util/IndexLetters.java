package com.zaldetra.joiplayer.util;

import android.text.TextUtils;

public class IndexLetters {

    /**
     * Get index letter for a fast scroller
     *
     * @param text text whose first character is used
     * @return '#' for empty text or a leading whitespace/punctuation character,
     * otherwise the first character in upper case
     */
    public static String getIndexLetter(String text) {
        String letter = "#";
        if (TextUtils.isEmpty(text)) {
            return letter;
        }

        letter = String.valueOf(text.charAt(0));
        // \p{Punct} covers only ASCII punctuation, so other symbols are upper-cased and kept;
        // digits stay as they are, e.g. "1984" gives "1".
        if (letter.matches("\\s|\\p{Punct}")) {
            letter = "#";
        } else {
            letter = letter.toUpperCase();
        }

        return letter;
    }
}
