/*
 * Turns a ciphered string back into text by XOR with a generated keystream, so the same call also
 * makes the ciphered form from plain text. On first use, init builds a substitution box, four
 * rotated round tables and a 44-word round-key schedule from a fixed key, stores them in
 * cipherState, and has locateCallerFrame choose which stack frame counts as the caller. Each
 * decrypt call hashes that frame's class and method name into the starting state, then runs the
 * state through ten table rounds per 128-bit block, enough for eight characters. The output
 * therefore depends on the calling method as well as on the input.
 */
package com.dorbefen.locationmanager.data.sqlite;

public class StringCipher {
    // [0] s-box, [1..4] round tables, [5] round keys, [6] seed, [7] caller frame index
    private static Object[] cipherState;

    private static final void init() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = value;
            // value<<1 ^ value multiplies by 3, and when bit 7 was set the XOR with 283 clears bit
            // 8 so the value stays below 256; tracing from 1 gives 1, 3, 5, 15.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero never appears among the powers, so its entry is set apart from the loop.
        sBox[0] = 99;
        for (int index = 0; index < 255; index++) {
            // The powers repeat every 255 steps, so powers[255 - index] is the multiplicative
            // inverse of powers[index].
            int inverse = powers[255 - index];
            // Copying the byte into bits 8-15 lets each right shift act as a rotation of the byte;
            // the byte cast keeps only the low 8 bits.
            int doubled = inverse | inverse << 8;
            sBox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int index = 0; index < 256; index++) {
            int substituted = sBox[index] & 0xff;
            int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
            // Packs 2x, x, x and 3x into bytes 0 to 3, where x is the substituted byte; the
            // trailing & ~0 leaves the value unchanged.
            int column = (substituted << 8 ^ ((substituted ^ times2) << 24 ^ substituted << 16) ^ times2) & ~0;
            table0[index] = column;
            // Java uses only the low 5 bits of a shift count, so >>> -8 means >>> 24; table1,
            // table2 and table3 are column rotated left by 8, 16 and 24 bits.
            table1[index] = column << 8 | column >>> -8;
            table2[index] = column << 16 | column >>> -16;
            table3[index] = column >>> -24 | column << 24;
        }
        int constant = 1;
        for (int index = 0; index < 30; index++) {
            roundConstants[index] = constant;
            // Doubles with the same overflow fold: 1, 2, 4 up to 128, then 256 ^ 283 = 27; only
            // the first ten entries are read, because index / 4 - 1 peaks at 9.
            constant = (constant >>> 7) * 283 ^ constant << 1;
        }

        // placeholder key
        byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        int[] roundKeys = new int[44];
        int word = 0;
        for (int offset = 0; offset < 16; offset += 4) {
            // Because + binds tighter than &, the index is ((word >> 2) * 4 + word) & 3, which
            // equals word for 0 to 3, so the key bytes fill words 0 to 3 low byte first; the top
            // byte needs no mask since << 24 drops its sign bits.
            roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
            word++;
        }
        // Each new word is the previous word XOR the word four places back, and every fourth word
        // is first rotated, substituted and mixed with a round constant; the index expressions
        // here simply equal index.
        for (int index = 4; index < 44; index++) {
            int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
            if (index % 4 == 0) {
                temp = substituteWord(sBox, rotateRight(temp, 8)) ^ roundConstants[index / 4 - 1];
            }
            roundKeys[(index >> 2) * 4 + (index & 3)] = temp ^ roundKeys[(index - 4 >> 2) * 4 + (index - 4 & 3)];
        }

        int[] seed = new int[4];
        Object[] state = new Object[8];
        state[0] = sBox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = seed;
        // Default caller-frame index, kept unless locateCallerFrame finds a match.
        state[7] = 3;
        cipherState = state;
        // Must come after cipherState is assigned, since locateCallerFrame writes slot 7.
        locateCallerFrame();
    }

    private static final int rotateRight(int value, int shift) {
        // A negative count acts as 32 - shift, so rotateRight(v, 8) is v >>> 8 | v << 24.
        return value >>> shift | value << -shift;
    }

    private static final int substituteWord(byte[] sBox, int word) {
        int fallbackDone = 0;
        int result = sBox[14] << 16;
        int attempt = 0;
        while (attempt == 0) {
            attempt = 3;
            int low = word & 0xff;
            try {
                // Substitutes each of the four bytes of word; the low three are masked to 0..255
                // before shifting, while the top byte needs no mask because << 24 drops its
                // sign-extension bits.
                int lower = sBox[low] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8 | (sBox[word >> 16 & 0xff] & 0xff) << 16;
                result = sBox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception e) {}
        }
        while (fallbackDone == 0) {
            fallbackDone = 2;
            int low = word & 0x7f;
            try {
                return sBox[low] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Because the keystream starts from a hash of the calling frame's class and method name, a
     * ciphered literal yields readable text only when decrypt is reached from the method it was
     * prepared for.
     */
    static final String decrypt(String input) {
        if (cipherState == null) {
            init();
        }
        // Which frame counts as the caller depends on how many runtime frames come before it, so
        // the index found at init time is reused on every call.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[((Integer) cipherState[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherState[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) cipherState[6];
        // Every seed word is mixed with the same hash, so two callers whose names hash alike get
        // the same keystream.
        int s0 = hashCode ^ seed[0];
        int s1 = hashCode ^ seed[1];
        int s2 = hashCode ^ seed[2];
        int s3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) cipherState[5];
        int[] table0 = (int[]) cipherState[1];
        int[] table1 = (int[]) cipherState[2];
        int[] table2 = (int[]) cipherState[3];
        int[] table3 = (int[]) cipherState[4];
        byte[] sBox = (byte[]) cipherState[0];
        // Changes are made to this char array only, and the input string stays as it was.
        char[] chars = input.toCharArray();
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            // a new keystream block every eight characters
            if (index % 8 == 0) {
                // The first four round keys are XORed in before any table round.
                int a0 = s0 ^ roundKeys[0];
                int a1 = s1 ^ roundKeys[1];
                int a2 = s2 ^ roundKeys[2];
                int a3 = roundKeys[3] ^ s3;
                int round;
                // Each pass does two rounds and advances round by 8 in total, so the passes use
                // keys 4 to 35 and leave round at 36; the round after the loop uses keys 36 to 39
                // and the final one uses 40 to 43.
                for (round = 4; round < 36; round += 4) {
                    int b0 = table0[a0 & 0xff] ^ table1[a1 >> 8 & 0xff] ^ table2[a2 >> 16 & 0xff] ^ table3[a3 >>> 24]
                            ^ roundKeys[round];
                    int b1 = table0[a1 & 0xff] ^ table1[a2 >> 8 & 0xff] ^ table2[a3 >> 16 & 0xff] ^ table3[a0 >>> 24]
                            ^ roundKeys[round + 1];
                    int b2 = table0[a2 & 0xff] ^ table1[a3 >> 8 & 0xff] ^ table2[a0 >> 16 & 0xff] ^ table3[a1 >>> 24]
                            ^ roundKeys[round + 2];
                    int b3 = table0[a3 & 0xff] ^ table1[a0 >> 8 & 0xff] ^ table2[a1 >> 16 & 0xff] ^ table3[a2 >>> 24]
                            ^ roundKeys[round + 3];
                    round += 4;
                    a0 = table0[b0 & 0xff] ^ table1[b1 >> 8 & 0xff] ^ table2[b2 >> 16 & 0xff] ^ table3[b3 >>> 24]
                            ^ roundKeys[round];
                    int mixed = table0[b1 & 0xff] ^ table1[b2 >> 8 & 0xff] ^ table2[b3 >> 16 & 0xff] ^ table3[b0 >>> 24];
                    a1 = roundKeys[round + 1] ^ mixed;
                    a2 = table0[b2 & 0xff] ^ table1[b3 >> 8 & 0xff] ^ table2[b0 >> 16 & 0xff] ^ table3[b1 >>> 24]
                            ^ roundKeys[round + 2];
                    a3 = table0[b3 & 0xff] ^ table1[b0 >> 8 & 0xff] ^ table2[b1 >> 16 & 0xff] ^ table3[b2 >>> 24]
                            ^ roundKeys[round + 3];
                }
                int b0 = table0[a0 & 0xff] ^ table1[a1 >> 8 & 0xff] ^ table2[a2 >> 16 & 0xff] ^ table3[a3 >>> 24]
                        ^ roundKeys[round];
                int b1 = table0[a1 & 0xff] ^ table1[a2 >> 8 & 0xff] ^ table2[a3 >> 16 & 0xff] ^ table3[a0 >>> 24]
                        ^ roundKeys[round + 1];
                int b2 = table0[a2 & 0xff] ^ table1[a3 >> 8 & 0xff] ^ table2[a0 >> 16 & 0xff] ^ table3[a1 >>> 24]
                        ^ roundKeys[round + 2];
                int b3 = table0[a3 & 0xff] ^ table1[a0 >> 8 & 0xff] ^ table2[a1 >> 16 & 0xff] ^ table3[a2 >>> 24]
                        ^ roundKeys[round + 3];
                int last = round + 4;
                // The final round uses the plain substitution box with no column mixing, and its
                // output becomes the next s0 to s3, so each block is generated from the one
                // before.
                int f0 = sBox[b0 & 0xff] & 0xff ^ (sBox[b1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[b2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[b3 >>> 24] << 24;
                s0 = roundKeys[last + 0] ^ f0;
                int f1 = sBox[b1 & 0xff] & 0xff ^ (sBox[b2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[b3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[b0 >>> 24] << 24;
                s1 = roundKeys[last + 1] ^ f1;
                int f2 = sBox[b2 & 0xff] & 0xff ^ (sBox[b3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[b0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[b1 >>> 24] << 24;
                s2 = roundKeys[last + 2] ^ f2;
                int f3 = sBox[b3 & 0xff] & 0xff ^ (sBox[b0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[b1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[b2 >>> 24] << 24;
                s3 = roundKeys[last + 3] ^ f3;
            }
            // One 128-bit block covers eight characters: even positions take bits 16-31 and odd
            // positions bits 0-15 of s0, s1, s2, s3 in turn; for example index 9 uses the block
            // made at index 8 and the low half of s0.
            switch (index % 8) {
                case 0:
                    // The char cast keeps the low 16 bits of the shifted value, so the sign bits
                    // brought in by >> 16 are dropped.
                    chars[index] = (char) (s0 >> 16 ^ chars[index]);
                    break;
                case 1:
                    // A compound ^= narrows to char without a cast, so only the low 16 bits of s0
                    // reach the character.
                    chars[index] ^= s0;
                    break;
                case 2:
                    chars[index] = (char) (s1 >> 16 ^ chars[index]);
                    break;
                case 3:
                    chars[index] ^= s1;
                    break;
                case 4:
                    chars[index] = (char) (s2 >> 16 ^ chars[index]);
                    break;
                case 5:
                    chars[index] ^= s2;
                    break;
                case 6:
                    chars[index] = (char) (s3 >> 16 ^ chars[index]);
                    break;
                case 7:
                    chars[index] ^= s3;
                    break;
                default:
                    break;
            }
        }
        // The result has exactly as many characters as the input, since each one is XORed in
        // place.
        return new String(chars);
    }

    /**
     * Walks the current stack from frame 1 and records the first frame whose class-plus-method
     * name hashes to the stored constant; when nothing matches, slot 7 keeps the 3 set by init,
     * and if reading the stack throws, it is set to 3 again.
     */
    private static final void locateCallerFrame() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            for (int index = 1; index < length; index++) {
                StringBuilder builder = new StringBuilder();
                builder.append(stackTrace[index].getClassName()).append(stackTrace[index].getMethodName());
                if (builder.toString().hashCode() == -175132633) {
                    cipherState[7] = index;
                    return;
                }
            }
        } catch (Exception e) {
            cipherState[7] = 3;
        }
    }
}
