/*
 * Wraps an HTTP status code and body text, and also holds a static routine that maps a string to
 * another string by XOR with a block-cipher keystream. The first decryptString call builds an
 * S-box, four round lookup tables and a 44-word key schedule into the shared aesTables array, then
 * records a stack depth. Every later call reuses them. Each call seeds a 128-bit state from the
 * hash of the class and method name found at that depth, runs the state through ten rounds once
 * per 8 chars, and XORs each char with a 16-bit half of one state word.
 */
package com.dorbefen.locationmanager.http;

public class HttpResponse {
    // response status
    public int status;
    // Received data.
    public String responseText = "";

    public HttpResponse(int status, byte[] data) {
        this.status = status;
        // Decodes with the platform default charset; null data leaves responseText as the empty
        // string, so it is never null.
        if (data != null) {
            responseText = new String(data);
        }
    }

    /**
     * Only 200, 201 and 204 count as success; other 2xx codes such as 202 return false.
     */
    public Boolean isSuccess() {
        return (status == 200 || status == 201 || status == 204);
    }

    /**
     * Null until the first decryptString call. Index 0 is the S-box, 1-4 the round tables, 5 the
     * key schedule, 6 the seed words and 7 the stack depth of the frame whose name keys the state.
     */
    private static Object[] aesTables = null;



    /**
     * Java masks int shift counts to 5 bits, so value << -n equals value << (32 - n); with n = 8
     * the low byte moves to the top.
     */
    private static final int rotateRight(int value,int n) {return (value >>> n) | (value << (-n));}
    /**
     * Substitutes each byte of word in place; the top byte needs no mask because the shift by 24
     * drops the sign-extended bits.
     */
    private static final int substituteWord(byte[] sBox, int word)
    { int w0 = 0xFF & sBox[(word & 0xFF)];
        int w1 = (0xFF & sBox[((word >>> 8) & 0xFF)]) << 8;
        int w2 = (0xFF & sBox[((word >>> 16) & 0xFF)]) << 16;
        int w3 = sBox[((word >>> 24) & 0xFF)] << 24; int temp = w0|w1|w2|w3;
        return temp;
    }

    /**
     * Run only when aesTables is null, and it must assign aesTables before calling
     * findCallerIndex, which writes index 7.
     */
    private static final void initAesTables() {
        int i;

        int[] pow = new int[256];
        byte[] sBox = new byte[256];
        int[] t = new int[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];

        // Populate pow[] with powers of 3.
        for (i = 0, pow[0] = 1; i < 255; i++) {
            // Multiplies by 3 in GF(2^8) as x*2 (reduced by 0x11B when the top bit is set) XOR x;
            // e.g. pow[1] = 1 ^ 2 = 3, pow[2] = 3 ^ 6 = 5.
            pow[i + 1] = pow[i] ^ ((pow[i] >> 7 == 0) ? (pow[i] << 1) : (pow[i] << 1) ^ 0x11B);
        }
        // Populate sBox[] (AES S-box).
        for (i = 0, sBox[0] = 0x63; i < 255; i++) {
            // Since 3 generates all 255 nonzero field elements, pow[255 - i] is the inverse of
            // pow[i]; zero has no inverse and keeps the preset 0x63.
            int p = pow[255 - i];
            int b = p | (p << 8);
            // Doubling the byte into 16 bits makes each right shift act as a byte rotation, giving
            // the affine transform's linear part; the final mask keeps the low byte.
            b = b ^ (b >> 4) ^ (b >> 5) ^ (b >> 6) ^ (b >> 7);
            sBox[pow[i]] = (byte) ((b ^ 0x63) & 0xFF);
        }

        // Populate T tables


        for (i = 0; i < 256; i++) {
            int s = 0xFF & sBox[i];
            // s2 is 2*s in GF(256)
            int s2 = (s << 1) ^ ((s >> 7) * 0x11B);
            int s3 = s2 ^ s;
            // t[i] holds matrix multiplication result
            t[i] = (s3 << 24) ^ (s << 16) ^ (s << 8) ^ s2;
            // Rest of t0-t3 are byte rotations of t0, with appropriate assignments
            t0[i] = t[i];
            t1[i] = rotateRight(t[i], 24);
            t2[i] = rotateRight(t[i], 16);
            t3[i] = rotateRight(t[i], 8);
        }
        // Populate rcon[]
        for (int j = 1, k = 0; k < 30; k++) {
            // Yields 1, 2, 4, ... 0x80, then 0x1B, 0x36; the 44-word schedule reads only the first
            // 10 entries.
            rcon[k] = j;
            j = (j >> 7 == 0) ? (j << 1) : (j << 1) ^ 0x11B;
        }
        // 128-bit key (placeholder)
        byte[] key = new byte[] {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };

        int keySize;
        keySize = 16;

        // With 4 words per key, the first four words come straight from the key and every fourth
        // later word gets the rotate, S-box and rcon step.
        int keyWords = keySize / 4;

        // Expand w[] from key[ ].
        int[] w = new int[44];
        for (i = 0; i < 44; i++) {
            // wordIndex(i) returns i for any non-negative i, so the schedule is filled in plain
            // order.
            w[wordIndex(i)] = 0;
            switch (i / keyWords) {
                case 0:
                    // Packs key bytes little-endian, byte 0 in the low 8 bits.
                    w[wordIndex(i)] = (key[wordIndex(i * 4)] & 0xFF);
                    w[wordIndex(i)] |= (key[wordIndex(i * 4 + 1)] & 0xFF) << 8;
                    w[wordIndex(i)] |= (key[wordIndex(i * 4 + 2)] & 0xFF) << 16;
                    w[wordIndex(i)] |= key[wordIndex(i * 4 + 3)] << 24;
                    break;
                default:
                    int t4 = w[wordIndex(i - 1)];
                    if (i % keyWords == 0) {
                        // With little-endian packing, rotating right by 8 moves the first key byte
                        // to the last position.
                        t4 = rotateRight(t4, 8);
                        t4 = substituteWord(sBox, t4) ^ rcon[i / keyWords - 1];
                    }
                    w[wordIndex(i)] = t4
                            ^ w[wordIndex(i - keyWords)];
            }
        }
        // Index 7 starts at 3 as the default depth; findCallerIndex may replace it.
        aesTables = new Object[] {sBox, t0, t1, t2, t3, w, new int[4], 3};
        findCallerIndex();
    }

    /**
     * The result depends on the caller: a call from another class or method at the stored depth
     * gives a different state and a different string.
     */
    static final String decryptString(String encoded) {

        if (aesTables == null) {
            initAesTables();
        }
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String frameName = stack[(int) aesTables[7]].getClassName() + stack[(int) aesTables[7]].getMethodName();
        // Hashes class name and method name joined with no separator; class "A" with method "b"
        // hashes "Ab".
        int frameHash = frameName.hashCode();
        int state0 = frameHash ^ ((int[])aesTables[6])[0];
        int state1 = frameHash ^ ((int[])aesTables[6])[1];
        int state2 = frameHash ^ ((int[])aesTables[6])[2];
        int state3 = frameHash ^ ((int[])aesTables[6])[3];
        int[] w = (int[]) aesTables[5];
        int[] t0 = (int[]) aesTables[1];
        int[] t1 = (int[]) aesTables[2];
        int[] t2 = (int[]) aesTables[3];
        int[] t3 = (int[]) aesTables[4];
        byte[]  sBox = (byte[]) aesTables[0];
        int t4, t5, t6, t7;

        char[] ciphertext =  encoded.toCharArray();
        for (int i = 0, n = ciphertext.length; i < n; i++) {
            // Each state gives 8 chars of keystream (4 words × 2 halves); the state carries over,
            // so each block is the cipher applied to the previous block.
            if (i % 8 == 0) {
                // Initial AddRoundKey on the state.
                t4 = state0 ^ w[0]; t5 = state1 ^ w[1]; t6 = state2 ^ w[2]; t7 = state3 ^ w[3];
                int nr = 4;
                // Each pass does two rounds, alternating between the state and t4..t7 words;
                // passes start at nr = 4, 12, 20 and 28, covering w[4..35], then the last table
                // round uses w[36..39] and the final round w[40..43].
                for (; nr < 36; nr += 4) {
                    state0 =  t0[t4 & 0xFF] ^ t1[t5 >> 8 & 0xFF] ^ t2[t6 >> 16 & 0xFF] ^ t3[t7 >>>24] ^ w[nr + 0];
                    state1 = t0[t5 & 0xFF] ^ t1[t6 >> 8 & 0xFF] ^ t2[t7 >> 16 & 0xFF] ^ t3[t4 >>>24] ^ w[nr + 1];
                    state2 = t0[t6 & 0xFF] ^ t1[t7 >> 8 & 0xFF] ^ t2[t4 >> 16 & 0xFF] ^ t3[t5 >>>24] ^ w[nr + 2];
                    state3 = t0[t7 & 0xFF] ^ t1[t4 >> 8 & 0xFF] ^ t2[t5 >> 16 & 0xFF] ^ t3[t6 >>>24] ^ w[nr + 3];
                    nr += 4;
                    t4 = t0[state0 & 0xFF] ^ t1[state1 >> 8 & 0xFF] ^ t2[state2 >> 16 & 0xFF] ^ t3[state3 >>>24] ^ w[nr + 0];
                    t5 =  t0[state1 & 0xFF] ^ t1[state2 >> 8 & 0xFF] ^ t2[state3 >> 16 & 0xFF] ^ t3[state0 >>>24] ^ w[nr + 1];
                    t6 =  t0[state2 & 0xFF] ^ t1[state3 >> 8 & 0xFF] ^ t2[state0 >> 16 & 0xFF] ^ t3[state1 >>>24] ^ w[nr + 2];
                    t7 =  t0[state3 & 0xFF] ^ t1[state0 >> 8 & 0xFF] ^ t2[state1 >> 16 & 0xFF] ^ t3[state2 >>>24] ^ w[nr + 3];
                }
                // Last full table round.
                state0 =  t0[t4 & 0xFF] ^ t1[t5 >> 8 & 0xFF] ^ t2[t6 >> 16 & 0xFF] ^ t3[t7 >>>24] ^ w[nr + 0];
                state1 = t0[t5 & 0xFF] ^ t1[t6 >> 8 & 0xFF] ^ t2[t7 >> 16 & 0xFF] ^ t3[t4 >>>24] ^ w[nr + 1];
                state2 = t0[t6 & 0xFF] ^ t1[t7 >> 8 & 0xFF] ^ t2[t4 >> 16 & 0xFF] ^ t3[t5 >>>24] ^ w[nr + 2];
                state3 = t0[t7 & 0xFF] ^ t1[t4 >> 8 & 0xFF] ^ t2[t5 >> 16 & 0xFF] ^ t3[t6 >>>24] ^ w[nr + 3];
                nr += 4;
                t4 = state0; t5 = state1; t6 = state2; t7 = state3;
                // This time, combine SubBytes, ShiftRows and AddRoundKey steps
                state0 =  ((sBox[t4 & 0xFF] & 0xFF) ^ ((sBox[t5 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sBox[t6 >> 16 & 0xFF] & 0xFF) << 16) ^ (sBox[t7 >>>24] << 24) ^ w[nr + 0]);
                state1= ((sBox[t5 & 0xFF] & 0xFF) ^ ((sBox[t6 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sBox[t7 >> 16 & 0xFF] & 0xFF) << 16) ^ (sBox[t4 >>>24] << 24) ^ w[nr + 1]);
                state2 = ((sBox[t6 & 0xFF] & 0xFF) ^ ((sBox[t7 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sBox[t4 >> 16 & 0xFF] & 0xFF) << 16) ^ (sBox[t5 >>>24] << 24) ^ w[nr + 2]);
                state3 = ((sBox[t7 & 0xFF] & 0xFF) ^ ((sBox[t4 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sBox[t5 >> 16 & 0xFF] & 0xFF) << 16) ^ (sBox[t6 >>>24] << 24) ^ w[nr + 3]);
            }
            // Even positions take the high 16 bits of a state word, odd ones the low 16; the
            // compound ^= narrows to char, so higher bits are dropped.
            switch (i % 8) {
                case 0:
                    ciphertext[i] ^= (state0>>16);
                    break;
                case 1:
                    ciphertext[i] ^= state0;
                    break;
                case 2:
                    ciphertext[i] ^= (state1>>16);
                    break;
                case 3:
                    ciphertext[i] ^= state1;
                    break;
                case 4:
                    ciphertext[i] ^= (state2>>16);
                    break;
                case 5:
                    ciphertext[i] ^= state2;
                    break;
                case 6:
                    ciphertext[i] ^= (state3>>16);
                    break;
                case 7:
                    ciphertext[i] ^= state3;
                    break;
            }
        }
        // Output length always equals input length; an empty input returns empty.
        return new String(ciphertext);
    }

    private static final int wordIndex(int index) {
        // For non-negative index this equals index; e.g. 13 gives 3*4 + 1 = 13.
        return (index >> 2) * 4 + (index & 3);
    }

    // Stores in aesTables[7] the depth of the first stack frame whose class and method name hash to the expected value.
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // The search starts at 1, skipping the first frame; a match stores its depth,
            // otherwise index 7 keeps its preset 3.
            for (int i = 1, n = stack.length; i < n; i++) {
                StringBuilder result = new StringBuilder();
                try {
                    result.append(stack[i].getClassName())
                            .append(stack[i].getMethodName());
                } catch (Exception e) {
                    // A failed name lookup sets depth 4, but the search continues with an empty
                    // name.
                    aesTables[7] = 4;
                }
                if (result.toString().hashCode() == -863401000) {
                    aesTables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            // Any exception from reading the stack resets the depth to 3.
            aesTables[7] = 3;
        }
    }
}
