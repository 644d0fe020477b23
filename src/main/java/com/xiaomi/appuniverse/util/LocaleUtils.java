/*
 * Produces sort keys for names. getSortKey guesses a name style from the Unicode blocks of its
 * letters and turns CJK into PINYIN unless the stored language is Japanese or Korean. PINYIN gets
 * a lazily made ChineseLocaleUtils that builds the key from HanziToPinyin tokens. Every other
 * style gets the base helper, which returns the name unchanged. One shared instance comes from
 * getIntance, and mLanguage is read from the default Locale only once, when that instance is made.
 */
package com.xiaomi.appuniverse.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class LocaleUtils {
    /**
     * Lowercase codes ("ja", "ko") so they compare directly with the lowercase mLanguage.
     */
    private static final String JAPANESE_LANGUAGE = Locale.JAPANESE.getLanguage().toLowerCase();
    private static final String KOREAN_LANGUAGE = Locale.KOREAN.getLanguage().toLowerCase();
    private static LocaleUtils sSingleton;
    private LocaleUtilsBase mBase;
    private String mLanguage;
    /**
     * Helper cache by style. Only PINYIN is ever stored, and it is guarded by the synchronized
     * get.
     */
    private HashMap<Integer, LocaleUtilsBase> mUtils = new HashMap<>();

    private LocaleUtils() {
        this.mBase = new LocaleUtilsBase();
        setLocale(null);
    }

    /**
     * Synchronized so two threads cannot each create a ChineseLocaleUtils. Any style without a
     * cached entry, other than PINYIN, falls back to mBase.
     */
    private synchronized LocaleUtilsBase get(Integer style) {
        LocaleUtilsBase localeUtilsBase;
        localeUtilsBase = this.mUtils.get(style);
        if (localeUtilsBase == null && style.intValue() == NameStyle.PINYIN) {
            localeUtilsBase = new ChineseLocaleUtils();
            this.mUtils.put(style, localeUtilsBase);
        }
        if (localeUtilsBase == null) {
            localeUtilsBase = this.mBase;
        }
        return localeUtilsBase;
    }

    /**
     * Example: a Chinese name under an "en" default guesses CJK (2) and becomes PINYIN (3). Under
     * "ja" it stays CJK, finds no helper, and falls to the base one, so the name is its own key.
     */
    private int getAdjustedStyle(int style) {
        return (style != NameStyle.CJK || JAPANESE_LANGUAGE.equals(this.mLanguage) || KOREAN_LANGUAGE.equals(this.mLanguage)) ? style : NameStyle.PINYIN;
    }

    private LocaleUtilsBase getForSort(Integer style) {
        return get(Integer.valueOf(getAdjustedStyle(style.intValue())));
    }

    /**
     * The static synchronized modifier and the inner block both lock LocaleUtils.class. The lock
     * is reentrant, so the nesting does not block. The instance is made on the first call and
     * reused.
     */
    public static synchronized LocaleUtils getIntance() {
        LocaleUtils localeUtils;
        synchronized (LocaleUtils.class) {
            if (sSingleton == null) {
                sSingleton = new LocaleUtils();
            }
            localeUtils = sSingleton;
        }
        return localeUtils;
    }

    /**
     * Only the lowercase language part is kept, so zh-TW and zh-CN both give "zh".
     */
    private void setLocale(Locale locale) {
        if (locale == null) {
            this.mLanguage = Locale.getDefault().getLanguage().toLowerCase();
        } else {
            this.mLanguage = locale.getLanguage().toLowerCase();
        }
    }

    /**
     * A null name guesses UNDEFINED, goes to the base helper, and so returns null.
     */
    public String getSortKey(String name) {
        return getForSort(Integer.valueOf(NameSplitter.guessFullNameStyle(name))).getSortKey(name);
    }

    private static class NameSplitter {
        /**
         * Scans from offset, just past the first ideograph. Any later kana gives 4, any later
         * hangul gives 5, and otherwise the result is 2. It steps by code point, so supplementary
         * ideographs are read whole.
         */
        private static int guessCJKNameStyle(String name, int offset) {
            int length = name.length();
            while (offset < length) {
                int codePoint = Character.codePointAt(name, offset);
                if (Character.isLetter(codePoint)) {
                    Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
                    if (isJapanesePhoneticUnicodeBlock(block)) {
                        return NameStyle.JAPANESE;
                    }
                    if (isKoreanUnicodeBlock(block)) {
                        return NameStyle.KOREAN;
                    }
                }
                offset += Character.charCount(codePoint);
            }
            return NameStyle.CJK;
        }

        /**
         * Walks by code point and decides on the first letter outside the Latin blocks. A CJK
         * block defers to guessCJKNameStyle from just after that letter, kana gives JAPANESE, and
         * hangul gives KOREAN. Letters in Latin or any other block only set hasLetter. Examples:
         * "Anna" gives WESTERN (1); "123" and "" give UNDEFINED (0).
         */
        public static int guessFullNameStyle(String name) {
            if (name == null) {
                return NameStyle.UNDEFINED;
            }
            boolean hasLetter = false;
            int length = name.length();
            int i = 0;
            while (i < length) {
                int codePoint = Character.codePointAt(name, i);
                if (Character.isLetter(codePoint)) {
                    Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
                    if (!isLatinUnicodeBlock(block)) {
                        if (isCJKUnicodeBlock(block)) {
                            return guessCJKNameStyle(name, Character.charCount(codePoint) + i);
                        }
                        if (isJapanesePhoneticUnicodeBlock(block)) {
                            return NameStyle.JAPANESE;
                        }
                        if (isKoreanUnicodeBlock(block)) {
                            return NameStyle.KOREAN;
                        }
                    }
                    hasLetter = true;
                }
                i += Character.charCount(codePoint);
            }
            return hasLetter ? NameStyle.WESTERN : NameStyle.UNDEFINED;
        }

        private static boolean isCJKUnicodeBlock(Character.UnicodeBlock unicodeBlock) {
            return unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B || unicodeBlock == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION || unicodeBlock == Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT || unicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY || unicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS || unicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS || unicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT;
        }

        private static boolean isJapanesePhoneticUnicodeBlock(Character.UnicodeBlock unicodeBlock) {
            return unicodeBlock == Character.UnicodeBlock.KATAKANA || unicodeBlock == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS || unicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS || unicodeBlock == Character.UnicodeBlock.HIRAGANA;
        }

        private static boolean isKoreanUnicodeBlock(Character.UnicodeBlock unicodeBlock) {
            return unicodeBlock == Character.UnicodeBlock.HANGUL_SYLLABLES || unicodeBlock == Character.UnicodeBlock.HANGUL_JAMO || unicodeBlock == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO;
        }

        private static boolean isLatinUnicodeBlock(Character.UnicodeBlock unicodeBlock) {
            return unicodeBlock == Character.UnicodeBlock.BASIC_LATIN || unicodeBlock == Character.UnicodeBlock.LATIN_1_SUPPLEMENT || unicodeBlock == Character.UnicodeBlock.LATIN_EXTENDED_A || unicodeBlock == Character.UnicodeBlock.LATIN_EXTENDED_B || unicodeBlock == Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL;
        }
    }

    /**
     * Style codes, compared only by equality. Every code except PINYIN ends at the base helper.
     */
    private interface NameStyle {
        public static final int CJK = 2;
        public static final int JAPANESE = 4;
        public static final int KOREAN = 5;
        public static final int PINYIN = 3;
        public static final int UNDEFINED = 0;
        public static final int WESTERN = 1;
    }

    /**
     * Identity sort key, used for every style without its own helper.
     */
    private class LocaleUtilsBase {
        private LocaleUtilsBase() {
        }

        public String getSortKey(String name) {
            return name;
        }
    }

    private class ChineseLocaleUtils extends LocaleUtilsBase {
        private ChineseLocaleUtils() {
            super();
        }

        @Override
        public String getSortKey(String name) {
            // Pieces are joined by single spaces. A PINYIN token gives its first target letter,
            // three spaces, the rest of the target, a space, and its source. Any other token gives
            // only its source. Example: targets "ZHANG" and "SAN" with sources s1 and s2 give "Z
            // HANG s1 S   AN s2". A null or empty token list returns the name unchanged.
            ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(name);
            if (tokens == null || tokens.size() <= 0) {
                return super.getSortKey(name);
            }
            StringBuilder sb = new StringBuilder();
            Iterator<HanziToPinyin.Token> it = tokens.iterator();
            while (it.hasNext()) {
                HanziToPinyin.Token token = it.next();
                if (HanziToPinyin.Token.PINYIN == token.type) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(token.target.charAt(0));
                    sb.append("   ");
                    if (token.target.length() > 1) {
                        sb.append(token.target.substring(1));
                    }
                    sb.append(' ');
                    sb.append(token.source);
                } else {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(token.source);
                }
            }
            return sb.toString();
        }
    }
}
