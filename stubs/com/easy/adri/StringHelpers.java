// Stand-in for the "easy adri" helper library's StringHelpers.
package com.easy.adri;

public class StringHelpers {

    /** The emoji of a Unicode code point, e.g. 0x1F609 for a winking face. */
    public static String getEmojiByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }
}
