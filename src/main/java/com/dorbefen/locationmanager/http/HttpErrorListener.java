/*
 * Handles failed upload requests and also carries a static string decoder. When a request fails,
 * onErrorResponse passes the error to the owning LocationUploader and then returns the pending
 * requests to it through saveLocations. The decoder keeps its tables in the shared cipherTables
 * array. decryptString builds that array on its first call, then runs an AES-style block cipher
 * over a 128-bit state to produce a key stream, which it XORs into the characters. The state is
 * seeded from the hash of the class and method name at a stored stack depth, so the output depends
 * on where in the call stack decryptString runs.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

/**
 * Volley error callback bound to one uploader and to one batch of requests, given when the
 * listener is built.
 */
class HttpErrorListener implements Response.ErrorListener {
    /**
     * The batch that was in flight when this listener was created; it is passed back to
     * saveLocations unchanged when the request fails.
     */
    final List pendingRequests;

    /**
     * Receives both the error report and the unsent batch.
     */
    final LocationUploader owner;

    HttpErrorListener(LocationUploader httpclient, List pendingRequests) {
        owner = httpclient;
        this.pendingRequests = pendingRequests;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The error is reported before the batch is handed back, so handleError runs before
        // saveLocations sees the requests again.
        owner.handleError(error);
        owner.saveLocations(false, pendingRequests);
    }

    /* -----------------------------------------------------------------------
     * String decryption: an AES-style block cipher in output-feedback mode,
     * with the start state keyed by the class and method name of a stack frame.
     * ----------------------------------------------------------------------- */

    private static Object[] cipherTables = null;

    /**
     * Builds the S-box, four round tables and the round keys in a fixed order, stores them in
     * cipherTables, and then sets the stack depth. Every retry loop here runs its body once on the
     * normal path.
     */
    private static final void initCipherTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;
        // Lists the powers of 3 in GF(2^8) reduced by 283. XORing value with value*2 multiplies it
        // by 3, so the sequence starts 1, 3, 5, 15.
        for (int index = 0; index < 256; index++) {
            powers[index] = value;
            value ^= (value << 1) ^ ((value >>> 7) * 283);
        }
        // Zero has no inverse and is not in the powers list, so its S-box entry is set directly.
        sbox[0] = 99;
        int tablesAttempt = 0;
        while (true) {
            if (tablesAttempt == 0) {
                tablesAttempt = 2;
                try {
                    for (int index = 0; index < 255; index++) {
                        // Because 3 to the power 255 is 1, powers[255 - i] is the inverse of
                        // powers[i].
                        int inverse = powers[255 - index];
                        int doubled = inverse | (inverse << 8);
                        // Doubling the byte into 16 bits lets the right shifts by 4 to 7 act as
                        // byte rotations. Those rotations, plus XOR with 99, form the affine step.
                        sbox[powers[index]] = (byte) (doubled ^ ((doubled >> 4) ^ (doubled >> 5) ^ (doubled >> 6) ^ (doubled >> 7)) ^ 99);
                    }
                    for (int index = 0; index < 256; index++) {
                        int entry = sbox[index] & 255;
                        // entry times 2 in the field; for example entry 0x80 gives 0x100 ^ 283 =
                        // 0x1B.
                        int entryTimesTwo = (entry << 1) ^ ((entry >>> 7) * 283);
                        // Packs one mixed column with little-endian bytes 2s, s, s, 3s. entry ^
                        // entryTimesTwo is 3 times the entry.
                        int column = ((entry << 8) ^ ((entry ^ entryTimesTwo) << 24) ^ (entry << 16) ^ entryTimesTwo) & -1;
                        table0[index] = column;
                        // table1, table2 and table3 hold the same column rotated left by 8, 16 and
                        // 24 bits, so each byte position needs only one lookup.
                        table1[index] = (column << 8) | (column >>> 24);
                        table2[index] = (column << 16) | (column >>> 16);
                        table3[index] = (column << 24) | (column >>> 8);
                    }
                    int roundConstant = 1;
                    // Successive doublings give 1, 2, 4 up to 128, then 27. Key expansion reads
                    // only indices 0 to 9.
                    for (int index = 0; index < 30; index++) {
                        roundConstants[index] = roundConstant;
                        roundConstant = (roundConstant << 1) ^ ((roundConstant >>> 7) * 283);
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            byte[] keyBytes = new byte[16];
            int keyAttempt = 0;
            while (true) {
                if (keyAttempt == 0) {
                    keyAttempt++;
                    try {
                        keyBytes[0] = (byte) 0;
                        keyBytes[1] = (byte) 0;
                        keyBytes[2] = (byte) 0;
                        keyBytes[3] = (byte) 0;
                        keyBytes[4] = (byte) 0;
                        keyBytes[5] = (byte) 0;
                        keyBytes[6] = (byte) 0;
                        keyBytes[7] = (byte) 0;
                    } catch (Exception e2) {
                        continue;
                    } finally {
                        keyBytes[8] = (byte) 0;
                        keyBytes[9] = (byte) 0;
                        keyBytes[10] = (byte) 0;
                        keyBytes[11] = (byte) 0;
                        keyBytes[12] = (byte) 0;
                        keyBytes[13] = (byte) 0;
                        keyBytes[14] = (byte) 0;
                        keyBytes[15] = (byte) 0;
                    }
                } else {
                    keyBytes[8] = (byte) 0;
                    keyBytes[9] = (byte) 0;
                    keyBytes[10] = (byte) 0;
                    keyBytes[11] = (byte) 0;
                    keyBytes[12] = (byte) 0;
                    keyBytes[13] = (byte) 0;
                    keyBytes[14] = (byte) 0;
                    keyBytes[15] = (byte) 0;
                }
                // key expansion into 44 round-key words
                int[] roundKeys = new int[44];
                int expandAttempt = 0;
                expand:
                while (expandAttempt == 0) {
                    expandAttempt += 3;
                    int wordIndex = 0;
                    int byteIndex = 0;
                    load:
                    while (true) {
                        int loadAttempt = 0;
                        while (true) {
                            if (loadAttempt == 0) {
                                loadAttempt += 3;
                                if (byteIndex < 16) {
                                    // For wordIndex 0 to 3 this equals wordIndex, so the four key
                                    // words fill slots 0 to 3 in order.
                                    int target = ((wordIndex >> 2) * 4 + wordIndex) & 3;
                                    try {
                                        // Loads four key bytes as one little-endian word. The top
                                        // byte needs no mask because shifting it by 24 drops its
                                        // sign bits.
                                        roundKeys[target] = (keyBytes[byteIndex] & 255) | ((keyBytes[byteIndex + 1] & 255) << 8)
                                                | ((keyBytes[byteIndex + 2] & 255) << 16) | (keyBytes[byteIndex + 3] << 24);
                                        byteIndex += 4;
                                        wordIndex++;
                                        // This leaves only the inner loop, so the load loop reads
                                        // the next word until byteIndex reaches 16.
                                        break;
                                    } catch (Exception e3) {
                                        continue;
                                    }
                                }
                            }
                            int keyIndex = 4;
                            while (keyIndex < 44) {
                                // This index expression reduces to keyIndex - 1. The same holds
                                // for the other index expressions in this loop.
                                int previous = (((keyIndex - 1) >> 2) * 4) + ((keyIndex - 1) & 3);
                                try {
                                    int word = roundKeys[previous];
                                    if (keyIndex % 4 == 0) {
                                        // Every fourth word is rotated, substituted and XORed with
                                        // the next round constant. This yields 44 words, or 11
                                        // round keys of four words each.
                                        word = substituteWord(sbox, rotateRight(word, 8)) ^ roundConstants[(keyIndex / 4) - 1];
                                    }
                                    roundKeys[((keyIndex >> 2) * 4) + (keyIndex & 3)] = word ^ roundKeys[(((keyIndex - 4) >> 2) * 4) + ((keyIndex - 4) & 3)];
                                    keyIndex++;
                                } catch (Exception e4) {
                                    continue expand;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }
                int[] seeds = new int[]{-644713086, 484646369, 77650132, 370129380};
                // Slot layout: 0 is the S-box, 1 to 4 are the round tables, 5 is the round keys, 6
                // is the seeds, and 7 is the stack depth, which defaults to 3.
                cipherTables = new Object[]{sbox, table0, table1, table2, table3, roundKeys, seeds, 3};
                // This call must come after the assignment above, because findCallerIndex writes
                // slot 7 of the array.
                findCallerIndex();
                return;
            }
        }
    }

    // Stores in slot 7 the stack depth of the frame whose class and method name hash matches.
    private static final void findCallerIndex() {
        int failed = 0;
        while (true) {
            if (failed != 0) {
                cipherTables[7] = Integer.valueOf(3);
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Scans frames from depth 1 outward and stops at the first whose class name plus
                // method name has the target hash. If no frame matches, slot 7 keeps its earlier
                // value.
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    check:
                    {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    // If reading a frame's names fails, the depth falls back to 4.
                                    // Control then goes to the hash check on whatever the builder
                                    // holds.
                                    cipherTables[7] = Integer.valueOf(4);
                                    break check;
                                }
                                try {
                                    appended = builder.append(stackTrace[frame].getClassName())
                                            .append(stackTrace[frame].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable t) {
                            // On an error while appending, a matching partial name still counts as
                            // a hit; any other throwable is thrown again.
                            if (builder.toString().hashCode() != -876593015) {
                                throw t;
                            }
                            cipherTables[7] = Integer.valueOf(frame);
                            return;
                        }
                        if (appended.toString().hashCode() == -876593015) {
                            cipherTables[7] = Integer.valueOf(frame);
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == -876593015) {
                        cipherTables[7] = Integer.valueOf(frame);
                        return;
                    }
                }
            } catch (Exception e3) {
                // Any failure while getting or walking the stack resets the depth to 3 on the next
                // pass, then returns.
                failed = 2;
                continue;
            }
            return;
        }
    }

    private static final int rotateRight(int value, int distance) {
        // Java uses only the low five bits of a shift count, so -distance acts as 32 - distance; a
        // distance of 8 shifts left by 24.
        return (value >>> distance) | (value << -distance);
    }

    private static final int substituteWord(byte[] sbox, int word) {
        int fallbackAttempt = 0;
        int result = sbox[14] << 16;
        int attempt = 0;
        while (attempt == 0) {
            attempt = 3;
            // Runs each of the four bytes of word through the S-box and keeps each result in the
            // same byte position.
            int low = word & 255;
            try {
                int lowBytes = (sbox[low] & 255) | ((sbox[(word >> 8) & 255] & 255) << 8)
                        | ((sbox[(word >> 16) & 255] & 255) << 16);
                result = (sbox[(word >> 24) & 255] << 24) | lowBytes;
                return result;
            } catch (Exception e) {
            }
        }
        while (fallbackAttempt == 0) {
            fallbackAttempt = 2;
            int low = word & 127;
            try {
                return sbox[low] >> 8;
            } catch (Exception e2) {
            }
        }
        return result;
    }

    static final String decryptString(String transformedString) {
        // The first call builds the tables; later calls reuse cipherTables as it is.
        if (cipherTables == null) {
            initCipherTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The depth stored by findCallerIndex is read against this method's own stack trace. The
        // key stream therefore depends on the class and method found at that depth here.
        int hashCode = (stackTrace[((Integer) cipherTables[7]).intValue()].getClassName() +
                stackTrace[((Integer) cipherTables[7]).intValue()].getMethodName()).hashCode();
        int[] seeds = (int[]) cipherTables[6];
        // Each state word is one seed XORed with the same hash, so callers with different hashes
        // get different starting blocks.
        int state0 = hashCode ^ seeds[0];
        int state1 = hashCode ^ seeds[1];
        int state2 = hashCode ^ seeds[2];
        int state3 = hashCode ^ seeds[3];
        int[] roundKeys = (int[]) cipherTables[5];
        int[] table0 = (int[]) cipherTables[1];
        int[] table1 = (int[]) cipherTables[2];
        int[] table2 = (int[]) cipherTables[3];
        int[] table3 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];
        char[] chars = transformedString.toCharArray();
        decrypt:
        for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int index;
            try {
                length = chars.length;
                index = 0;
            } catch (Exception e) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (index >= length) {
                        break decrypt;
                    }
                    if (index % 8 == 0) {
                        // encrypt the state again to get the key stream for the next eight characters
                        int col0 = state0 ^ roundKeys[0];
                        int col1 = state1 ^ roundKeys[1];
                        int col2 = state2 ^ roundKeys[2];
                        int col3 = roundKeys[3] ^ state3;
                        int round;
                        // Each pass does two rounds because round also grows by 4 inside the body.
                        // Round starts at 4 and steps through 12, 20 and 28, then the loop ends at
                        // 36 after eight rounds.
                        for (round = 4; round < 36; round += 4) {
                            int next0 = table0[col0 & 255] ^ table1[(col1 >> 8) & 255] ^ table2[(col2 >> 16) & 255] ^ table3[col3 >>> 24]
                                    ^ roundKeys[round];
                            int next1 = table0[col1 & 255] ^ table1[(col2 >> 8) & 255] ^ table2[(col3 >> 16) & 255] ^ table3[col0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int next2 = table0[col2 & 255] ^ table1[(col3 >> 8) & 255] ^ table2[(col0 >> 16) & 255] ^ table3[col1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int next3 = table0[col3 & 255] ^ table1[(col0 >> 8) & 255] ^ table2[(col1 >> 16) & 255] ^ table3[col2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            col0 = table0[next0 & 255] ^ table1[(next1 >> 8) & 255] ^ table2[(next2 >> 16) & 255] ^ table3[next3 >>> 24]
                                    ^ roundKeys[round];
                            col1 = roundKeys[round + 1] ^ (table0[next1 & 255] ^ table1[(next2 >> 8) & 255] ^ table2[(next3 >> 16) & 255]
                                    ^ table3[next0 >>> 24]);
                            col2 = table0[next2 & 255] ^ table1[(next3 >> 8) & 255] ^ table2[(next0 >> 16) & 255] ^ table3[next1 >>> 24]
                                    ^ roundKeys[round + 2];
                            col3 = table0[next3 & 255] ^ table1[(next0 >> 8) & 255] ^ table2[(next1 >> 16) & 255] ^ table3[next2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        // The ninth full round uses round keys 36 to 39.
                        int next0 = table0[col0 & 255] ^ table1[(col1 >> 8) & 255] ^ table2[(col2 >> 16) & 255] ^ table3[col3 >>> 24]
                                ^ roundKeys[round];
                        int next1 = table0[col1 & 255] ^ table1[(col2 >> 8) & 255] ^ table2[(col3 >> 16) & 255] ^ table3[col0 >>> 24]
                                ^ roundKeys[round + 1];
                        int next2 = table0[col2 & 255] ^ table1[(col3 >> 8) & 255] ^ table2[(col0 >> 16) & 255] ^ table3[col1 >>> 24]
                                ^ roundKeys[round + 2];
                        int next3 = table0[col3 & 255] ^ table1[(col0 >> 8) & 255] ^ table2[(col1 >> 16) & 255] ^ table3[col2 >>> 24]
                                ^ roundKeys[round + 3];
                        int last = round + 4;
                        // The last round uses only the S-box, with no column mixing, and round
                        // keys 40 to 43. The result replaces the state, so the next block of eight
                        // characters is taken from the newly encrypted state.
                        state0 = roundKeys[last] ^ ((sbox[next0 & 255] & 255) ^ ((sbox[(next1 >> 8) & 255] & 255) << 8)
                                ^ ((sbox[(next2 >> 16) & 255] & 255) << 16) ^ (sbox[next3 >>> 24] << 24));
                        state1 = roundKeys[last + 1] ^ ((sbox[next1 & 255] & 255) ^ ((sbox[(next2 >> 8) & 255] & 255) << 8)
                                ^ ((sbox[(next3 >> 16) & 255] & 255) << 16) ^ (sbox[next0 >>> 24] << 24));
                        state2 = roundKeys[last + 2] ^ ((sbox[next2 & 255] & 255) ^ ((sbox[(next3 >> 8) & 255] & 255) << 8)
                                ^ ((sbox[(next0 >> 16) & 255] & 255) << 16) ^ (sbox[next1 >>> 24] << 24));
                        state3 = roundKeys[last + 3] ^ ((sbox[next3 & 255] & 255) ^ ((sbox[(next0 >> 8) & 255] & 255) << 8)
                                ^ ((sbox[(next1 >> 16) & 255] & 255) << 16) ^ (sbox[next2 >>> 24] << 24));
                    }
                    step = 0;
                } catch (Exception e) {
                    break;
                }
                while (true) {
                    if (step == 0) {
                        step = 3;
                        try {
                            // The 128-bit state covers eight 16-bit characters. Even positions
                            // take the high half of a state word and odd positions the low half,
                            // which the char cast truncates. For example, index 5 uses the low 16
                            // bits of state2.
                            switch (index % 8) {
                                case 0:
                                    chars[index] = (char) (state0 >> 16 ^ chars[index]);
                                    break;
                                case 1:
                                    chars[index] ^= state0;
                                    break;
                                case 2:
                                    chars[index] = (char) (state1 >> 16 ^ chars[index]);
                                    break;
                                case 3:
                                    chars[index] ^= state1;
                                    break;
                                case 4:
                                    chars[index] = (char) (state2 >> 16 ^ chars[index]);
                                    break;
                                case 5:
                                    chars[index] ^= state2;
                                    break;
                                case 6:
                                    chars[index] = (char) (state3 >> 16 ^ chars[index]);
                                    break;
                                case 7:
                                    chars[index] ^= state3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    try {
                        // Moves to the next character; on every eighth index the state is
                        // encrypted again.
                        step = index + 1;
                        index = step;
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        }
        // XOR with the same key stream undoes itself, so the same call both encodes and decodes a
        // string for a given caller.
        return new String(chars);
    }
}
