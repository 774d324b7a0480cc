/*
 * Stores location records in an SQLite table and implements LocationDao over it. Every table name,
 * column name, clause and log text is kept encoded in the source and decoded at run time by
 * decrypt. Each data method first calls openDatabase, which reopens the shared handle when it is
 * null or closed. It then locks on that handle, so methods of this store that use the same
 * database object run one at a time. getLocations and getLastLocation write 1 into a decoded
 * column of the rows they return, and the unlock methods write 0. decrypt builds its tables once
 * in initCipherState and seeds each keystream from the calling method.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.data.LocationDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationStore implements LocationDao {
    /**
     * Decoding this field runs during class initialisation, so this is the first decrypt call and
     * it builds cipherState. Because cipherState is declared without an initialiser, class
     * initialisation does not reset that state afterwards.
     */
    private static final String tag = decrypt(StringCipher.decrypt(""));

    /**
     * The one handle reused by every method; openDatabase replaces it whenever it is null or has
     * been closed, for instance after clearAll.
     */
    private SQLiteDatabase database;
    /**
     * Kept only so openDatabase can reach LocationDatabase when the handle must be reopened.
     */
    private Context context;

    public LocationStore(Context context) {
        this.context = context;
        // If opening fails here, the failure is only logged, and each later data call retries
        // through openDatabase.
        openDatabase();
    }

    // Decryption

    // [0] s-box, [1..4] round tables, [5] round keys, [6] seed mask, [7] caller frame depth
    private static Object[] cipherState;

    /**
     * Rotates the 32 bits of n right by b. With b = 8, the byte in bits 8..15 moves down to bits
     * 0..7 and the lowest byte wraps round to the top.
     */
    private static final int rotateRight(int n, int b) {
        return n >>> b | n << (32 - b);
    }

    /**
     * Replaces each of the four bytes of n with its entry in s and keeps the byte positions. The
     * cast sign-extends the top byte, but the shift by 24 discards the extra bits. For n = 1, the
     * result holds s[1] in the low byte and s[0] in the three bytes above it.
     */
    private static final int subWord(byte[] s, int n) {
        int fallback = s[14] << 16;
        try {
            return (s[n & 0xFF] & 0xFF | (s[n >> 8 & 0xFF] & 0xFF) << 8 | (s[n >> 16 & 0xFF] & 0xFF) << 16 | s[n >> 24 & 0xFF] << 24);
        } catch (Exception e) {
        }
        try {
            return (s[n & 0x7F] >> 8);
        } catch (Exception e) {
        }
        return fallback;
    }

    /**
     * Maps a location JSON object to a row: the whole JSON text in one column, one string field of
     * the JSON in a second column, and 0 in a third. If the JSON lacks that field, getString
     * throws and the exception is logged. The returned values then hold only the JSON text, and
     * insertLocationJson inserts them as they are.
     */
    private ContentValues toContentValues(JSONObject json) {
        ContentValues values = new ContentValues();
        try {
            values.put(decrypt(StringCipher.decrypt("")), json.toString());
            values.put(decrypt(StringCipher.decrypt("")), json.getString(decrypt(StringCipher.decrypt(""))));
            values.put(decrypt(StringCipher.decrypt("")), 0);
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Builds a Location bound to this store from one int column and two string columns. It looks
     * each column up by name, so the column order does not matter, and the cursor must already sit
     * on a row.
     */
    private com.dorbefen.locationmanager.data.Location fromCursor(Cursor cursor) {
        return new com.dorbefen.locationmanager.data.Location(
                this,
                cursor.getInt(cursor.getColumnIndex(decrypt(StringCipher.decrypt("")))),
                cursor.getString(cursor.getColumnIndex(decrypt(StringCipher.decrypt("")))),
                cursor.getString(cursor.getColumnIndex(decrypt(StringCipher.decrypt("")))));
    }

    /**
     * Decodes an encoded literal with a keystream made by encrypting a state
     * seeded from the calling frame's class and method name.
     */
    static final String decrypt(String ciphertext) {
        // The tables are built lazily on first use, and cipherState stays null until then.
        if (cipherState == null) initCipherState();
        StackTraceElement[] callers = Thread.currentThread().getStackTrace();
        // The seed is the hash of the class name plus method name of the frame at the depth chosen
        // by findCallerDepth. Calling decrypt from another method, or moving a call into a helper,
        // changes that frame and so the seed and the decoded text, unless the two names hash
        // alike.
        int seed = (callers[(Integer) cipherState[7]].getClassName() + callers[(Integer) cipherState[7]].getMethodName()).hashCode();
        // Each mask word is combined with the seed, giving the 128-bit starting state k0..k3.
        int k0 = seed ^ ((int[]) cipherState[6])[0];
        int k1 = seed ^ ((int[]) cipherState[6])[1];
        int k2 = seed ^ ((int[]) cipherState[6])[2];
        int k3 = seed ^ ((int[]) cipherState[6])[3];
        int[] w = (int[]) cipherState[5];
        int[] t0 = (int[]) cipherState[1];
        int[] t1 = (int[]) cipherState[2];
        int[] t2 = (int[]) cipherState[3];
        int[] t3 = (int[]) cipherState[4];
        byte[] s = (byte[]) cipherState[0];
        // Decoding works in place on a copy of the characters. Any exception below is swallowed,
        // and whatever has been decoded so far is returned.
        char[] data = ciphertext.toCharArray();
        try {
            int len = data.length;
            for (int i = 0; i < len; i++) {
                // A new 128-bit keystream block is made every eight characters, because each block
                // gives eight 16-bit values. For a 20-character literal, blocks are made at i = 0,
                // 8 and 16, and the last four values of the third block go unused.
                if (i % 8 == 0) {
                    // Encrypt the running state; its words give the next eight chars
                    int a0 = k0 ^ w[0];
                    int a1 = k1 ^ w[1];
                    int a2 = k2 ^ w[2];
                    int a3 = w[3] ^ k3;
                    int r;
                    // Each pass applies two table rounds, using w[r..r+3] and then w[r+4..r+7]. r
                    // takes the values 4, 12, 20 and 28 and leaves the loop at 36, so the passes
                    // use w[4..35] for eight rounds.
                    for (r = 4; r < 36; r += 4) {
                        int b0 = (t0[a0 & 0xFF] ^ t1[a1 >> 8 & 0xFF] ^ t2[a2 >> 16 & 0xFF] ^ t3[a3 >>> 24]) ^ w[r];
                        int b1 = (t0[a1 & 0xFF] ^ t1[a2 >> 8 & 0xFF] ^ t2[a3 >> 16 & 0xFF] ^ t3[a0 >>> 24]) ^ w[r + 1];
                        int b2 = (t0[a2 & 0xFF] ^ t1[a3 >> 8 & 0xFF] ^ t2[a0 >> 16 & 0xFF] ^ t3[a1 >>> 24]) ^ w[r + 2];
                        int b3 = (t0[a3 & 0xFF] ^ t1[a0 >> 8 & 0xFF] ^ t2[a1 >> 16 & 0xFF] ^ t3[a2 >>> 24]) ^ w[r + 3];
                        r += 4;
                        a0 = (t0[b0 & 0xFF] ^ t1[b1 >> 8 & 0xFF] ^ t2[b2 >> 16 & 0xFF] ^ t3[b3 >>> 24]) ^ w[r];
                        a1 = (t0[b1 & 0xFF] ^ t1[b2 >> 8 & 0xFF] ^ t2[b3 >> 16 & 0xFF] ^ t3[b0 >>> 24]) ^ w[r + 1];
                        a2 = (t0[b2 & 0xFF] ^ t1[b3 >> 8 & 0xFF] ^ t2[b0 >> 16 & 0xFF] ^ t3[b1 >>> 24]) ^ w[r + 2];
                        a3 = (t0[b3 & 0xFF] ^ t1[b0 >> 8 & 0xFF] ^ t2[b1 >> 16 & 0xFF] ^ t3[b2 >>> 24]) ^ w[r + 3];
                    }
                    // A ninth table round adds w[36..39].
                    int b0 = (t0[a0 & 0xFF] ^ t1[a1 >> 8 & 0xFF] ^ t2[a2 >> 16 & 0xFF] ^ t3[a3 >>> 24]) ^ w[r];
                    int b1 = (t0[a1 & 0xFF] ^ t1[a2 >> 8 & 0xFF] ^ t2[a3 >> 16 & 0xFF] ^ t3[a0 >>> 24]) ^ w[r + 1];
                    int b2 = (t0[a2 & 0xFF] ^ t1[a3 >> 8 & 0xFF] ^ t2[a0 >> 16 & 0xFF] ^ t3[a1 >>> 24]) ^ w[r + 2];
                    int b3 = (t0[a3 & 0xFF] ^ t1[a0 >> 8 & 0xFF] ^ t2[a1 >> 16 & 0xFF] ^ t3[a2 >>> 24]) ^ w[r + 3];
                    // The last round substitutes bytes through s alone, with no table mixing, and
                    // adds w[40..43]. The result replaces k0..k3, so each block is the transform
                    // of the previous one and the whole stream depends only on the starting state.
                    k0 = (((((s[b0 & 0xFF] & 0xFF) ^ ((s[b1 >> 8 & 0xFF] & 0xFF) << 8)) ^ ((s[b2 >> 16 & 0xFF] & 0xFF) << 16)) ^ (s[b3 >>> 24] << 24)) ^ w[r + 4]);
                    k1 = (((((s[b1 & 0xFF] & 0xFF) ^ ((s[b2 >> 8 & 0xFF] & 0xFF) << 8)) ^ ((s[b3 >> 16 & 0xFF] & 0xFF) << 16)) ^ (s[b0 >>> 24] << 24)) ^ w[r + 5]);
                    k2 = (((((s[b2 & 0xFF] & 0xFF) ^ ((s[b3 >> 8 & 0xFF] & 0xFF) << 8)) ^ ((s[b0 >> 16 & 0xFF] & 0xFF) << 16)) ^ (s[b1 >>> 24] << 24)) ^ w[r + 6]);
                    k3 = (w[r + 7] ^ (((((s[b3 & 0xFF] & 0xFF) ^ ((s[b0 >> 8 & 0xFF] & 0xFF) << 8)) ^ ((s[b1 >> 16 & 0xFF] & 0xFF) << 16)) ^ (s[b2 >>> 24] << 24))));
                }
                // Even positions take the high 16 bits of a state word and odd positions the low
                // 16, cast to char. For i = 13, i % 8 is 5, so that character is XORed with the
                // low half of k2 from the block made at i = 8.
                switch (i % 8) {
                    case 0:
                        data[i] = (char) (data[i] ^ (k0 >> 16));
                        break;
                    case 1:
                        data[i] = (char) (data[i] ^ k0);
                        break;
                    case 2:
                        data[i] = (char) (data[i] ^ (k1 >> 16));
                        break;
                    case 3:
                        data[i] = (char) (data[i] ^ k1);
                        break;
                    case 4:
                        data[i] = (char) (data[i] ^ (k2 >> 16));
                        break;
                    case 5:
                        data[i] = (char) (data[i] ^ k2);
                        break;
                    case 6:
                        data[i] = (char) (data[i] ^ (k3 >> 16));
                        break;
                    case 7:
                        data[i] = (char) (data[i] ^ k3);
                        break;
                }
            }
        } catch (Exception e3) {
        }
        return new String(data);
    }

    /**
     * Walks the current stack from index 1 and stores the index of the first frame whose
     * class-plus-method hash equals the fixed constant; decrypt reads its seed frame at that
     * depth. If no frame matches, the depth keeps the 3 set when cipherState was built, and if the
     * walk throws, 3 is set explicitly. It runs once, so the depth reflects the stack of the first
     * decrypt call.
     */
    private static final void findCallerDepth() {
        try {
            StackTraceElement[] callers = Thread.currentThread().getStackTrace();
            for (int i = 1; i < callers.length; i++) {
                if ((callers[i].getClassName() + callers[i].getMethodName()).hashCode() == 1946102282) {
                    cipherState[7] = i;
                    return;
                }
            }
            return;
        } catch (Exception e) {
        }
        cipherState[7] = 3;
    }

    private static final void initCipherState() {
        // powers[i] holds 3 to the power i in the byte field. value ^ (value << 1) multiplies by
        // 3, and when bit 7 was set the 283 term clears bit 8; for example 0x80 gives 0x180, and
        // 0x180 ^ 283 = 0x9B, so every entry stays below 256.
        int[] powers = new int[256];
        int i = 0;
        int value = 1;
        while (i < 256) {
            powers[i] = value;
            value = (value ^ (value << 1)) ^ (((value >>> 7) * 283));
            i++;
        }
        byte[] s = new byte[256];
        int[] t = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        // Zero has no inverse in the loop below, so its entry is set directly.
        s[0] = 99;
        try {
            for (int index = 0; index < 255; index++) {
                // powers[255 - index] is the multiplicative inverse of powers[index]. Their
                // exponents add up to 255, and x to the power 255 equals 1 for every nonzero x in
                // a 256-element field.
                int inverse = powers[255 - index];
                // Copying the byte into bits 8..15 makes each right shift by 4 to 7 act as a left
                // rotation of the low byte. The byte cast then keeps only that low byte.
                int doubled = (inverse | (inverse << 8));
                s[powers[index]] = (byte) ((((doubled ^ (doubled >> 4)) ^ (doubled >> 5)) ^ (doubled >> 6)) ^ (doubled >> 7) ^ 99);
            }
            for (int index = 0; index < 256; index++) {
                // Each column packs, from the low byte up, 2e, e, e and 3e for the substituted
                // byte e, where 3e is e ^ 2e. t1 to t3 hold the same word rotated left by 8, 16
                // and 24 bits. Doubling folds with 283, so e = 0x80 gives 0x100 ^ 283 = 0x1B.
                int entry = s[index] & 0xFF;
                int entryTimesTwo = (entry << 1) ^ ((entry >>> 7) * 283);
                int column = (entry << 8) ^ ((entry ^ entryTimesTwo) << 24) ^ (entry << 16) ^ entryTimesTwo;
                t[index] = column;
                t1[index] = (column << 8) | (column >>> 24);
                t2[index] = (column << 16) | (column >>> 16);
                t3[index] = (column << 24) | (column >>> 8);
            }
            // The round constants are successive doublings of 1 in the same field, and key
            // expansion reads only rcon[0] to rcon[9].
            int roundConstant = 1;
            for (int index = 0; index < 30; index++) {
                rcon[index] = roundConstant;
                roundConstant = ((roundConstant >>> 7) * 283) ^ (roundConstant << 1);
            }
        } catch (Exception e) {
        }
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] w = new int[44];
        try {
            // Packs the key bytes four to a word, with the lowest index in the low byte.
            for (int j = 0; j < 16; j += 4) {
                w[j / 4] = key[j] & 0xFF | (key[j + 1] & 0xFF) << 8 | (key[j + 2] & 0xFF) << 16 | key[j + 3] << 24;
            }
            // Expands the key to 44 round-key words: the first four plus four for each of ten
            // rounds. Every fourth word is first rotated, substituted through s and XORed with a
            // round constant (w[8] uses rcon[1]). Each word is then XORed with the word four
            // places back.
            for (int index = 4; index < 44; index++) {
                int word = w[index - 1];
                if (index % 4 == 0) {
                    word = subWord(s, rotateRight(word, 8)) ^ rcon[index / 4 - 1];
                }
                w[index] = word ^ w[index - 4];
            }
        } catch (Exception e) {
        }
        // cipherState must be assigned before findCallerDepth runs, because that method writes the
        // depth into index 7.
        cipherState = new Object[]{s, t, t1, t2, t3, w, new int[4], 3};
        findCallerDepth();
    }

    /**
     * Reopens only when the handle is null or closed, so repeated calls reuse one connection. If
     * opening fails, the error is logged and the field's previous value is returned.
     */
    private SQLiteDatabase openDatabase() {
        if ((this.database == null) || (!this.database.isOpen())) {
            try {
                this.database = LocationDatabase.getInstance(this.context).getWritableDatabase();
                TSLog.i(decrypt(StringCipher.decrypt("")));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.e(decrypt(StringCipher.decrypt("")));
                e.printStackTrace();
            }
        }
        return this.database;
    }

    /**
     * Return all known records
     *
     * @return List of locations
     */
    @Override
    public List<com.dorbefen.locationmanager.data.Location> getAllLocations() {

        List<com.dorbefen.locationmanager.data.Location> locations = new ArrayList<>();

        SQLiteDatabase database = this.openDatabase();
        synchronized (database) {
            Cursor cursor = null;
            try {
                // Reads every row of the decoded table with no selection, ordering or limit.
                cursor = database.query(
                        false,
                        decrypt(StringCipher.decrypt("")),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );

                while (cursor.moveToNext()) {
                    com.dorbefen.locationmanager.data.Location location = fromCursor(cursor);
                    locations.add(location);
                }
            } finally {
                // Closes the cursor even if building a Location throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return locations;
        }
    }

    /**
     * Return matching records, flagging the returned rows.
     *
     * @param max The maximum number of rows to return
     * @return List of locations
     */
    @Override
    public List<com.dorbefen.locationmanager.data.Location> getLocations(Integer max) {
        Cursor cursor = null;
        List<com.dorbefen.locationmanager.data.Location> locations = new ArrayList<>();

        SQLiteDatabase database = this.openDatabase();
        // max is unboxed here, so a null max throws. Zero or negative means no limit, and max = 50
        // limits the query to 50 rows.
        String limit = (max > 0) ? max.toString() : null;

        synchronized (database) {
            try {
                cursor = database.query(
                        false,
                        decrypt(StringCipher.decrypt("")),
                        null,
                        decrypt(StringCipher.decrypt("")),
                        null,
                        null,
                        null,
                        null,
                        limit
                );

                List<Integer> ids = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // getInt(0) reads the first column of the result, which with a null projection
                    // is the table's first column. These values become the id list used by the
                    // update below.
                    ids.add(cursor.getInt(0));
                    locations.add(fromCursor(cursor));
                }

                ContentValues values = new ContentValues();
                values.put(decrypt(StringCipher.decrypt("")), 1);
                // Writes 1 into a decoded column of all returned rows in one statement. Its where
                // clause places the ids, joined by a decoded separator, between a decoded prefix
                // and suffix; for example ids 4, 7 and 9. This update runs without a transaction.
                int rowsUpdated = database.update(
                        decrypt(StringCipher.decrypt("")),
                        values,
                        decrypt(StringCipher.decrypt("")) + TextUtils.join(decrypt(StringCipher.decrypt("")), ids) + decrypt(StringCipher.decrypt("")),
                        null
                );
                TSLog.i(decrypt(StringCipher.decrypt("")) + rowsUpdated + decrypt(StringCipher.decrypt("")));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return locations;
        }
    }

    @Override
    public void prune(int value) {
        SQLiteDatabase database = this.openDatabase();
        synchronized (database) {
            database.beginTransaction();
            TSLog.i(decrypt(StringCipher.decrypt("")) + value + decrypt(StringCipher.decrypt("")));
            // Deletes the rows chosen by a clause of decoded text around value. The transaction is
            // marked successful and so commits, and the count of deleted rows is not used.
            database.delete(decrypt(StringCipher.decrypt("")), decrypt(StringCipher.decrypt("")) + value + decrypt(StringCipher.decrypt("")), null);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    @Override
    public boolean unlock(com.dorbefen.locationmanager.data.Location location) {
        SQLiteDatabase database = this.openDatabase();

        synchronized (database) {
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(decrypt(StringCipher.decrypt("")), 0);
            // Selects the row by the location's id, passed as a bound argument. The method returns
            // true only when exactly one row changed, and it commits either way.
            int rowsUpdated = database.update(
                    decrypt(StringCipher.decrypt("")),
                    values,
                    decrypt(StringCipher.decrypt("")),
                    new String[]{location.id.toString()}
            );

            database.setTransactionSuccessful();
            database.endTransaction();
            TSLog.i(decrypt(StringCipher.decrypt("")) + location.uuid);

            return (rowsUpdated == 1);
        }
    }

    @Override
    public boolean unlock(List<com.dorbefen.locationmanager.data.Location> locations) {
        SQLiteDatabase database = this.openDatabase();
        List<Integer> ids = new ArrayList<>();
        for (Object obj : locations) {
            ids.add(((com.dorbefen.locationmanager.data.Location) obj).id);
        }
        ContentValues values = new ContentValues();
        values.put(decrypt(StringCipher.decrypt("")), 0);
        synchronized (database) {
            database.beginTransaction();
            Integer rowsUpdated = database.update(decrypt(StringCipher.decrypt("")), values, decrypt(StringCipher.decrypt("")) + TextUtils.join(decrypt(StringCipher.decrypt("")), ids) + decrypt(StringCipher.decrypt("")), null);
            // Success needs the changed row count to equal the list size. A list that holds the
            // same location twice, two entries for one row, therefore reports false, though the
            // update still commits.
            boolean success = (rowsUpdated == locations.size());
            if (success) {
                TSLog.i(decrypt(StringCipher.decrypt("")) + rowsUpdated + decrypt(StringCipher.decrypt("")));
            } else {
                TSLog.e(decrypt(StringCipher.decrypt("")) + rowsUpdated + decrypt(StringCipher.decrypt("")));
            }
            database.setTransactionSuccessful();
            database.endTransaction();
            return success;
        }
    }

    public void removeById(int id) {
        SQLiteDatabase database = this.openDatabase();
        synchronized (database) {
            database.beginTransaction();
            TSLog.i(decrypt(StringCipher.decrypt("")) + id);
            // Places the id into the where clause as text between decoded parts, and the delete
            // commits in its own transaction.
            String where = decrypt(StringCipher.decrypt("")) + id + decrypt(StringCipher.decrypt(""));
            database.delete(decrypt(StringCipher.decrypt("")), where, null);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Delete the given locations by id, flagging them as deleted when all rows were removed.
     */
    @Override
    public void deleteLocations(List<com.dorbefen.locationmanager.data.Location> locations) {
        SQLiteDatabase database = this.openDatabase();
        List<Integer> ids = new ArrayList<>();
        for (Object obj : locations) {
            ids.add(((com.dorbefen.locationmanager.data.Location) obj).id);
        }
        synchronized (database) {
            database.beginTransaction();
            Integer rowsDeleted = database.delete(decrypt(StringCipher.decrypt("")), decrypt(StringCipher.decrypt("")) + TextUtils.join(decrypt(StringCipher.decrypt("")), ids) + decrypt(StringCipher.decrypt("")), null);
            // Marks every location as deleted only when the removed count equals the list size.
            // With a duplicate entry or an id whose row is already gone, the count falls short: a
            // warning is logged, no location is marked, and the rows that were removed stay
            // removed because the transaction still commits.
            if (rowsDeleted == locations.size()) {
                TSLog.i(decrypt(StringCipher.decrypt("")) + rowsDeleted + decrypt(StringCipher.decrypt("")));
                for (int b = 0; b < locations.size(); b++) {
                    ((com.dorbefen.locationmanager.data.Location) locations.get(b)).deleted = true;
                }
            } else {
                TSLog.w(decrypt(StringCipher.decrypt("")) + rowsDeleted + decrypt(StringCipher.decrypt("")));
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    @Override
    public boolean deleteLocation(com.dorbefen.locationmanager.data.Location location) {
        SQLiteDatabase database = this.openDatabase();

        synchronized (database) {
            database.beginTransaction();

            // Chooses the row by the location's id as a bound argument. The method returns true
            // only when exactly one row was removed, and the transaction commits either way.
            int rowsDeleted = database.delete(
                    decrypt(StringCipher.decrypt("")),
                    decrypt(StringCipher.decrypt("")),
                    new String[]{location.id.toString()}
            );
            if (rowsDeleted == 1) {
                TSLog.i(decrypt(StringCipher.decrypt("")) + location.uuid);
            } else {
                TSLog.w(decrypt(StringCipher.decrypt("")) + location.uuid);
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            return (rowsDeleted == 1);
        }
    }

    /**
     * Delete the stored location with the given uuid.
     *
     * @return false when no location has that uuid
     */
    public boolean destroy(String uuid) {
        // Loads every stored location to find the first one whose uuid equals the argument, then
        // deletes it by id. The argument must not be null, because equals is called on it.
        for (com.dorbefen.locationmanager.data.Location location : getAllLocations()) {
            if (uuid.equals(location.uuid)) {
                return deleteLocation(location);
            }
        }
        return false;
    }

    @Override
    public boolean hasLocations() {
        // Uses the count query rather than loading rows.
        return getLocationCount() > 0;
    }

    /**
     * Delete every stored location.
     */
    @Override
    public boolean destroyAll() {
        SQLiteDatabase database = this.openDatabase();
        synchronized (database) {
            database.beginTransaction();
            // A null where clause makes SQLiteDatabase.delete remove every row. The method returns
            // true without checking the count.
            database.delete(decrypt(StringCipher.decrypt("")), null, null);
            database.setTransactionSuccessful();
            database.endTransaction();
            return true;
        }
    }

    @Override
    public int getLocationCount() {
        Cursor cursor = null;
        SQLiteDatabase database = this.openDatabase();
        String query = decrypt(StringCipher.decrypt(""));

        synchronized (database) {
            try {
                // The decoded query must return a row whose first column is an integer. That value
                // is what hasLocations and insertLocationJson compare against.
                cursor = database.rawQuery(query, null);
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public boolean insertLocationJson(JSONObject json, int max) {
        SQLiteDatabase database = this.openDatabase();
        ContentValues values = toContentValues(json);
        long rowId;

        synchronized (database) {
            database.beginTransaction();

            // SQLiteDatabase.insert returns -1 on failure, and the check after the lock relies on
            // that. The uuid read back from the JSON is only logged, so a missing field there only
            // prints a stack trace.
            rowId = database.insert(decrypt(StringCipher.decrypt("")), null, values);
            try {
                String uuid = json.getString(decrypt(StringCipher.decrypt("")));
                TSLog.i(decrypt(StringCipher.decrypt("")) + uuid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }

        if (rowId > -1) {
            // keep the newest max rows; the count spares reading every row when none is over
            if (max >= 0 && getLocationCount() > max) {
                // With max = 3 and five rows, subList(0, 2) removes the first two rows that
                // getAllLocations returns. max = 0 removes every row, and a negative max turns
                // trimming off. Trimming runs after the lock is released, through separate locked
                // calls.
                List<com.dorbefen.locationmanager.data.Location> all = getAllLocations();
                if (all.size() > max) {
                    deleteLocations(all.subList(0, all.size() - max));
                }
            }
            return true;
        } else {
            TSLog.e(decrypt(StringCipher.decrypt("")) + rowId);
            return false;
        }
    }

    @Override
    public @Nullable
    com.dorbefen.locationmanager.data.Location getLastLocation() {
        Cursor cursor = null;
        com.dorbefen.locationmanager.data.Location location;
        SQLiteDatabase database = this.openDatabase();

        synchronized (database) {
            try {
                // The selection, ordering and limit all come from decoded text, and only the first
                // returned row is used.
                cursor = database.query(
                        false,
                        decrypt(StringCipher.decrypt("")),
                        null,
                        decrypt(StringCipher.decrypt("")),
                        null,
                        null,
                        null,
                        decrypt(StringCipher.decrypt("")),
                        decrypt(StringCipher.decrypt(""))
                );
                if (cursor.moveToFirst()) {
                    location = fromCursor(cursor);
                    // flag this location's row.
                    ContentValues values = new ContentValues();
                    // Writes 1 into a decoded column of this row, chosen by decoded text followed
                    // by its id, outside any transaction.
                    values.put(decrypt(StringCipher.decrypt("")), 1);
                    int rowsUpdated = database.update(
                            decrypt(StringCipher.decrypt("")),
                            values,
                            decrypt(StringCipher.decrypt("")) + location.id,
                            null
                    );
                    TSLog.i(decrypt(StringCipher.decrypt("")) + rowsUpdated + decrypt(StringCipher.decrypt("")));
                } else {
                    // An empty result returns null without writing anything.
                    location = null;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return location;
        }
    }

    /**
     * Close the database if it is open.
     */
    @Override
    public void clearAll() {
        // Only closes the handle, so stored rows remain. The next data call goes through
        // openDatabase, which sees the handle is closed and reopens it.
        if ((this.database != null) && (this.database.isOpen())) {
            TSLog.boxRow(decrypt(StringCipher.decrypt("")));
            database.close();
        }
    }

}
