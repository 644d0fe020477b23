package com.xiaomi.appuniverse.util;

import android.icu.text.Transliterator;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Splits a name into tokens for sorting: runs of Latin letters and digits, single Chinese
 * characters with their pinyin in upper case, and runs of anything else.
 */
public class HanziToPinyin {
    private static final String TAG = "HanziToPinyin";

    private static HanziToPinyin sInstance;

    private final Transliterator mPinyinTransliterator;

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        /**
         * LATIN, PINYIN or UNKNOWN.
         */
        public int type;
        /**
         * The text as it was in the name.
         */
        public String source;
        /**
         * The pinyin for a PINYIN token; the source itself otherwise.
         */
        public String target;

        Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private HanziToPinyin() {
        Transliterator transliterator = null;
        try {
            transliterator = Transliterator.getInstance("Han-Latin/Names; Latin-Ascii; Any-Upper");
        } catch (RuntimeException e) {
            Log.w(TAG, "no Han-Latin transliterator: " + e.getMessage());
        }
        mPinyinTransliterator = transliterator;
    }

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    /**
     * An empty list for an empty name. Without a transliterator, Chinese characters come back as
     * UNKNOWN tokens.
     */
    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<>();
        if (TextUtils.isEmpty(input)) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        int runType = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.isWhitespace(c)) {
                addRun(tokens, run, runType);
                runType = 0;
                continue;
            }
            int type = tokenType(c);
            if (type == Token.PINYIN) {
                addRun(tokens, run, runType);
                runType = 0;
                String source = String.valueOf(c);
                tokens.add(new Token(Token.PINYIN, source, mPinyinTransliterator.transliterate(source)));
                continue;
            }
            if (type != runType) {
                addRun(tokens, run, runType);
                runType = type;
            }
            run.append(c);
        }
        addRun(tokens, run, runType);
        return tokens;
    }

    private int tokenType(char c) {
        if (c < 0x80 && Character.isLetterOrDigit(c)) {
            return Token.LATIN;
        }
        if (mPinyinTransliterator != null
                && Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
            return Token.PINYIN;
        }
        return Token.UNKNOWN;
    }

    private static void addRun(ArrayList<Token> tokens, StringBuilder run, int type) {
        if (run.length() > 0) {
            String text = run.toString();
            tokens.add(new Token(type, text, text));
            run.setLength(0);
        }
    }
}
