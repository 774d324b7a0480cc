/*
 * Starts a BackgroundGeolocation location provider either at once or when a
 * GooglePlayServicesConnectedEvent arrives on the default EventBus. It also supplies the static
 * run(String) that sibling tasks apply to AddGeofenceTask.decode output to get message, log-tag
 * and setting-key strings. On first use, run(String) lazily builds shared static tables: S-box,
 * round tables, round keys, seed words and a stack depth. It then XORs its input with an AES-128
 * output-feedback keystream whose start state mixes in the hash of a calling frame's class and
 * method name. initTables builds everything and calls checkStack to choose that frame.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlayServicesListenerTask implements Runnable {

    final BackgroundGeolocation geolocation;

    /**
     * Holds the BackgroundGeolocation whose locationProvider this task starts.
     */
    PlayServicesListenerTask(BackgroundGeolocation bgGeo) {
        geolocation = bgGeo;
    }

    @Override
    public void run() {
        // A provider that already exists is started immediately. Otherwise the task registers
        // itself as a subscriber and waits for the connection event.
        if (geolocation.locationProvider != null) {
            geolocation.locationProvider.start();

        } else {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe
    public void onPlayServicesConnect(GooglePlayServicesConnectedEvent event) {
        EventBus eventBus = EventBus.getDefault();
        // Unregistering first means each registration leads to a single start, and later
        // connection events no longer reach this instance.
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        // locationProvider is read again at event time, so it must be non-null by the time the
        // event is delivered.
        geolocation.locationProvider.start();
    }

    // Cipher tables, round keys, key words and the caller's stack depth
    private static Object[] tables;

    // Finds the stack depth of the caller whose class and method name hash to the expected value
    private static final void checkStack() {
        // loop_state becomes non-zero only after the stack walk throws; the second pass then sets
        // the depth to 3 and returns without retrying.
        int loop_state = 0;
        while (true) {
            if (loop_state != 0) {
                tables[7] = 3;
                return;
            }
            try {
                // Frame 0 (getStackTrace itself) is skipped. For each later frame, the class name
                // plus method name is hashed and compared with a fixed value, and the first
                // matching depth is stored in tables[7].
                StackTraceElement[] s_trace = Thread.currentThread().getStackTrace();
                int stack_len = s_trace.length;
                for (int stack_depth = 1; stack_depth < stack_len; stack_depth++) {
                    StringBuilder sb = new StringBuilder();
                    int append_state = 0;
                    append:
                    {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (append_state != 0) {
                                    // If appending the names throws, tables[7] is set to 4 and the
                                    // partly built text is still hashed after the block.
                                    tables[7] = 4;
                                    break append;
                                }
                                try {
                                    appended = sb.append(s_trace[stack_depth].getClassName())
                                            .append(s_trace[stack_depth].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    append_state = 2;
                                }
                            }
                        } catch (Throwable e) {
                            // A non-Exception Throwable is rethrown unless the text built so far
                            // already matches.
                            if (sb.toString().hashCode() != 1772174011) {
                                throw e;
                            }
                            tables[7] = stack_depth;
                            return;
                        }
                        if (appended.toString().hashCode() == 1772174011) {
                            tables[7] = stack_depth;
                            return;
                        }
                        continue;
                    }
                    if (sb.toString().hashCode() == 1772174011) {
                        tables[7] = stack_depth;
                        return;
                    }
                }
            } catch (Exception e) {
                loop_state = 2;
                continue;
            }
            // When no frame matches, the walk ends with tables[7] still at the 3 set by
            // initTables.
            return;
        }
    }

    // Builds the AES S-box, the round tables, the round constants and the key schedule
    private static final void initTables() {
        // Every table is filled before the array is assigned to tables, so run's null check only
        // sees a populated array; checkStack afterwards changes only slot 7.
        int[] exp_table = new int[256];
        byte[] s_box = new byte[256];
        int[] t_table0 = new int[256];
        int[] t_table1 = new int[256];
        int[] t_table2 = new int[256];
        int[] t_table3 = new int[256];
        int[] r_cons = new int[30];
        int tmp_value = 1;
        // exp_table[i] holds 3^i in GF(2^8). XORing in tmp<<1 multiplies by 3, and (tmp>>>7)*283
        // XORs in 0x11B whenever bit 7 was set, which pulls the result back to eight bits. The
        // sequence runs 1, 3, 5, 15, 17, and so on.
        for (int exp_i = 0; exp_i < 256; exp_i++) {
            exp_table[exp_i] = tmp_value;
            tmp_value ^= tmp_value << 1 ^ (tmp_value >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly to 99 (0x63), the affine constant
        // applied to zero.
        s_box[0] = 99;
        int init_state = 0;
        while (true) {
            if (init_state == 0) {
                init_state = 2;
                try {
                    // exp_table[255-b] is the field inverse of exp_table[b], so each entry is the
                    // affine transform of an inverse. Duplicating the byte into x_i makes the
                    // right shifts by 4..7 act as left rotations by 4..1 before the byte cast
                    // truncates. For b=0: 1 inverts to 1, x_i is 0x101, and
                    // 0x101^0x10^0x08^0x04^0x02^0x63 is 0x17C, stored as 0x7C.
                    for (int b_i = 0; b_i < 255; b_i++) {
                        int s_i = exp_table[255 - b_i];
                        int x_i = s_i | s_i << 8;
                        s_box[exp_table[b_i]] = (byte) (x_i ^ (x_i >> 4 ^ x_i >> 5 ^ x_i >> 6 ^ x_i >> 7) ^ 0x63);
                    }
                    // Each column packs S(x) times 2, 1, 1 and 3 little-endian as bytes [2s, s, s,
                    // 3s]. The other three tables are the same word rotated left by 8, 16 and 24
                    // bits, since a shift by -8 is a shift by 24. One lookup per byte then
                    // performs substitution and column mixing together.
                    for (int x_i = 0; x_i < 256; x_i++) {
                        int s_val = s_box[x_i] & 0xff;
                        int doubled = s_val << 1 ^ (s_val >>> 7) * 283;
                        int column = (s_val << 8 ^ ((s_val ^ doubled) << 24 ^ s_val << 16) ^ doubled) & ~0;
                        t_table0[x_i] = column;
                        t_table1[x_i] = column << 8 | column >>> -8;
                        t_table2[x_i] = column << 16 | column >>> -16;
                        t_table3[x_i] = column >>> -24 | column << 24;
                    }
                    int rcon = 1;
                    // The round constants start at 1 and double in the field; for example 0x80
                    // becomes 0x100 ^ 283 = 0x1B. The expansion reads only the first ten, because
                    // par_key/4-1 runs from 0 to 9.
                    for (int key_r = 0; key_r < 30; key_r++) {
                        r_cons[key_r] = rcon;
                        rcon = (rcon >>> 7) * 283 ^ rcon << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            byte[] parentKey = new byte[16];
            int key_state = 0;
            while (true) {
                if (key_state == 0) {
                    key_state++;
                    try {
                        parentKey[0] = 0;
                        parentKey[1] = 0;
                        parentKey[2] = 0;
                        parentKey[3] = 0;
                        parentKey[4] = 0;
                        parentKey[5] = 0;
                        parentKey[6] = 0;
                        parentKey[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        parentKey[8] = 0;
                        parentKey[9] = 0;
                        parentKey[10] = 0;
                        parentKey[11] = 0;
                        parentKey[12] = 0;
                        parentKey[13] = 0;
                        parentKey[14] = 0;
                        parentKey[15] = 0;
                        throw e;
                    }
                    parentKey[8] = 0;
                    parentKey[9] = 0;
                    parentKey[10] = 0;
                    parentKey[11] = 0;
                    parentKey[12] = 0;
                    parentKey[13] = 0;
                    parentKey[14] = 0;
                    parentKey[15] = 0;
                } else {
                    parentKey[8] = 0;
                    parentKey[9] = 0;
                    parentKey[10] = 0;
                    parentKey[11] = 0;
                    parentKey[12] = 0;
                    parentKey[13] = 0;
                    parentKey[14] = 0;
                    parentKey[15] = 0;
                }
                // Holds 44 words: 4 loaded from the key and 40 expanded, which gives eleven 4-word
                // round keys for ten rounds.
                int[] key_scheduler = new int[44];
                int expand_state = 0;
                expand:
                while (expand_state == 0) {
                    expand_state += 3;
                    int word_i = 0;
                    int key_r = 0;
                    load:
                    while (true) {
                        int skey_i = 0;
                        while (true) {
                            if (skey_i == 0) {
                                skey_i += 3;
                                if (key_r < 16) {
                                    int word_index = (word_i >> 2) * 4 + word_i & 3;
                                    try {
                                        // Key bytes are packed little-endian with byte key_r in
                                        // the low eight bits. The fourth byte needs no mask
                                        // because shifting by 24 pushes its sign extension out of
                                        // the int.
                                        key_scheduler[word_index] = parentKey[key_r] & 0xff | (parentKey[key_r + 1] & 0xff) << 8
                                                | (parentKey[key_r + 2] & 0xff) << 16 | parentKey[key_r + 3] << 24;
                                        key_r += 4;
                                        word_i++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            int par_key = 4;
                            // Standard expansion, where (i >> 2) * 4 + (i & 3) is just i. Each
                            // word is w[i-1] ^ w[i-4], and at every multiple of 4 the word w[i-1]
                            // is first rotated, substituted and XORed with a round constant. For
                            // example, w[4] uses r_cons[0] = 1 and w[8] uses r_cons[1] = 2.
                            while (par_key < 44) {
                                int prev_index = (par_key - 1 >> 2) * 4 + (par_key - 1 & 3);
                                try {
                                    int word = key_scheduler[prev_index];
                                    if (par_key % 4 == 0) {
                                        // With bytes stored little-endian, rotating right by 8
                                        // brings byte 1 into the low position, which is the byte
                                        // rotation the expansion needs.
                                        word = substituteWord(s_box, ror(word, 8)) ^ r_cons[par_key / 4 - 1];
                                    }
                                    key_scheduler[(par_key >> 2) * 4 + (par_key & 3)] = word ^ key_scheduler[(par_key - 4 >> 2) * 4 + (par_key - 4 & 3)];
                                    par_key++;
                                } catch (Exception e) {
                                    continue expand;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }
                int[] seed = new int[4];
                // Slot layout read by run: 0 is the S-box, 1 to 4 are the round tables, 5 holds
                // the 44 round-key words, 6 the four seed words, and 7 the frame depth as an
                // Integer.
                Object[] new_tables = new Object[8];
                new_tables[0] = s_box;
                new_tables[1] = t_table0;
                new_tables[2] = t_table1;
                new_tables[3] = t_table2;
                new_tables[4] = t_table3;
                new_tables[5] = key_scheduler;
                new_tables[6] = seed;
                // Frame depth 3 is the default, which checkStack may replace once tables is
                // assigned.
                new_tables[7] = 3;
                tables = new_tables;
                checkStack();
                return;
            }
        }
    }

    private static final int ror(int n, int db) {
        // Rotates right by db bits; Java masks int shift counts to five bits, so n << -db is a
        // left shift by 32-db. For example, ror(0x11223344, 8) is 0x44112233.
        return n >>> db | n << -db;
    }

    // Substitutes each byte of a word through the S-box
    private static final int substituteWord(byte[] k, int r_val) {
        // Each of the four bytes of r_val goes through k and is put back in its own position. The
        // top byte is shifted by 24 without masking, since its sign bits fall off.
        int fallback_state = 0;
        int subx = k[14] << 16;
        int sub_state = 0;
        while (sub_state == 0) {
            sub_state = 3;
            int low = r_val & 0xff;
            try {
                int lower = k[low] & 0xff | (k[r_val >> 8 & 0xff] & 0xff) << 8 | (k[r_val >> 16 & 0xff] & 0xff) << 16;
                subx = k[r_val >> 24 & 0xff] << 24 | lower;
                return subx;
            } catch (Exception e) {}
        }
        while (fallback_state == 0) {
            fallback_state = 2;
            int low = r_val & 0x7f;
            try {
                return k[low] >> 8;
            } catch (Exception e) {}
        }
        return subx;
    }

    // Decodes a string with a keystream seeded by the calling class and method
    static final String run(String in) {
        // The tables are built once on the first call and reused by every later call.
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] s_trace = Thread.currentThread().getStackTrace();
        // tables[7] selects a frame in this call's own stack trace. The hash of that frame's class
        // and method name is XORed into all four state words, so the same input yields different
        // output depending on the calling method.
        int caller_hash = (s_trace[((Integer) tables[7]).intValue()].getClassName()
                + s_trace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        int state0 = caller_hash ^ seed[0];
        int state1 = caller_hash ^ seed[1];
        int state2 = caller_hash ^ seed[2];
        int state3 = caller_hash ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // The keystream is XORed into the character array. Since XOR undoes itself, running run
        // twice with the same calling frame returns the original text.
        char[] chars = in.toCharArray();
        outer:
        for (int out_loop = 0; out_loop == 0; out_loop = 1) {
            int length;
            int i;
            try {
                length = chars.length;
                i = 0;
            } catch (Exception caught) {
                continue;
            }
            while (true) {
                int step_state;
                try {
                    if (i >= length) {
                        break outer;
                    }
                    // Every eight characters the state words are replaced by their encryption, so
                    // each block encrypts the previous output and the first block encrypts the
                    // seeded state.
                    if (i % 8 == 0) {
                        // New block: encrypt the state words
                        int st0 = state0 ^ roundKeys[0];
                        int st1 = state1 ^ roundKeys[1];
                        int st2 = state2 ^ roundKeys[2];
                        int st3 = roundKeys[3] ^ state3;
                        int ix;
                        // Each pass applies two full rounds, because ix advances once inside the
                        // body and once in the loop header. Four passes consume keys 4..35, and
                        // the round after the loop uses keys 36..39.
                        for (ix = 4; ix < 36; ix += 4) {
                            int ts0 = table0[st0 & 0xff] ^ table1[st1 >> 8 & 0xff] ^ table2[st2 >> 16 & 0xff] ^ table3[st3 >>> 24]
                                    ^ roundKeys[ix];
                            int ts1 = table0[st1 & 0xff] ^ table1[st2 >> 8 & 0xff] ^ table2[st3 >> 16 & 0xff] ^ table3[st0 >>> 24]
                                    ^ roundKeys[ix + 1];
                            int ts2 = table0[st2 & 0xff] ^ table1[st3 >> 8 & 0xff] ^ table2[st0 >> 16 & 0xff] ^ table3[st1 >>> 24]
                                    ^ roundKeys[ix + 2];
                            int ts3 = table0[st3 & 0xff] ^ table1[st0 >> 8 & 0xff] ^ table2[st1 >> 16 & 0xff] ^ table3[st2 >>> 24]
                                    ^ roundKeys[ix + 3];
                            ix += 4;
                            st0 = table0[ts0 & 0xff] ^ table1[ts1 >> 8 & 0xff] ^ table2[ts2 >> 16 & 0xff] ^ table3[ts3 >>> 24]
                                    ^ roundKeys[ix];
                            int mixed = table0[ts1 & 0xff] ^ table1[ts2 >> 8 & 0xff] ^ table2[ts3 >> 16 & 0xff] ^ table3[ts0 >>> 24];
                            st1 = roundKeys[ix + 1] ^ mixed;
                            st2 = table0[ts2 & 0xff] ^ table1[ts3 >> 8 & 0xff] ^ table2[ts0 >> 16 & 0xff] ^ table3[ts1 >>> 24]
                                    ^ roundKeys[ix + 2];
                            st3 = table0[ts3 & 0xff] ^ table1[ts0 >> 8 & 0xff] ^ table2[ts1 >> 16 & 0xff] ^ table3[ts2 >>> 24]
                                    ^ roundKeys[ix + 3];
                        }
                        int ts0 = table0[st0 & 0xff] ^ table1[st1 >> 8 & 0xff] ^ table2[st2 >> 16 & 0xff] ^ table3[st3 >>> 24]
                                ^ roundKeys[ix];
                        int ts1 = table0[st1 & 0xff] ^ table1[st2 >> 8 & 0xff] ^ table2[st3 >> 16 & 0xff] ^ table3[st0 >>> 24]
                                ^ roundKeys[ix + 1];
                        int ts2 = table0[st2 & 0xff] ^ table1[st3 >> 8 & 0xff] ^ table2[st0 >> 16 & 0xff] ^ table3[st1 >>> 24]
                                ^ roundKeys[ix + 2];
                        int ts3 = table0[st3 & 0xff] ^ table1[st0 >> 8 & 0xff] ^ table2[st1 >> 16 & 0xff] ^ table3[st2 >>> 24]
                                ^ roundKeys[ix + 3];
                        // The last round uses plain S-box lookups without column mixing and reads
                        // keys 40..43, the end of the schedule.
                        int last_ix = ix + 4;
                        // Final round
                        int sub0 = sbox[ts0 & 0xff] & 0xff ^ (sbox[ts1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[ts2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[ts3 >>> 24] << 24;
                        state0 = roundKeys[last_ix + 0] ^ sub0;
                        int sub1 = sbox[ts1 & 0xff] & 0xff ^ (sbox[ts2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[ts3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[ts0 >>> 24] << 24;
                        state1 = roundKeys[last_ix + 1] ^ sub1;
                        int sub2 = sbox[ts2 & 0xff] & 0xff ^ (sbox[ts3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[ts0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[ts1 >>> 24] << 24;
                        state2 = roundKeys[last_ix + 2] ^ sub2;
                        int sub3 = sbox[ts3 & 0xff] & 0xff ^ (sbox[ts0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[ts1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[ts2 >>> 24] << 24;
                        state3 = roundKeys[last_ix + 3] ^ sub3;
                    }
                    step_state = 0;
                } catch (Exception caught) {
                    break;
                }
                while (true) {
                    if (step_state == 0) {
                        step_state = 3;
                        try {
                            // Eight 16-bit characters use up one 128-bit block. Even positions
                            // take a state word's high half, and odd positions its low half,
                            // because the char cast keeps the low 16 bits. For example, i=5 XORs
                            // chars[5] with the low 16 bits of state2, and i=8 starts a new block.
                            switch (i % 8) {
                                case 0:
                                    chars[i] = (char) (state0 >> 16 ^ chars[i]);
                                    break;
                                case 1:
                                    chars[i] ^= state0;
                                    break;
                                case 2:
                                    chars[i] = (char) (state1 >> 16 ^ chars[i]);
                                    break;
                                case 3:
                                    chars[i] ^= state1;
                                    break;
                                case 4:
                                    chars[i] = (char) (state2 >> 16 ^ chars[i]);
                                    break;
                                case 5:
                                    chars[i] ^= state2;
                                    break;
                                case 6:
                                    chars[i] = (char) (state3 >> 16 ^ chars[i]);
                                    break;
                                case 7:
                                    chars[i] ^= state3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception caught) {
                            continue;
                        }
                    }
                    try {
                        step_state = i + 1;
                        i = step_state;
                        break;
                    } catch (Exception caught) {
                    }
                }
            }
        }
        // Empty input encrypts no block and returns an empty string.
        return new String(chars);
    }
}
