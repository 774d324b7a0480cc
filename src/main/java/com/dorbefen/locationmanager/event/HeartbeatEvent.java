/*
 * Turns strings back into text by XORing each character with a keystream from a table-driven block
 * cipher. The key comes from the hash of the calling class and method names. On first use, b18454
 * builds the substitution and column tables and expands 44 round-key words. It stores them, with
 * an iv slot and a caller stack index, in the shared static array cipherTables; findCallerIndex
 * fills that index. decryptString reads these tables on every call. Because the key depends on the
 * caller, the same input yields different output at different call sites.
 */
package com.dorbefen.locationmanager.event;

public class HeartbeatEvent {
    /**
     * Runs only while cipherTables is null. It builds every table, then calls findCallerIndex to
     * fill slot 7.
     */
    private static final void b18454() {
        int[] alog = new int[256];
        byte[] sbox = new byte[256];
        int[] T0 = new int[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] rcon = new int[30];
        int generator = 1;
        // Each step multiplies by 3 in GF(2^8), reducing by 283 when bit 8 would be set. The first
        // entries are 1, 3, 5, 15.
        for (int index = 0; index < 256; index++) {
            alog[index] = generator;
            generator ^= generator << 1 ^ (generator >>> 7) * 283;
        }
        // Zero never appears in alog, so the loop below never sets its entry.
        sbox[0] = 99;
        try {
            for (int index = 0; index < 255; index++) {
                // alog[255 - index] is the multiplicative inverse of alog[index], because the
                // powers of the generator repeat every 255 steps. OR-ing in a shifted copy lets
                // the right shifts by 4 to 7 act as byte rotations.
                int in = alog[255 - index];
                in |= in << 8;
                sbox[alog[index]] = (byte) ((in ^ (in >> 4) ^ (in >> 5) ^ (in >> 6) ^ (in >> 7)) ^ 99);
            }

            for (int index = 0; index < 256; index++) {
                int entry = sbox[index] & 255;
                // For an entry of 128 or more, the shift sets bit 8 and XOR with 283 clears it, so
                // doubled stays within 8 bits.
                int doubled = entry << 1 ^ (entry >>> 7) * 283;
                int high = (entry ^ doubled) << 24;
                int middle = entry << 16;
                // Packs one column per entry: low byte 2·s, next two bytes s, top byte 3·s.
                int column = (entry << 8) ^ (high ^ middle) ^ doubled;
                T0[index] = column;
                // Java uses only the low 5 bits of a shift count, so >>> -8 means >>> 24 and T1 is
                // the column rotated left by 8. T2 and T3 rotate by 16 and 24.
                T1[index] = column << 8 | column >>> -8;
                T2[index] = column << 16 | column >>> -16;
                T3[index] = column >>> -24 | column << 24;
            }

            int roundConstant = 1;
            // Doubles each step in the same field: 1, 2, 4, …, 128, then 27, since 256 ^ 283 = 27.
            for (int index = 0; index < 30; index++) {
                rcon[index] = roundConstant;
                roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
            }
        } catch (Exception e) {
        }

        byte[] AES_Key = new byte[16];
        AES_Key[0] = (byte) 0;
        AES_Key[1] = (byte) 0;
        AES_Key[2] = (byte) 0;
        AES_Key[3] = (byte) 0;
        AES_Key[4] = (byte) 0;
        AES_Key[5] = (byte) 0;
        AES_Key[6] = (byte) 0;
        AES_Key[7] = (byte) 0;
        AES_Key[8] = (byte) 0;
        AES_Key[9] = (byte) 0;
        AES_Key[10] = (byte) 0;
        AES_Key[11] = (byte) 0;
        AES_Key[12] = (byte) 0;
        AES_Key[13] = (byte) 0;
        AES_Key[14] = (byte) 0;
        AES_Key[15] = (byte) 0;

        int[] roundKeys = new int[44];

        int word = 0;
        // For word 0 to 3 the index expression equals word, so this fills roundKeys[0..3] with
        // little-endian words.
        for (int index = 0; index < 4 * 4; index += 4) {
            roundKeys[((word >> 2) * 4 + word) & 3] = (AES_Key[index] & 255) | ((AES_Key[index + 1] & 255) << 8) | ((AES_Key[index + 2] & 255) << 16) | (AES_Key[index + 3] << 24);
            word++;
        }
        for (int index = 4; index < 44; index++) {
            try {
                // For every index in 4 to 43 this index expression equals index - 1, so value is
                // the previous word.
                int value = roundKeys[((index - 1) >> 2) * 4 + ((index - 1) & 3)];
                if (index % 4 == 0) {
                    // Every fourth word is rotated, substituted and mixed with a round constant:
                    // index 4 uses rcon[0] = 1 and index 40 uses rcon[9] = 54.
                    value = subWord(sbox, rotateRight(value, 8)) ^ rcon[(index / 4) - 1];
                }
                roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[((index - 4) >> 2) * 4 + ((index - 4) & 3)] ^ value;
            } catch (Exception e) {
                break;
            }
        }

        int[] iv = {};
        cipherTables = new Object[]{sbox, T0, T1, T2, T3, roundKeys, iv, null};
        findCallerIndex();
    }

    /**
     * The negative shift count is masked to 32 - n, so rotateRight(x, 8) moves the low byte to the
     * top.
     */
    private static final int rotateRight(int x, int n) {
        return (x >>> (n)) | (x << -(n));
    }

    private static final int subWord(byte[] sbox, int word) {
        int result = sbox[14] << 16;
        try {
            // Each byte of word is masked into 0 to 255 before lookup. The top byte needs no mask
            // after lookup, because << 24 discards its sign extension.
            result = (sbox[(word) & 255] & 255) | ((sbox[(word >> 8) & 255] & 255) << 8) | ((sbox[(word >> 16) & 255] & 255) << 16) | (sbox[(word >> 24) & 255] << 24);
            return result;
        } catch (Exception e) {
        }
        try {
            return sbox[word & 127] >> 8;
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * Slot layout: 0 is the sbox, 1 to 4 are T0 to T3, 5 holds the round keys, 6 the iv, and 7 the
     * caller's stack index. The array is null until the first decrypt.
     */
    private static Object[] cipherTables;


    /**
     * Decrypts a string with a key derived from the calling class and method name.
     */
    static final String decryptString(String cipher) {
        if (cipherTables == null)
            b18454();

        StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
        // Slot 7 selects the frame of the caller, and class and method names are joined before
        // hashing.
        String className = stackTrace[(Integer) cipherTables[7]].getClassName(); // class name of our caller
        className += stackTrace[(Integer) cipherTables[7]].getMethodName(); // method name of our caller

        int callerId = className.hashCode();
        int[] iv = (int[]) cipherTables[6];
        int key0 = callerId ^ iv[0];
        int key1 = callerId ^ iv[1];
        int key2 = callerId ^ iv[2];
        int key3 = callerId ^ iv[3];

        // retrieve tables
        int[] KE = (int[]) cipherTables[5];
        int[] T0 = (int[]) cipherTables[1];
        int[] T1 = (int[]) cipherTables[2];
        int[] T2 = (int[]) cipherTables[3];
        int[] T3 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];

        // The cipher is decoded in a copy of the input's characters, and a new string is returned.
        char[] raw = cipher.toCharArray();

        try {
            for (int i = 0; i < raw.length; i++) {
                // Eight 16-bit characters use one 128-bit block. Each new block encrypts the
                // previous output words, so block n depends on every block before it.
                if (i % 8 == 0) {
                    // a new 128-bit keystream block for every 8 chars
                    int k0 = key0 ^ KE[0];
                    int k1 = key1 ^ KE[1];
                    int k2 = key2 ^ KE[2];
                    int k3 = key3 ^ KE[3];
                    int round;
                    // round advances by 8 per pass, two rounds each: 4, 12, 20, 28, so it exits at
                    // 36 after 8 rounds.
                    for (round = 4; round < 36; round += 4) {
                        int r0 = T0[k0 & 255] ^ T1[(k1 >> 8) & 255] ^ T2[(k2 >> 16) & 255] ^ T3[(k3 >>> 24)] ^ KE[round];
                        int r1 = T0[k1 & 255] ^ T1[(k2 >> 8) & 255] ^ T2[(k3 >> 16) & 255] ^ T3[(k0 >>> 24)] ^ KE[round + 1];
                        int r2 = T0[k2 & 255] ^ T1[(k3 >> 8) & 255] ^ T2[(k0 >> 16) & 255] ^ T3[(k1 >>> 24)] ^ KE[round + 2];
                        int r3 = T0[k3 & 255] ^ T1[(k0 >> 8) & 255] ^ T2[(k1 >> 16) & 255] ^ T3[(k2 >>> 24)] ^ KE[round + 3];
                        round += 4;
                        k0 = T0[r0 & 255] ^ T1[(r1 >> 8) & 255] ^ T2[(r2 >> 16) & 255] ^ T3[(r3 >>> 24)] ^ KE[round];
                        k1 = T0[r1 & 255] ^ T1[(r2 >> 8) & 255] ^ T2[(r3 >> 16) & 255] ^ T3[(r0 >>> 24)] ^ KE[round + 1];
                        k2 = T0[r2 & 255] ^ T1[(r3 >> 8) & 255] ^ T2[(r0 >> 16) & 255] ^ T3[(r1 >>> 24)] ^ KE[round + 2];
                        k3 = T0[r3 & 255] ^ T1[(r0 >> 8) & 255] ^ T2[(r1 >> 16) & 255] ^ T3[(r2 >>> 24)] ^ KE[round + 3];
                    }

                    // One more table round uses KE[36..39]. The final round below uses only the
                    // sbox with KE[40..43], so all 44 words are used over 10 rounds.
                    int r0 = T0[k0 & 255] ^ T1[(k1 >> 8) & 255] ^ T2[(k2 >> 16) & 255] ^ T3[(k3 >>> 24)] ^ KE[round];
                    int r1 = T0[k1 & 255] ^ T1[(k2 >> 8) & 255] ^ T2[(k3 >> 16) & 255] ^ T3[(k0 >>> 24)] ^ KE[round + 1];
                    int r2 = T0[k2 & 255] ^ T1[(k3 >> 8) & 255] ^ T2[(k0 >> 16) & 255] ^ T3[(k1 >>> 24)] ^ KE[round + 2];
                    int r3 = T0[k3 & 255] ^ T1[(k0 >> 8) & 255] ^ T2[(k1 >> 16) & 255] ^ T3[(k2 >>> 24)] ^ KE[round + 3];

                    int last = round + 4;
                    key0 = KE[last] ^ ((sbox[r0 & 255] & 255) ^ ((sbox[(r1 >> 8) & 255] & 255) << 8) ^ ((sbox[(r2 >> 16) & 255] & 255) << 16) ^ (sbox[(r3 >>> 24)] << 24));
                    key1 = KE[last + 1] ^ ((sbox[r1 & 255] & 255) ^ ((sbox[(r2 >> 8) & 255] & 255) << 8) ^ ((sbox[(r3 >> 16) & 255] & 255) << 16) ^ (sbox[(r0 >>> 24)] << 24));
                    key2 = KE[last + 2] ^ ((sbox[r2 & 255] & 255) ^ ((sbox[(r3 >> 8) & 255] & 255) << 8) ^ ((sbox[(r0 >> 16) & 255] & 255) << 16) ^ (sbox[(r1 >>> 24)] << 24));
                    key3 = KE[last + 3] ^ ((sbox[r3 & 255] & 255) ^ ((sbox[(r0 >> 8) & 255] & 255) << 8) ^ ((sbox[(r1 >> 16) & 255] & 255) << 16) ^ (sbox[(r2 >>> 24)] << 24));
                }

                // Even positions XOR with the high 16 bits of a key word and odd positions with
                // the low 16, since the char cast keeps 16 bits. For example, i = 3 uses the low
                // half of key1, and i = 8 starts a new block.
                switch (i % 8) {
                    case 0:
                        raw[i] = (char) (raw[i] ^ (key0 >> 16));
                        break;
                    case 1:
                        raw[i] = (char) (raw[i] ^ key0);
                        break;
                    case 2:
                        raw[i] = (char) (raw[i] ^ (key1 >> 16));
                        break;
                    case 3:
                        raw[i] = (char) (raw[i] ^ key1);
                        break;
                    case 4:
                        raw[i] = (char) (raw[i] ^ (key2 >> 16));
                        break;
                    case 5:
                        raw[i] = (char) (raw[i] ^ key2);
                        break;
                    case 6:
                        raw[i] = (char) (raw[i] ^ (key3 >> 16));
                        break;
                    case 7:
                        raw[i] = (char) (raw[i] ^ key3);
                }
            }
        } catch (Exception e) {
        }
        // XOR undoes itself, so the same keystream applied twice gives back the input.
        return new String(raw);
    }

    /**
     * Walks the stack from frame 1 and stores in slot 7 the first index whose joined class and
     * method name hash to the fixed constant.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            int sz = elements.length;
            for (int i = 1; i < sz; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(elements[i].getClassName()).append(elements[i].getMethodName());
                } catch (Exception e) {
                    cipherTables[7] = 4;
                } catch (Throwable e) {
                    // The builder may hold only part of the name here; the Throwable is rethrown
                    // unless that partial text still matches.
                    if (sb.toString().hashCode() != 1963800868) {
                        throw e;
                    }
                    cipherTables[7] = i;
                    return;
                }

                // the frame whose class and method name hash to this value gives the caller index
                int hash = sb.toString().hashCode();
                if (hash == 1963800868) {
                    cipherTables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            // Any Exception from walking the stack falls back to index 3.
            cipherTables[7] = 3;
        }
    }
}
