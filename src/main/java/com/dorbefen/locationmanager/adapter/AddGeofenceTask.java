/*
 * Reads one geofence's identifier, radius, center and notification flags from a JSON object,
 * registers it through the adapter's geofence manager, and reports the identifier or an error
 * message to the callback. Every JSON key and log text passes through decode and then
 * PlayServicesListenerTask.run before use, so each lookup depends on the static cipher state built
 * on the first decode call. initTables builds an AES-style substitution box, four lookup tables
 * and 44 expanded round-key words into the shared tables array, and findCallerIndex then fixes
 * which stack frame decode hashes. decode XORs each char with a keystream made by repeatedly
 * enciphering a four-word state seeded from that frame's class and method names.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

class AddGeofenceTask implements Runnable {
    /**
     * Adapter whose geofenceManager receives the geofence; run reads nothing else from it.
     */
    final BackgroundGeolocation geolocation;
    private JSONObject config;
    private TSCallback callback;

    public AddGeofenceTask(BackgroundGeolocation adapter, JSONObject config, TSCallback callback) {
        this.geolocation = adapter;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The first four values use get*, which throw JSONException when the key is absent or has
        // the wrong type; that lands in the outer catch, so nothing is registered and
        // callback.error gets the parser's message.
        try {
            String identifier = config.getString(PlayServicesListenerTask.run(decode("")));
            // The radius is read as a double and narrowed to float, so precision beyond float
            // range is lost before registration.
            float radius = (float) config.getDouble(PlayServicesListenerTask.run(decode("")));
            double latitude = config.getDouble(PlayServicesListenerTask.run(decode("")));
            double longitude = config.getDouble(PlayServicesListenerTask.run(decode("")));
            // Optional values fall back to 0 or false only when the key is absent; a present key
            // holding the wrong type still throws JSONException.
            int loiteringDelay = (config.has(PlayServicesListenerTask.run(decode("")))) ? config.getInt(PlayServicesListenerTask.run(decode(""))) : 0;
            boolean notifyOnEntry = (config.has(PlayServicesListenerTask.run(decode("")))) ? config.getBoolean(PlayServicesListenerTask.run(decode(""))) : false;
            boolean notifyOnExit = (config.has(PlayServicesListenerTask.run(decode("")))) ? config.getBoolean(PlayServicesListenerTask.run(decode(""))) : false;

            // The dwell flag stays false unless the key checked below is present; only then may a
            // further optional int replace the loitering delay read above, otherwise the earlier
            // value is kept.
            boolean notifyOnDwell = false;
            if (config.has(PlayServicesListenerTask.run(decode("")))) {
                notifyOnDwell = config.getBoolean(PlayServicesListenerTask.run(decode("")));
                if (config.has(PlayServicesListenerTask.run(decode("")))) {
                    loiteringDelay = config.getInt(PlayServicesListenerTask.run(decode("")));
                }
            }

            // The inner try keeps rejections from the geofence manager apart from JSON parse
            // failures; success is only called after addGeofenceAndRegister returns normally.
            try {
                this.geolocation.geofenceManager.addGeofenceAndRegister(identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
                this.callback.success(identifier);
            } catch (IllegalArgumentException e) {
                // A rejected geofence is logged, its stack trace printed, and the exception
                // message passed to callback.error.
                TSLog.e(PlayServicesListenerTask.run(decode("")));
                e.printStackTrace();
                this.callback.error(e.getMessage());
            }
        } catch (JSONException e) {
            // JSON failures skip the TSLog line and go straight to the callback with the parser's
            // message.
            e.printStackTrace();
            this.callback.error(e.getMessage());
        }
    }

    // cipher tables, round keys, key seed and caller frame index
    private static Object[] tables;

    /**
     * Runs each of the four bytes of word through sbox and packs the results back into the same
     * byte positions, lowest byte first; for example a word of 0 becomes four copies of sbox[0],
     * which initTables sets to 99, giving 0x63636363.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int fallbackState = 0;
        int result = sbox[14] << 16;
        int state = 0;
        while (state == 0) {
            state = 3;
            int low = word & 0xff;
            try {
                int lower = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                result = sbox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception e) {}
        }
        while (fallbackState == 0) {
            fallbackState = 2;
            int index = word & 0x7f;
            try {
                return sbox[index] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }

    private static final int rotateRight(int value, int distance) {
        // Java masks int shift counts to five bits, so shifting left by -distance equals shifting
        // left by 32 - distance; rotateRight(0x11223344, 8) gives 0x44112233.
        return value >>> distance | value << -distance;
    }

    // finds the stack frame whose class and method name identify the caller
    private static final void findCallerIndex() {
        // Walks the current stack from frame 1 upward, hashing each frame's class name plus method
        // name, and stores the first index whose hash equals the fixed constant in tables[7]; with
        // no match tables[7] keeps the 3 set by initTables, and if the walk throws, the next pass
        // writes 3 explicitly.
        int attempt = 0;
        while (true) {
            if (attempt != 0) {
                tables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                for (int index = 1; index < length; index++) {
                    StringBuilder builder = new StringBuilder();
                    int retry = 0;
                    lookup: {
                        StringBuilder frameName;
                        try {
                            while (true) {
                                if (retry != 0) {
                                    tables[7] = 4;
                                    break lookup;
                                }
                                try {
                                    frameName = builder.append(stackTrace[index].getClassName())
                                            .append(stackTrace[index].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    retry = 2;
                                }
                            }
                        } catch (Throwable e) {
                            // An error other than an Exception while building the name still has
                            // its partial text checked; only a non-matching name lets the error
                            // propagate.
                            if (builder.toString().hashCode() != 883088124) {
                                throw e;
                            }
                            tables[7] = index;
                            return;
                        }
                        if (frameName.toString().hashCode() == 883088124) {
                            tables[7] = index;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == 883088124) {
                        tables[7] = index;
                        return;
                    }
                }
            } catch (Exception e) {
                attempt = 2;
                continue;
            }
            return;
        }
    }

    // builds the substitution box, lookup tables and expanded round keys
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        // Fills powers with successive powers of 3 in an 8-bit field: value ^ (value << 1)
        // multiplies by 3 and XOR with 283 clears bit 8 whenever bit 7 was set, so the sequence
        // runs 1, 3, 5, 15, 17 and so on.
        int value = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero never occurs among the powers, so its entry is set directly instead of in the loop
        // below.
        sbox[0] = 99;
        int tableState = 0;
        while (true) {
            if (tableState == 0) {
                tableState = 2;
                try {
                    // For each nonzero element powers[index], its multiplicative inverse is
                    // powers[255 - index]; repeating the inverse in 16 bits lets the right shifts
                    // by 4 to 7 act as 8-bit rotations, and the byte cast drops the upper bits.
                    // For index 0 the inverse is 1, the rotations XOR to 0x1E, 0x01 ^ 0x1E ^ 0x63
                    // gives 0x7C, so sbox[1] is 124.
                    for (int index = 0; index < 255; index++) {
                        int inverse = powers[255 - index];
                        int doubled = inverse | inverse << 8;
                        sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                    }
                    // Each column packs bytes 2s, s, s, 3s from lowest to highest, where times2 is
                    // s doubled with reduction by 283; table1 to table3 are the same column
                    // rotated left by 8, 16 and 24 bits, so one round needs only four lookups per
                    // output word.
                    for (int index = 0; index < 256; index++) {
                        int substituted = sbox[index] & 0xff;
                        int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
                        int column = (substituted << 8 ^ ((substituted ^ times2) << 24 ^ substituted << 16) ^ times2) & ~0;
                        table0[index] = column;
                        table1[index] = column << 8 | column >>> -8;
                        table2[index] = column << 16 | column >>> -16;
                        table3[index] = column >>> -24 | column << 24;
                    }
                    // Round constants double each step with the same reduction: 1, 2, 4 up to 128,
                    // then 27 and 54; the key expansion below reads only the first ten.
                    int roundConstant = 1;
                    for (int index = 0; index < 30; index++) {
                        roundConstants[index] = roundConstant;
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // key bytes (placeholder values)
            byte[] key = new byte[16];
            int keyState = 0;
            while (true) {
                if (keyState == 0) {
                    keyState++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw e;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                // Forty-four words hold eleven four-word round keys, the count that decode's
                // rounds read up to index 43.
                int[] roundKeys = new int[44];
                int expandState = 0;
                expand: while (expandState == 0) {
                    expandState += 3;
                    int wordIndex = 0;
                    int offset = 0;
                    load: while (true) {
                        int loadState = 0;
                        while (true) {
                            if (loadState == 0) {
                                loadState += 3;
                                if (offset < 16) {
                                    int slot = (wordIndex >> 2) * 4 + wordIndex & 3;
                                    try {
                                        // Packs four key bytes little-endian, key[offset] lowest;
                                        // the top byte needs no mask because shifting it left by
                                        // 24 discards its sign-extension bits.
                                        roundKeys[slot] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                                | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                        offset += 4;
                                        wordIndex++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            int index = 4;
                            // Each new word is the previous word XOR the word four places back;
                            // every fourth word is first rotated right by 8, which moves the
                            // lowest byte to the top, substituted and XORed with the next round
                            // constant, so word 4 uses roundConstants[0] and word 40 uses
                            // roundConstants[9].
                            while (index < 44) {
                                int previous = (index - 1 >> 2) * 4 + (index - 1 & 3);
                                try {
                                    int word = roundKeys[previous];
                                    if (index % 4 == 0) {
                                        word = substituteWord(sbox, rotateRight(word, 8)) ^ roundConstants[index / 4 - 1];
                                    }
                                    roundKeys[(index >> 2) * 4 + (index & 3)] = word ^ roundKeys[(index - 4 >> 2) * 4 + (index - 4 & 3)];
                                    index++;
                                } catch (Exception e) {
                                    continue expand;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }
                // The seed words are combined with the caller hash in decode to form the starting
                // state.
                int[] seed = new int[4];
                Object[] built = new Object[8];
                built[0] = sbox;
                built[1] = table0;
                built[2] = table1;
                built[3] = table2;
                built[4] = table3;
                built[5] = roundKeys;
                built[6] = seed;
                // Default frame index, kept unless findCallerIndex finds a matching frame.
                built[7] = 3;
                tables = built;
                // Must run after tables is assigned, since findCallerIndex writes into tables[7].
                findCallerIndex();
                return;
            }
        }
    }

    // decrypts a string with a keystream seeded by the caller's class and method name
    static final String decode(String string) {
        // Tables are built lazily on the first call and reused by every later call.
        if (tables == null) {
            initTables();
        }
        // The hash comes from a frame of decode's own stack at the stored index, so the result
        // depends on which class and method call decode; moving a call into another method changes
        // its output.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        int state0 = hashCode ^ seed[0];
        int state1 = hashCode ^ seed[1];
        int state2 = hashCode ^ seed[2];
        int state3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // toCharArray gives a separate array, so the XOR below does not touch the input string.
        char[] chars = string.toCharArray();
        decrypt: for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int position;
            try {
                length = chars.length;
                position = 0;
            } catch (Exception e) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (position >= length) {
                        break decrypt;
                    }
                    // Every eight chars, 128 bits of 16-bit chars, the state block is enciphered
                    // and the result replaces the state, so each block's keystream is the
                    // encipherment of the previous one; position 0 triggers the first pass, so the
                    // unenciphered seed state never touches a char.
                    if (position % 8 == 0) {
                        int word0 = state0 ^ roundKeys[0];
                        int word1 = state1 ^ roundKeys[1];
                        int word2 = state2 ^ roundKeys[2];
                        int word3 = roundKeys[3] ^ state3;
                        int round;
                        // Each pass applies two table rounds because round advances by 4 inside
                        // the body and again in the update, covering round keys 4 to 35; round
                        // then holds 36 for the round after the loop.
                        for (round = 4; round < 36; round += 4) {
                            int mixed0 = table0[word0 & 0xff] ^ table1[word1 >> 8 & 0xff] ^ table2[word2 >> 16 & 0xff] ^ table3[word3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed1 = table0[word1 & 0xff] ^ table1[word2 >> 8 & 0xff] ^ table2[word3 >> 16 & 0xff] ^ table3[word0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int mixed2 = table0[word2 & 0xff] ^ table1[word3 >> 8 & 0xff] ^ table2[word0 >> 16 & 0xff] ^ table3[word1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int mixed3 = table0[word3 & 0xff] ^ table1[word0 >> 8 & 0xff] ^ table2[word1 >> 16 & 0xff] ^ table3[word2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            word0 = table0[mixed0 & 0xff] ^ table1[mixed1 >> 8 & 0xff] ^ table2[mixed2 >> 16 & 0xff] ^ table3[mixed3 >>> 24]
                                    ^ roundKeys[round];
                            int combined = table0[mixed1 & 0xff] ^ table1[mixed2 >> 8 & 0xff] ^ table2[mixed3 >> 16 & 0xff] ^ table3[mixed0 >>> 24];
                            word1 = roundKeys[round + 1] ^ combined;
                            word2 = table0[mixed2 & 0xff] ^ table1[mixed3 >> 8 & 0xff] ^ table2[mixed0 >> 16 & 0xff] ^ table3[mixed1 >>> 24]
                                    ^ roundKeys[round + 2];
                            word3 = table0[mixed3 & 0xff] ^ table1[mixed0 >> 8 & 0xff] ^ table2[mixed1 >> 16 & 0xff] ^ table3[mixed2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        int mixed0 = table0[word0 & 0xff] ^ table1[word1 >> 8 & 0xff] ^ table2[word2 >> 16 & 0xff] ^ table3[word3 >>> 24]
                                ^ roundKeys[round];
                        int mixed1 = table0[word1 & 0xff] ^ table1[word2 >> 8 & 0xff] ^ table2[word3 >> 16 & 0xff] ^ table3[word0 >>> 24]
                                ^ roundKeys[round + 1];
                        int mixed2 = table0[word2 & 0xff] ^ table1[word3 >> 8 & 0xff] ^ table2[word0 >> 16 & 0xff] ^ table3[word1 >>> 24]
                                ^ roundKeys[round + 2];
                        int mixed3 = table0[word3 & 0xff] ^ table1[word0 >> 8 & 0xff] ^ table2[word1 >> 16 & 0xff] ^ table3[word2 >>> 24]
                                ^ roundKeys[round + 3];
                        // The last round substitutes bytes through sbox without the column-mixing
                        // tables and adds round keys 40 to 43.
                        int lastRound = round + 4;
                        int substituted0 = sbox[mixed0 & 0xff] & 0xff ^ (sbox[mixed1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[mixed2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed3 >>> 24] << 24;
                        state0 = roundKeys[lastRound + 0] ^ substituted0;
                        int substituted1 = sbox[mixed1 & 0xff] & 0xff ^ (sbox[mixed2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[mixed3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed0 >>> 24] << 24;
                        state1 = roundKeys[lastRound + 1] ^ substituted1;
                        int substituted2 = sbox[mixed2 & 0xff] & 0xff ^ (sbox[mixed3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[mixed0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed1 >>> 24] << 24;
                        state2 = roundKeys[lastRound + 2] ^ substituted2;
                        int substituted3 = sbox[mixed3 & 0xff] & 0xff ^ (sbox[mixed0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[mixed1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed2 >>> 24] << 24;
                        state3 = roundKeys[lastRound + 3] ^ substituted3;
                    }
                    step = 0;
                } catch (Exception e) {
                    break;
                }
                while (true) {
                    if (step == 0) {
                        step = 3;
                        try {
                            // Each state word covers two chars: even positions XOR its upper 16
                            // bits and odd positions its lower 16 bits, so a state0 of 0x12345678
                            // XORs char 0 with 0x1234 and char 1 with 0x5678; with the same caller
                            // and tables, decoding the output again restores the input.
                            switch (position % 8) {
                                case 0:
                                    chars[position] = (char) (state0 >> 16 ^ chars[position]);
                                    break;
                                case 1:
                                    chars[position] ^= state0;
                                    break;
                                case 2:
                                    chars[position] = (char) (state1 >> 16 ^ chars[position]);
                                    break;
                                case 3:
                                    chars[position] ^= state1;
                                    break;
                                case 4:
                                    chars[position] = (char) (state2 >> 16 ^ chars[position]);
                                    break;
                                case 5:
                                    chars[position] ^= state2;
                                    break;
                                case 6:
                                    chars[position] = (char) (state3 >> 16 ^ chars[position]);
                                    break;
                                case 7:
                                    chars[position] ^= state3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    try {
                        step = position + 1;
                        position = step;
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        }
        // The result always has the same length as the input.
        return new String(chars);
    }

}
