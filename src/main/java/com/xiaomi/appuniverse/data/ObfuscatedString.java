/*
 * Holds text as a long array and rebuilds it on each call. Element 0 seeds java.util.Random, each
 * later element is XORed with the next random long and written as 8 little-endian bytes, trailing
 * zero bytes are dropped, and the rest is decoded as UTF-8. toString, toCharArray and
 * toStringIntern all go through Codec and differ only in the final decode step.
 */
package com.xiaomi.appuniverse.data;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

public final class ObfuscatedString {
    private final Object obfuscated;

    public ObfuscatedString(Object obfuscated) {
        // Cloned so later changes to the caller's array do not alter the text; an argument that is
        // not a long[] fails with ClassCastException.
        this.obfuscated = ((long[])obfuscated).clone();
    }

    public static final Charset charset = Charset.forName("UTF8");

    /**
     * Low byte first: the word 0x0201 writes 01 then 02. Writing stops at the array end.
     */
    private static void encode(long word, byte[] into, int offset) {
        int end = Math.min(into.length, offset + 8);
        for (int i = offset; i < end; ++i) {
            into[i] = (byte)word;
            word >>= 8;
        }
    }

    public char[] toCharArray() {
        return new Codec<char[]>() {
            char[] decode(byte[] into, int len) throws Exception {
                return charset.newDecoder().decode(ByteBuffer.wrap(into, 0, len)).array();
            }
        }.call();
    }

    @Override
    public String toString() {
        return new Codec<String>() {
            String decode(byte[] into, int len) throws Exception {
                return new String(into, 0, len, charset);
            }
        }.call();
    }
    public String toStringIntern() {
        return toString().intern();
    }

    private abstract class Codec<V> implements Callable<V> {
        @Override
        public V call() {
            long[] masked = (long[])obfuscated;
            int len = masked.length;
            // One seed word plus n data words gives 8n bytes; e.g. 3 elements give 16.
            byte[] bytes = new byte[8 * (len -1)];

            long seed = masked[0];
            Random keyStream = new Random(seed);
            for (int i = 1; i < len; ++i) {
                long word = masked[i] ^ keyStream.nextLong();
                ObfuscatedString.encode(word, bytes, (i - 1) * 8);
            }

            // Find the true length by trimming trailing \0's in O(n).
            int trueLen = bytes.length;
            while (trueLen > 0 && bytes[trueLen - 1] == 0) {
                trueLen--;
            }

            try {
                return decode(bytes, trueLen);
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                // Clears the decoded bytes whatever the outcome; the trimmed tail is already zero.
                Arrays.fill(bytes, 0, trueLen, (byte)0);
            }
        }

        abstract V decode(byte[] bytes, int len) throws Exception;
    }
}
