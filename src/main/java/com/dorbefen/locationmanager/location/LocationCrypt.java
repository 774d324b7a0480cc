/*
 * Wraps an Android Location and returns it unchanged from getLocation, and separately provides a
 * static routine that XORs each char of a string with a keystream made by repeated AES-128
 * encryption. The first decrypt call builds the S-box, the four round tables and the key schedule
 * in initTables and stores them, with a four-word seed and a stack-frame index, in the shared
 * static keys array. The keystream's starting block is derived from the class and method name of
 * the stack frame at that index, so the result for the same input depends on the calling code.
 * Because the operation is a plain XOR, applying it twice with the same starting block restores
 * the input.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

public class LocationCrypt {
    private Location location;

    /**
     * Slots: 0 S-box, 1 to 4 round tables T0 to T3, 5 expanded key schedule, 6 four seed words, 7
     * boxed stack-frame index; empty until initTables runs.
     */
    private static Object[] keys;

    /**
     * Java uses only the low five bits of a shift count, so n << -width equals n << (32 - width);
     * with width 8, little-endian bytes b0 b1 b2 b3 become b1 b2 b3 b0, the AES RotWord.
     */
    private static final int rotateRight(int n, int width) {
        return n >>> width | n << -width;
    }

    /**
     * Substitutes each byte of the word through the table while keeping byte positions; the top
     * byte is not masked, but its sign bits are shifted out by << 24.
     */
    private static final int subWord(byte[] sboxA, int word) {
        int result = sboxA[14] << 16;

        try {
            int low = sboxA[word & 0xFF] & 0xFF
                    | (sboxA[(word >> 8) & 0xFF] & 0xFF) << 8
                    | (sboxA[(word >> 16) & 0xFF] & 0xFF) << 16;
            result = sboxA[(word >> 24) & 0xFF] << 24 | low;
            return result;
        } catch (Exception e) {
        }

        try {
            return sboxA[word & 0x7f] >> 8;
        } catch (Exception e) {
        }

        return result;
    }

    public LocationCrypt(Location location) {
        this.location = location;
    }

    static final String decrypt(String input) {
        if (keys == null) { initTables(); }

        // The key depends on the class and method name of the stack frame found by resolveCallerIndex()
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // Hash of the class name concatenated with the method name of the frame chosen by
        // resolveCallerIndex.
        int callerHash = ste[(int) keys[7]].getClassName().concat(ste[(int) keys[7]].getMethodName()).hashCode();

        // Find magic
        int[] keyTable = (int[]) keys[6];
        // The four XORed words form the 128-bit block that the first encryption starts from.
        int magic0 = callerHash ^ keyTable[0];
        int magic1 = callerHash ^ keyTable[1];
        int magic2 = callerHash ^ keyTable[2];
        int magic3 = callerHash ^ keyTable[3];

        // Expanded key schedule
        int[] schedule = (int[]) keys[5];

        // Get tables
        int[] T0 = (int[]) keys[1];
        int[] T1 = (int[]) keys[2];
        int[] T2 = (int[]) keys[3];
        int[] T3 = (int[]) keys[4];
        byte[] sbox = (byte[]) keys[0];

        char[] data = input.toCharArray();

        try {
            // Process characters individually; the state is encrypted again for every 8 characters
            for (int j = 0, n = data.length; j < n; j++) {
                // m selects which 16-bit half of which block word masks the char; for example, j =
                // 9 gives m = 1, the low half of magic0 from the second block.
                int m = j % 8;

                // Recompute the state at every 8th character, including the 0th
                if (m == 0) {
                    // AES encrypt the current state
                    int key0 = magic0 ^ schedule[0];
                    int key1 = magic1 ^ schedule[1];
                    int key2 = magic2 ^ schedule[2];
                    int key3 = magic3 ^ schedule[3];
                    // Each pass performs two full rounds through the T-tables, which combine
                    // SubBytes, ShiftRows and MixColumns; four passes cover rounds 1 to 8, and the
                    // statements after the loop are round 9.
                    int r = 4; while (r < 36) {
                        int a0 = T0[key0 & 0xFF] ^ T1[(key1 >> 8) & 0xFF] ^ T2[(key2 >> 16) & 0xFF] ^ T3[key3 >>> 24] ^ schedule[r];
                        int a1 = T0[key1 & 0xFF] ^ T1[(key2 >> 8) & 0xFF] ^ T2[(key3 >> 16) & 0xFF] ^ T3[key0 >>> 24] ^ schedule[r + 1];
                        int a2 = T0[key2 & 0xFF] ^ T1[(key3 >> 8) & 0xFF] ^ T2[(key0 >> 16) & 0xFF] ^ T3[key1 >>> 24] ^ schedule[r + 2];
                        int a3 = T0[key3 & 0xFF] ^ T1[(key0 >> 8) & 0xFF] ^ T2[(key1 >> 16) & 0xFF] ^ T3[key2 >>> 24] ^ schedule[r + 3];
                        key0 = T0[a0 & 0xFF] ^ T1[(a1 >> 8) & 0xFF] ^ T2[(a2 >> 16) & 0xFF] ^ T3[a3 >>> 24] ^ schedule[r + 4];
                        key1 = T0[a1 & 0xFF] ^ T1[(a2 >> 8) & 0xFF] ^ T2[(a3 >> 16) & 0xFF] ^ T3[a0 >>> 24] ^ schedule[r + 5];
                        key2 = T0[a2 & 0xFF] ^ T1[(a3 >> 8) & 0xFF] ^ T2[(a0 >> 16) & 0xFF] ^ T3[a1 >>> 24] ^ schedule[r + 6];
                        key3 = T0[a3 & 0xFF] ^ T1[(a0 >> 8) & 0xFF] ^ T2[(a1 >> 16) & 0xFF] ^ T3[a2 >>> 24] ^ schedule[r + 7];
                        r += 8;
                    }
                    int a0 = T0[key0 & 0xFF] ^ T1[(key1 >> 8) & 0xFF] ^ T2[(key2 >> 16) & 0xFF] ^ T3[key3 >>> 24] ^ schedule[36];
                    int a1 = T0[key1 & 0xFF] ^ T1[(key2 >> 8) & 0xFF] ^ T2[(key3 >> 16) & 0xFF] ^ T3[key0 >>> 24] ^ schedule[36 + 1];
                    int a2 = T0[key2 & 0xFF] ^ T1[(key3 >> 8) & 0xFF] ^ T2[(key0 >> 16) & 0xFF] ^ T3[key1 >>> 24] ^ schedule[36 + 2];
                    int a3 = T0[key3 & 0xFF] ^ T1[(key0 >> 8) & 0xFF] ^ T2[(key1 >> 16) & 0xFF] ^ T3[key2 >>> 24] ^ schedule[36 + 3];

                    // Out round (r = 10)
                    magic0 = ((sbox[a0 & 0xFF] & 0xFF) ^ ((sbox[(a1 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(a2 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[a3 >>> 24] << 24)) ^ schedule[36 + 4];
                    magic1 = ((sbox[a1 & 0xFF] & 0xFF) ^ ((sbox[(a2 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(a3 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[a0 >>> 24] << 24)) ^ schedule[36 + 5];
                    magic2 = ((sbox[a2 & 0xFF] & 0xFF) ^ ((sbox[(a3 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(a0 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[a1 >>> 24] << 24)) ^ schedule[36 + 6];
                    magic3 = ((sbox[a3 & 0xFF] & 0xFF) ^ ((sbox[(a0 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(a1 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[a2 >>> 24] << 24)) ^ schedule[36 + 7];
                }

                int decryptByte = data[j];
                switch (m) {
                    // Even positions take the high 16 bits through >> 16, and odd positions take
                    // the low 16 bits, which the char cast below keeps.
                    case 0: decryptByte = data[j] ^ magic0 >> 16; break; case 1: decryptByte = data[j] ^ magic0; break;
                    case 2: decryptByte = data[j] ^ magic1 >> 16; break; case 3: decryptByte = data[j] ^ magic1; break;
                    case 4: decryptByte = data[j] ^ magic2 >> 16; break; case 5: decryptByte = data[j] ^ magic2; break;
                    case 6: decryptByte = data[j] ^ magic3 >> 16; break; case 7: decryptByte = data[j] ^ magic3; break;
                    default: break;
                }

                // The char cast discards every bit above the low 16.
                data[j] = (char) decryptByte;
            }
        } catch (Exception runtime) {
        }

        return new String(data);
    }

    // Stores in keys[7] the index of the stack frame whose class and method name hash to a fixed value
    private static final void resolveCallerIndex() {
        try {
            // Scanning starts at 1, skipping frame 0; the first frame whose concatenated names
            // hash to the fixed value is stored, and exceptions store the fixed fallback indexes 4
            // or 3 instead.
            StackTraceElement[] ste2 = Thread.currentThread().getStackTrace();
            for (int i = 1, x = ste2.length; i < x; i++) {
                StringBuilder sBuilder = new StringBuilder();
                try {
                    sBuilder.append(ste2[i].getClassName());
                    sBuilder.append(ste2[i].getMethodName());
                } catch (Exception e) {
                    keys[7] = 4;
                } catch (Throwable t) {
                    if (sBuilder.toString().hashCode() != 5005594) {
                        throw t;
                    }
                    keys[7] = i;
                    return;
                }

                if (sBuilder.toString().hashCode() == 5005594) {
                    keys[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            keys[7] = 3;
        }
    }

    private static final void initTables() {
        // Tables to initialise
        byte[] sbox;
        int[] T0, T1, T2, T3;
        int[] rcon;

        final int[] powx = new int[0xFF+1];
        sbox = new byte[0xFF+1];
        T0 = new int[0xFF+1];
        T1 = new int[0xFF+1];
        T2 = new int[0xFF+1];
        T3 = new int[0xFF+1];
        rcon = new int[10*3];

        // powx[i] is 3 to the power i in GF(2^8): j ^ (j << 1) multiplies by x+1, and 0x11b
        // reduces when bit 7 was set; for example 1, 3, 5, 15.
        int j = 1;
        for(int i=0; i<=0xFF; i++) {
            powx[i] = j;
            j = j ^ (j<<1) ^ ((j >>> 7) * 0x11b);
        }

        /* Affine transformation */
        sbox[0x00] = 0x63;

        try {
            // powx[255 - i] is the inverse of powx[i]; doubling v into its upper byte makes each
            // right shift of 4 to 7 a left rotation of 4 to 1 of the low byte, giving the AES
            // affine step, and the byte cast keeps the low 8 bits.
            for(int i=0; i<0xFF; i++) {
                final int x = 0xFF-i;
                final int power_i = powx[i];
                int v = powx[x];
                v |= v << 8;
                v = v ^ (v >> 4) ^ (v >> 5) ^ (v >> 6) ^ (v >> 7) ^ 0x63;
                sbox[power_i] = (byte)v;
            }

            for(int i=0; i<=0xFF; i++) {
                final int s = sbox[i] & 0xFF;
                // s2 is 2·s and s3 is 3·s in the field; t0 packs the MixColumns column (2s, s, s,
                // 3s) starting at the low byte, and T1 to T3 are t0 rotated left by 8, 16 and 24
                // bits.
                final int s2 = (s << 1) ^ ((s >>> 7) * 0x11b);
                final int s3 = s2 ^ s;
                final int t0 = s2 ^ (s << 8) ^ (s << 16) ^ (s3 << 24);
                T0[i] = t0;
                T1[i] = (t0 << 8) | (t0 >>> -8 /* 24 */);
                T2[i] = (t0 << 16) | (t0 >>> -16 /* 16 */);
                T3[i] = (t0 << 24) | (t0 >>> -24 /* 8 */);
            }

            int pow = 1;
            // Successive powers of 2 in the field: 1, 2, 4, …, 0x80, 0x1b, 0x36; key expansion
            // reads only the first 10.
            for(int i=0; i<30; i++) {
                rcon[i] = pow;
                pow = (pow << 1) ^ ((pow >>> 7) * 0x11b);
            }
        } catch (Exception e) {
        }

        byte[] key = new byte[16];
        key[0] = (byte)0x00; key[1] = (byte)0x00; key[2] = (byte)0x00; key[3] = (byte)0x00;
        key[4] = (byte)0x00; key[5] = (byte)0x00; key[6] = (byte)0x00; key[7] = (byte)0x00;
        key[8] = (byte)0x00; key[9] = (byte)0x00; key[10] = (byte)0x00; key[11] = (byte)0x00;
        key[12] = (byte)0x00; key[13] = (byte)0x00; key[14] = (byte)0x00; key[15] = (byte)0x00;

        // Key expansion
        int[] schedule = new int[16 + 7 * 4];
        try {
            for (int i = 0, I = 0; i < key.length; i += 4, I++) {
                try {
                    // Key bytes are packed little-endian, matching the T-table byte order.
                    schedule[(I >> 2)*4 + (I & 3)] = (key[i + 0] & 0xFF) | ((key[i + 1] & 0xFF) << 8)
                            | ((key[i + 2] & 0xFF) << 16) | (key[i + 3] << 24);
                } catch (Exception e) {
                    break;
                }
            }

            for (int i = 4; i < 44; i++) {
                int t0 = schedule[((i - 1) >> 2)*4 + ((i - 1) & 3)];
                // Every fourth word gets RotWord, SubWord and the round constant for i / 4 - 1,
                // which runs from 0 to 9.
                if (i % 4 == 0) {
                    t0 = subWord(sbox, rotateRight(t0, 8)) ^ rcon[i / 4 - 1];
                }
                schedule[(i >> 2)*4+(i & 3) ] = t0 ^ schedule[(i - 4 >> 2)*4+(i - 4 & 3)];
            }
        } catch (Exception e) {
        }

        final int magic0 = 0x00000000;
        final int magic1 = 0x00000000;
        final int magic2 = 0x00000000;
        final int magic3 = 0x00000000;

        // keys must be assigned before resolveCallerIndex runs, because that method writes
        // keys[7].
        Object[] keysA = new Object[8]; keysA[0] = sbox; keysA[1] = T0; keysA[2] = T1; keysA[3] = T2; keysA[4] = T3; keysA[5] = schedule;
        keysA[6] = new int[]{ magic0, magic1, magic2 ,magic3 };
        keys = keysA;
        resolveCallerIndex();
    }

    public Location getLocation() {
        return location;
    }

}
