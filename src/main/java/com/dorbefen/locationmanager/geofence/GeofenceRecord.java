/*
 * Holds one circular geofence's settings and turns them into a Play Services Geofence and into a
 * JSON object. It also carries two separate string decoders that produce the JSON key names. The
 * constructor folds the three notify flags into a transition bitmask, getGeofence builds the
 * Geofence from the fields on first use and caches it, and getPendingIntent returns the intent
 * held by the owning manager. Each decoder builds AES-style tables and round keys from its own
 * 16-byte key on its first call. It then XORs the input characters with a keystream whose starting
 * state is seeded from the hash of one stack frame's class and method name. toJson runs each key
 * through the fallback decoder first and the primary one second.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.BackgroundGeolocationService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are public and mutable, but transitionTypes is computed only in the constructor and
 * the Geofence only on the first getGeofence call, so later edits to the flags or coordinates
 * reach neither.
 */
public class GeofenceRecord {
    // Placeholder key material for the two string tables.
    private static final byte[] TABLE_KEY = new byte[16];
    /**
     * Read only by initFallbackTables as the 16-byte cipher key behind decryptStringFallback, kept
     * apart from TABLE_KEY.
     */
    private static final byte[] FALLBACK_TABLE_KEY = new byte[16];

    /**
     * Owning manager; its pendingIntent field is the intent every record built with it hands out.
     */
    final GeofenceManager manager;

    public String identifier;
    public float radius;
    /**
     * Bitmask of Geofence transition constants, set once from the three notify flags in the
     * constructor.
     */
    public int transitionTypes;
    public double latitude;
    public double longitude;
    public boolean notifyOnEntry;
    public boolean notifyOnExit;
    public boolean notifyOnDwell;
    /**
     * Passed to Geofence.Builder.setLoiteringDelay, which takes milliseconds and matters for dwell
     * transitions.
     */
    public int loiteringDelay;
    public int index;

    /**
     * Null until the first getGeofence call, then returned unchanged on every later call.
     */
    private Geofence cachedGeofence;

    public GeofenceRecord(GeofenceManager manager, String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        this.manager = manager;

        this.identifier = identifier;
        this.radius = radius;
        this.latitude = latitude;
        this.longitude = longitude;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        this.notifyOnDwell = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;
        // Starts empty and ORs in one bit per enabled flag; with entry and dwell on and exit off
        // the mask is ENTER (1) | DWELL (4) = 5, and with all three off it stays 0.
        this.transitionTypes = 0;

        if (this.notifyOnEntry) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (this.notifyOnExit) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        if (this.notifyOnDwell) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL;
        }
    }

    /**
     * Returns the manager's shared field, so every record of one manager yields the same
     * PendingIntent object.
     */
    public PendingIntent getPendingIntent(BackgroundGeolocationService service) {
        return manager.pendingIntent;
    }

    /**
     * Repeated calls return the same instance, so the fields must be final in value before the
     * first call.
     */
    public Geofence getGeofence() {
        if (this.cachedGeofence != null) {
            return this.cachedGeofence;
        }

        // The request id is identifier, which Play Services reports back in transition events, and
        // the region never expires on its own.
        this.cachedGeofence = new Geofence.Builder()
                .setRequestId(this.identifier)
                .setCircularRegion(this.latitude, this.longitude, this.radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(this.transitionTypes)
                .setLoiteringDelay(this.loiteringDelay)
                .build();

        return this.cachedGeofence;
    }

    /**
     * Builds a fresh object on each call with one entry per field, each under a key decoded at run
     * time.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            // Each key literal passes through decryptStringFallback and then decryptString, and
            // both seed their keystream from a stack frame, so moving these calls into another
            // method can change the decoded keys.
            json.put(decryptString(decryptStringFallback("")), identifier);
            json.put(decryptString(decryptStringFallback("")), radius);
            json.put(decryptString(decryptStringFallback("")), latitude);
            json.put(decryptString(decryptStringFallback("")), longitude);
            json.put(decryptString(decryptStringFallback("")), notifyOnEntry);
            json.put(decryptString(decryptStringFallback("")), notifyOnExit);
            json.put(decryptString(decryptStringFallback("")), notifyOnDwell);
            json.put(decryptString(decryptStringFallback("")), loiteringDelay);
        } catch (JSONException e) {
            // Only the put calls can throw here, for example a NaN or infinite latitude, which
            // org.json rejects; the exception is printed and the object built so far is returned,
            // so a caller may get fewer than eight entries with no sign of it.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Eight-slot state for decryptStringFallback, created on its first call; the slot layout
     * matches decodeTables.
     */
    private static Object[] fallbackDecodeTables;
    /**
     * Eight-slot state for decryptString, created on its first call by initTables.
     */
    private static Object[] decodeTables;

    // Stores in slot 7 the stack depth of the frame whose class + method name has the given hash.
    private static final void locateFallbackCallerFrame() {
        // Scans upward from depth 1, and the first frame whose concatenated name matches the hash
        // wins. Slot 7 keeps its default 3 if nothing matches, becomes 4 when building a name
        // throws an Exception (the scan then goes on), and is reset to 3 if reading the stack
        // fails.
        try {
            StackTraceElement[] frames = Thread.currentThread().getStackTrace();
            int length = frames.length;
            for (int depth = 1; depth < length; depth++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(frames[depth].getClassName())
                            .append(frames[depth].getMethodName());
                } catch (Exception e) {
                    fallbackDecodeTables[7] = 4;
                } catch (Throwable e) {
                    // A non-Exception Throwable is rethrown unless the partly built name already
                    // matches, in which case this depth is still recorded.
                    if (builder.toString().hashCode() != -1204444737) {
                        throw e;
                    }
                    fallbackDecodeTables[7] = depth;
                    return;
                }
                if (builder.toString().hashCode() == -1204444737) {
                    fallbackDecodeTables[7] = depth;
                    return;
                }
            }
        } catch (Exception e) {
            fallbackDecodeTables[7] = 3;
        }
    }

    /**
     * Same search as locateFallbackCallerFrame, but with its own hash constant and writing into
     * decodeTables; the depth is measured once, on the stack seen during initialization, and
     * reused by every later decryptString call.
     */
    private static final void locateCallerFrame() {
        try {
            StackTraceElement[] frames = Thread.currentThread().getStackTrace();
            int length = frames.length;
            for (int depth = 1; depth < length; depth++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(frames[depth].getClassName())
                            .append(frames[depth].getMethodName());
                } catch (Exception e) {
                    decodeTables[7] = 4;
                } catch (Throwable e) {
                    if (builder.toString().hashCode() != -1318182904) {
                        throw e;
                    }
                    decodeTables[7] = depth;
                    return;
                }
                if (builder.toString().hashCode() == -1318182904) {
                    decodeTables[7] = depth;
                    return;
                }
            }
        } catch (Exception e) {
            decodeTables[7] = 3;
        }
    }

    /**
     * Rotates v right by d bits for d from 1 to 31; rotateRight(0x11223344, 8) gives 0x44112233,
     * which for a word packed low byte first is the byte rotation the key schedule needs.
     */
    private static final int rotateRight(int v, int d) {
        return (v << (32 - d)) | (v >>> d);
    }

    /**
     * Gives the same result as rotateRight, with the two halves ORed in the other order; only the
     * fallback key schedule uses it.
     */
    private static final int rotateRightAlt(int v, int d) {
        return (v >>> d) | (v << (32 - d));
    }

    /**
     * Passes each of the four bytes of w through sbox and repacks them in their original
     * positions. The top byte is not masked before the shift by 24, which does no harm because its
     * sign-extended bits fall off the int.
     */
    private static final int subWord(byte[] sbox, int w) {
        int result = sbox[14] << 16;
        try {
            int low = sbox[w & 0xFF] & 0xFF | (sbox[(w >> 8) & 0xFF] & 0xFF) << 8
                    | (sbox[(w >> 16) & 0xFF] & 0xFF) << 16;
            result = sbox[(w >> 24) & 0xFF] << 24 | low;
            return result;
        } catch (Exception e) {
            // fall back to the short form below
        }
        try {
            return sbox[w & 0x7F] >> 8;
        } catch (Exception e) {
            // keep the earlier result
        }
        return result;
    }

    /**
     * Same byte-wise substitution as subWord, used only by the fallback key schedule.
     */
    private static final int subWordFallback(byte[] sbox, int w) {
        int result = sbox[14] << 16;
        try {
            int low = sbox[w & 0xFF] & 0xFF | (sbox[(w >> 8) & 0xFF] & 0xFF) << 8
                    | (sbox[(w >> 16) & 0xFF] & 0xFF) << 16;
            result = sbox[(w >> 24) & 0xFF] << 24 | low;
            return result;
        } catch (Exception e) {
            // fall back to the short form below
        }
        try {
            return sbox[w & 0x7F] >> 8;
        } catch (Exception e) {
            // keep the earlier result
        }
        return result;
    }

    /**
     * Builds the decryptString state on first use: the S-box, four combined round tables, 44
     * round-key words expanded from TABLE_KEY, a four-word seed and the caller-frame depth. A
     * table step that throws leaves the rest of that table at zero.
     */
    private static final void initTables() {
        int[] powTable = new int[256];
        byte[] sBox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];

        // Each step multiplies d by 3 in GF(2^8) as d ^ 2d, so powTable[v] is 3^v: 1, 3, 5, 15,
        // and so on. The factor (d >>> 7) is 1 exactly when doubling passes eight bits, and XOR
        // with 0x11B then clears bit 8.
        int d = 1;
        for (int v = 0; v < 256; v++) {
            powTable[v] = d;
            d ^= d << 1 ^ (d >>> 7) * 0x11B;
        }

        // Zero has no multiplicative inverse, so its entry is set directly to 0x63, the affine
        // constant.
        sBox[0] = 99;
        try {
            // powTable[255 - u] is the inverse of powTable[u]. Doubling it into 16 bits lets the
            // right shifts by 4 to 7 act as byte rotations, and the byte cast keeps the low eight
            // bits of the affine result.
            for (int u = 0; u < 255; u++) {
                int x = powTable[255 - u];
                x |= x << 8;
                sBox[powTable[u]] = (byte) (x ^ (x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7) ^ 0x63);
            }
            // h is 2s in GF(2^8) and s ^ h is 3s, so te0[v] packs 2s, s, s, 3s from the low byte
            // up; s = 0x01 gives 0x03010102. te1 to te3 are te0 rotated left by 8, 16 and 24 bits,
            // because Java masks shift counts to five bits and >>> -8 shifts by 24.
            for (int v = 0; v < 256; v++) {
                int s = sBox[v] & 0xFF;
                int h = s << 1 ^ (s >>> 7) * 0x11B;
                int scaled = (s << 8 ^ ((s ^ h) << 24 ^ s << 16) ^ h) & ~0;
                te0[v] = scaled;
                te1[v] = (scaled << 8) | (scaled >>> -8);
                te2[v] = (scaled << 16) | (scaled >>> -16);
                te3[v] = (scaled >>> -24) | (scaled << 24);
            }
            // Round constants by repeated doubling: 1, 2, 4 up to 0x80, then 0x80 becomes (0x100 ^
            // 0x11B) = 0x1B and next 0x36. The key schedule reads only indices 0 to 9.
            int r = 1;
            for (int u = 0; u < 30; u++) {
                rcon[u] = r;
                r = (r >>> 7) * 0x11B ^ r << 1;
            }
        } catch (Exception e) {
            // continue with the tables as far as they were built
        }

        // The key is copied in two 8-byte halves, and the finally still copies bytes 8 to 15 if
        // the first copy throws.
        byte[] key = new byte[16];
        try {
            System.arraycopy(TABLE_KEY, 0, key, 0, 8);
        } catch (Exception e) {
            // the second half is still copied
        } finally {
            System.arraycopy(TABLE_KEY, 8, key, 8, 8);
        }

        // Eleven four-word round keys: one for the initial XOR and one per round. The first four
        // words are the key bytes packed low byte first, so bytes 01 02 03 04 become 0x04030201;
        // for word 0 to 3 the slot expression equals word.
        int[] roundKeys = new int[44];
        int word = 0;
        for (int offset = 0; offset < 16; offset += 4) {
            int slot = (word >> 2) * 4 + word & 3;
            try {
                roundKeys[slot] = key[offset] & 0xFF | (key[offset + 1] & 0xFF) << 8
                        | (key[offset + 2] & 0xFF) << 16 | key[offset + 3] << 24;
            } catch (Exception e) {
                break;
            }
            word++;
        }
        // Each later word is the word four back XORed with the previous word. At every fourth
        // index the previous word is first rotated, substituted and XORed with rcon[n / 4 - 1], so
        // n = 4 uses rcon[0] = 1. The index expressions reduce to n, n - 1 and n - 4.
        for (int n = 4; n < 44; n++) {
            int previous = (n - 1 >> 2) * 4 + (n - 1 & 3);
            try {
                int value = roundKeys[previous];
                if (n % 4 == 0) {
                    value = subWord(sBox, rotateRight(value, 8)) ^ rcon[n / 4 - 1];
                }
                roundKeys[(n >> 2) * 4 + (n & 3)] = value ^ roundKeys[(n - 4 >> 2) * 4 + (n - 4 & 3)];
            } catch (Exception e) {
                break;
            }
        }

        // Slot layout read by decryptString: 0 S-box, 1 to 4 round tables, 5 round keys, 6 seed
        // words, 7 frame depth, which defaults to 3. decodeTables is assigned before the depth
        // search because that search writes slot 7 of this array.
        Object[] tables = new Object[8];
        tables[0] = sBox;
        tables[1] = te0;
        tables[2] = te1;
        tables[3] = te2;
        tables[4] = te3;
        tables[5] = roundKeys;
        tables[6] = new int[4];
        tables[7] = 3;
        decodeTables = tables;
        locateCallerFrame();
    }

    /**
     * Builds fallbackDecodeTables for decryptStringFallback in the same steps as initTables, from
     * FALLBACK_TABLE_KEY and the alternate rotate and substitute helpers.
     */
    private static final void initFallbackTables() {
        int[] powTable = new int[256];
        byte[] sBox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];

        int d = 1;
        for (int v = 0; v < 256; v++) {
            powTable[v] = d;
            d ^= d << 1 ^ (d >>> 7) * 0x11B;
        }

        sBox[0] = 99;
        try {
            for (int u = 0; u < 255; u++) {
                int x = powTable[255 - u];
                x |= x << 8;
                sBox[powTable[u]] = (byte) (x ^ (x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7) ^ 0x63);
            }
            for (int v = 0; v < 256; v++) {
                int s = sBox[v] & 0xFF;
                int h = s << 1 ^ (s >>> 7) * 0x11B;
                int scaled = (s << 8 ^ ((s ^ h) << 24 ^ s << 16) ^ h) & ~0;
                te0[v] = scaled;
                te1[v] = (scaled << 8) | (scaled >>> -8);
                te2[v] = (scaled << 16) | (scaled >>> -16);
                te3[v] = (scaled >>> -24) | (scaled << 24);
            }
            int r = 1;
            for (int u = 0; u < 30; u++) {
                rcon[u] = r;
                r = (r >>> 7) * 0x11B ^ r << 1;
            }
        } catch (Exception e) {
            // continue with the tables as far as they were built
        }

        byte[] key = new byte[16];
        try {
            System.arraycopy(FALLBACK_TABLE_KEY, 0, key, 0, 8);
        } catch (Exception e) {
            // the second half is still copied
        } finally {
            System.arraycopy(FALLBACK_TABLE_KEY, 8, key, 8, 8);
        }

        int[] roundKeys = new int[44];
        int word = 0;
        for (int offset = 0; offset < 16; offset += 4) {
            int slot = (word >> 2) * 4 + word & 3;
            try {
                roundKeys[slot] = key[offset] & 0xFF | (key[offset + 1] & 0xFF) << 8
                        | (key[offset + 2] & 0xFF) << 16 | key[offset + 3] << 24;
            } catch (Exception e) {
                break;
            }
            word++;
        }
        for (int n = 4; n < 44; n++) {
            int previous = (n - 1 >> 2) * 4 + (n - 1 & 3);
            try {
                int value = roundKeys[previous];
                if (n % 4 == 0) {
                    value = subWordFallback(sBox, rotateRightAlt(value, 8)) ^ rcon[n / 4 - 1];
                }
                roundKeys[(n >> 2) * 4 + (n & 3)] = value ^ roundKeys[(n - 4 >> 2) * 4 + (n - 4 & 3)];
            } catch (Exception e) {
                break;
            }
        }

        Object[] tables = new Object[8];
        tables[0] = sBox;
        tables[1] = te0;
        tables[2] = te1;
        tables[3] = te2;
        tables[4] = te3;
        tables[5] = roundKeys;
        tables[6] = new int[4];
        tables[7] = 3;
        // Assigned before locateFallbackCallerFrame, which writes its result into slot 7 of this
        // array.
        fallbackDecodeTables = tables;
        locateFallbackCallerFrame();
    }

    // Decodes the string with a keystream seeded from the calling frame's class and method name.
    final static String decryptString(String encoded) {
        // The tables are built on the first call only, and later calls reuse them, including the
        // frame depth measured then.
        if (decodeTables == null) {
            initTables();
        }
        // The frame at the stored depth is hashed by class plus method name, so the same input
        // decodes differently when reached through a different call chain.
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        int caller = (frames[(Integer) decodeTables[7]].getClassName()
                + frames[(Integer) decodeTables[7]].getMethodName()).hashCode();
        // The four state words start as the caller hash XORed with the seed words. Each new block
        // replaces them with their own encryption, so every block depends on all earlier ones.
        int[] seed = (int[]) decodeTables[6];
        int s0 = caller ^ seed[0];
        int s1 = caller ^ seed[1];
        int s2 = caller ^ seed[2];
        int s3 = caller ^ seed[3];

        int[] roundKeys = (int[]) decodeTables[5];
        int[] te0 = (int[]) decodeTables[1];
        int[] te1 = (int[]) decodeTables[2];
        int[] te2 = (int[]) decodeTables[3];
        int[] te3 = (int[]) decodeTables[4];
        byte[] sBox = (byte[]) decodeTables[0];

        char[] chars = encoded.toCharArray();
        int length = chars.length;

        for (int position = 0; position < length; position++) {
            try {
                // A new 128-bit block is made every eight characters, because one block yields
                // eight 16-bit halves.
                if (position % 8 == 0) {
                    // Initial XOR with round key 0 before the first round.
                    int c0 = s0 ^ roundKeys[0];
                    int c1 = s1 ^ roundKeys[1];
                    int c2 = s2 ^ roundKeys[2];
                    int c3 = roundKeys[3] ^ s3;

                    int keyOffset;
                    // Each pass runs two full rounds, first into t and then back into c, so the
                    // passes at 4, 12, 20 and 28 cover rounds 1 to 8, and the loop exits with
                    // keyOffset at 36.
                    for (keyOffset = 4; keyOffset < 36; keyOffset += 4) {
                        // Byte i of each output word comes from word j + i of the input, which
                        // folds the row shift into the lookups, while the te tables supply the
                        // substitution and column mixing.
                        int t0 = te0[c0 & 0xFF] ^ te1[(c1 >> 8) & 0xFF]
                                ^ te2[(c2 >> 16) & 0xFF] ^ te3[c3 >>> 24] ^ roundKeys[keyOffset];
                        int t1 = te0[c1 & 0xFF] ^ te1[(c2 >> 8) & 0xFF]
                                ^ te2[(c3 >> 16) & 0xFF] ^ te3[c0 >>> 24] ^ roundKeys[keyOffset + 1];
                        int t2 = te0[c2 & 0xFF] ^ te1[(c3 >> 8) & 0xFF]
                                ^ te2[(c0 >> 16) & 0xFF] ^ te3[c1 >>> 24] ^ roundKeys[keyOffset + 2];
                        int t3 = te0[c3 & 0xFF] ^ te1[(c0 >> 8) & 0xFF]
                                ^ te2[(c1 >> 16) & 0xFF] ^ te3[c2 >>> 24] ^ roundKeys[keyOffset + 3];

                        keyOffset += 4;

                        c0 = te0[t0 & 0xFF] ^ te1[(t1 >> 8) & 0xFF]
                                ^ te2[(t2 >> 16) & 0xFF] ^ te3[t3 >>> 24] ^ roundKeys[keyOffset];
                        c1 = te0[t1 & 0xFF] ^ te1[(t2 >> 8) & 0xFF]
                                ^ te2[(t3 >> 16) & 0xFF] ^ te3[t0 >>> 24] ^ roundKeys[keyOffset + 1];
                        c2 = te0[t2 & 0xFF] ^ te1[(t3 >> 8) & 0xFF]
                                ^ te2[(t0 >> 16) & 0xFF] ^ te3[t1 >>> 24] ^ roundKeys[keyOffset + 2];
                        c3 = te0[t3 & 0xFF] ^ te1[(t0 >> 8) & 0xFF]
                                ^ te2[(t1 >> 16) & 0xFF] ^ te3[t2 >>> 24] ^ roundKeys[keyOffset + 3];
                    }

                    // Ninth full round, using round key words 36 to 39.
                    int f0 = te0[c0 & 0xFF] ^ te1[(c1 >> 8) & 0xFF]
                            ^ te2[(c2 >> 16) & 0xFF] ^ te3[c3 >>> 24] ^ roundKeys[keyOffset];
                    int f1 = te0[c1 & 0xFF] ^ te1[(c2 >> 8) & 0xFF]
                            ^ te2[(c3 >> 16) & 0xFF] ^ te3[c0 >>> 24] ^ roundKeys[keyOffset + 1];
                    int f2 = te0[c2 & 0xFF] ^ te1[(c3 >> 8) & 0xFF]
                            ^ te2[(c0 >> 16) & 0xFF] ^ te3[c1 >>> 24] ^ roundKeys[keyOffset + 2];
                    int f3 = te0[c3 & 0xFF] ^ te1[(c0 >> 8) & 0xFF]
                            ^ te2[(c1 >> 16) & 0xFF] ^ te3[c2 >>> 24] ^ roundKeys[keyOffset + 3];

                    keyOffset += 4;

                    // The last round uses the plain S-box without column mixing and round key
                    // words 40 to 43, and its four output words become both the new state and the
                    // keystream.
                    int g0 = (sBox[f0 & 0xFF] & 0xFF) ^ (sBox[(f1 >> 8) & 0xFF] & 0xFF) << 8
                            ^ (sBox[(f2 >> 16) & 0xFF] & 0xFF) << 16 ^ sBox[f3 >>> 24] << 24;
                    s0 = roundKeys[keyOffset] ^ g0;

                    int g1 = (sBox[f1 & 0xFF] & 0xFF) ^ (sBox[(f2 >> 8) & 0xFF] & 0xFF) << 8
                            ^ (sBox[(f3 >> 16) & 0xFF] & 0xFF) << 16 ^ sBox[f0 >>> 24] << 24;
                    s1 = roundKeys[keyOffset + 1] ^ g1;

                    int g2 = (sBox[f2 & 0xFF] & 0xFF) ^ (sBox[(f3 >> 8) & 0xFF] & 0xFF) << 8
                            ^ (sBox[(f0 >> 16) & 0xFF] & 0xFF) << 16 ^ sBox[f1 >>> 24] << 24;
                    s2 = roundKeys[keyOffset + 2] ^ g2;

                    int g3 = (sBox[f3 & 0xFF] & 0xFF) ^ (sBox[(f0 >> 8) & 0xFF] & 0xFF) << 8
                            ^ (sBox[(f1 >> 16) & 0xFF] & 0xFF) << 16 ^ sBox[f2 >>> 24] << 24;
                    s3 = roundKeys[keyOffset + 3] ^ g3;
                }
            } catch (Exception e) {
                // Any failure while making a block stops decoding, so the characters from here on
                // are returned unchanged.
                break;
            }

            try {
                // Even positions use the high 16 bits and odd positions the low 16 bits of word
                // (position / 2) mod 4; position 5 uses the low half of s2, and position 9 uses
                // the low half of s0 from the second block. XOR undoes itself, so the same call
                // both encodes and decodes.
                switch (position % 8) {
                    case 0:
                        chars[position] = (char) (s0 >> 16 ^ chars[position]);
                        break;
                    case 1:
                        chars[position] = (char) (s0 ^ chars[position]);
                        break;
                    case 2:
                        chars[position] = (char) (s1 >> 16 ^ chars[position]);
                        break;
                    case 3:
                        chars[position] = (char) (s1 ^ chars[position]);
                        break;
                    case 4:
                        chars[position] = (char) (s2 >> 16 ^ chars[position]);
                        break;
                    case 5:
                        chars[position] = (char) (s2 ^ chars[position]);
                        break;
                    case 6:
                        chars[position] = (char) (s3 >> 16 ^ chars[position]);
                        break;
                    case 7:
                        chars[position] = (char) (s3 ^ chars[position]);
                        break;
                }
            } catch (Exception e) {
                // leave this character as it is
            }
        }
        return new String(chars);
    }

    /**
     * Same keystream decoder as decryptString, but driven by fallbackDecodeTables, whose key and
     * frame depth are kept separately. A change to one decoder's key or frame search therefore
     * leaves the other's output unchanged.
     */
    static final String decryptStringFallback(String encoded) {
        if (fallbackDecodeTables == null) {
            initFallbackTables();
        }
        // Uses the depth found by locateFallbackCallerFrame, which searches for a different name
        // hash than the primary decoder.
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        int caller = (frames[(Integer) fallbackDecodeTables[7]].getClassName()
                + frames[(Integer) fallbackDecodeTables[7]].getMethodName()).hashCode();
        int[] seed = (int[]) fallbackDecodeTables[6];
        int s0 = caller ^ seed[0];
        int s1 = caller ^ seed[1];
        int s2 = caller ^ seed[2];
        int s3 = caller ^ seed[3];

        int[] roundKeys = (int[]) fallbackDecodeTables[5];
        int[] te0 = (int[]) fallbackDecodeTables[1];
        int[] te1 = (int[]) fallbackDecodeTables[2];
        int[] te2 = (int[]) fallbackDecodeTables[3];
        int[] te3 = (int[]) fallbackDecodeTables[4];
        byte[] sBox = (byte[]) fallbackDecodeTables[0];

        char[] chars = encoded.toCharArray();
        int length = chars.length;

        for (int position = 0; position < length; position++) {
            try {
                // Runs the same ten rounds as decryptString over the fallback round keys to refill
                // the four state words every eight characters.
                if (position % 8 == 0) {
                    int c0 = s0 ^ roundKeys[0];
                    int c1 = s1 ^ roundKeys[1];
                    int c2 = s2 ^ roundKeys[2];
                    int c3 = roundKeys[3] ^ s3;

                    int keyOffset;
                    for (keyOffset = 4; keyOffset < 36; keyOffset += 4) {
                        int t0 = te0[c0 & 0xFF] ^ te1[(c1 >> 8) & 0xFF]
                                ^ te2[(c2 >> 16) & 0xFF] ^ te3[c3 >>> 24] ^ roundKeys[keyOffset];
                        int t1 = te0[c1 & 0xFF] ^ te1[(c2 >> 8) & 0xFF]
                                ^ te2[(c3 >> 16) & 0xFF] ^ te3[c0 >>> 24] ^ roundKeys[keyOffset + 1];
                        int t2 = te0[c2 & 0xFF] ^ te1[(c3 >> 8) & 0xFF]
                                ^ te2[(c0 >> 16) & 0xFF] ^ te3[c1 >>> 24] ^ roundKeys[keyOffset + 2];
                        int t3 = te0[c3 & 0xFF] ^ te1[(c0 >> 8) & 0xFF]
                                ^ te2[(c1 >> 16) & 0xFF] ^ te3[c2 >>> 24] ^ roundKeys[keyOffset + 3];

                        keyOffset += 4;

                        c0 = te0[t0 & 0xFF] ^ te1[(t1 >> 8) & 0xFF]
                                ^ te2[(t2 >> 16) & 0xFF] ^ te3[t3 >>> 24] ^ roundKeys[keyOffset];
                        c1 = te0[t1 & 0xFF] ^ te1[(t2 >> 8) & 0xFF]
                                ^ te2[(t3 >> 16) & 0xFF] ^ te3[t0 >>> 24] ^ roundKeys[keyOffset + 1];
                        c2 = te0[t2 & 0xFF] ^ te1[(t3 >> 8) & 0xFF]
                                ^ te2[(t0 >> 16) & 0xFF] ^ te3[t1 >>> 24] ^ roundKeys[keyOffset + 2];
                        c3 = te0[t3 & 0xFF] ^ te1[(t0 >> 8) & 0xFF]
                                ^ te2[(t1 >> 16) & 0xFF] ^ te3[t2 >>> 24] ^ roundKeys[keyOffset + 3];
                    }

                    int f0 = te0[c0 & 0xFF] ^ te1[(c1 >> 8) & 0xFF]
                            ^ te2[(c2 >> 16) & 0xFF] ^ te3[c3 >>> 24] ^ roundKeys[keyOffset];
                    int f1 = te0[c1 & 0xFF] ^ te1[(c2 >> 8) & 0xFF]
                            ^ te2[(c3 >> 16) & 0xFF] ^ te3[c0 >>> 24] ^ roundKeys[keyOffset + 1];
                    int f2 = te0[c2 & 0xFF] ^ te1[(c3 >> 8) & 0xFF]
                            ^ te2[(c0 >> 16) & 0xFF] ^ te3[c1 >>> 24] ^ roundKeys[keyOffset + 2];
                    int f3 = te0[c3 & 0xFF] ^ te1[(c0 >> 8) & 0xFF]
                            ^ te2[(c1 >> 16) & 0xFF] ^ te3[c2 >>> 24] ^ roundKeys[keyOffset + 3];

                    keyOffset += 4;

                    int g0 = (sBox[f0 & 0xFF] & 0xFF) ^ (sBox[(f1 >> 8) & 0xFF] & 0xFF) << 8
                            ^ (sBox[(f2 >> 16) & 0xFF] & 0xFF) << 16 ^ sBox[f3 >>> 24] << 24;
                    s0 = roundKeys[keyOffset] ^ g0;

                    int g1 = (sBox[f1 & 0xFF] & 0xFF) ^ (sBox[(f2 >> 8) & 0xFF] & 0xFF) << 8
                            ^ (sBox[(f3 >> 16) & 0xFF] & 0xFF) << 16 ^ sBox[f0 >>> 24] << 24;
                    s1 = roundKeys[keyOffset + 1] ^ g1;

                    int g2 = (sBox[f2 & 0xFF] & 0xFF) ^ (sBox[(f3 >> 8) & 0xFF] & 0xFF) << 8
                            ^ (sBox[(f0 >> 16) & 0xFF] & 0xFF) << 16 ^ sBox[f1 >>> 24] << 24;
                    s2 = roundKeys[keyOffset + 2] ^ g2;

                    int g3 = (sBox[f3 & 0xFF] & 0xFF) ^ (sBox[(f0 >> 8) & 0xFF] & 0xFF) << 8
                            ^ (sBox[(f1 >> 16) & 0xFF] & 0xFF) << 16 ^ sBox[f2 >>> 24] << 24;
                    s3 = roundKeys[keyOffset + 3] ^ g3;
                }
            } catch (Exception e) {
                // A failure here stops decoding and leaves the remaining characters unchanged.
                break;
            }

            try {
                // Maps positions to state halves exactly as decryptString does: high half for even
                // positions, low half for odd ones.
                switch (position % 8) {
                    case 0:
                        chars[position] = (char) (s0 >> 16 ^ chars[position]);
                        break;
                    case 1:
                        chars[position] = (char) (s0 ^ chars[position]);
                        break;
                    case 2:
                        chars[position] = (char) (s1 >> 16 ^ chars[position]);
                        break;
                    case 3:
                        chars[position] = (char) (s1 ^ chars[position]);
                        break;
                    case 4:
                        chars[position] = (char) (s2 >> 16 ^ chars[position]);
                        break;
                    case 5:
                        chars[position] = (char) (s2 ^ chars[position]);
                        break;
                    case 6:
                        chars[position] = (char) (s3 >> 16 ^ chars[position]);
                        break;
                    case 7:
                        chars[position] = (char) (s3 ^ chars[position]);
                        break;
                }
            } catch (Exception e) {
                // leave this character as it is
            }
        }
        return new String(chars);
    }
}
