/*
 * Converts a string character by character into pinyin with pinyin4j, building a new output format
 * on every call. Han characters that have no reading, or whose conversion throws, are copied
 * unchanged, like all other characters.
 */
package com.crm.globex.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Chinese characters to lower-case pinyin without tones (first reading of each character, ü as
 * v); other characters are kept as they are.
 */
public final class ChineseToSpell {

    /**
     * Private so the class is only used through its static method.
     */
    private ChineseToSpell() {
    }

    public static String getPingYin(String text) {
        // Null input gives null; an empty string gives an empty string.
        if (text == null) {
            return null;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        // Starts with room for three output characters per input character; the builder grows when
        // readings are longer.
        StringBuilder builder = new StringBuilder(text.length() * 3);
        for (char c : text.toCharArray()) {
            String[] readings = null;
            // Only characters of the HAN script are looked up, so digits, letters and punctuation
            // skip the library call.
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                try {
                    readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    readings = null;
                }
            }
            if (readings != null && readings.length > 0) {
                // A character with several readings always gets the first one listed.
                builder.append(readings[0]);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
