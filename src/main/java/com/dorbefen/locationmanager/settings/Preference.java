package com.dorbefen.locationmanager.settings;

import java.nio.charset.StandardCharsets;

/**
 * Holds one named value. Only the field matching the constructor used is set, and the others keep
 * their defaults (0, false or null). type is stored as given and is not checked against that
 * field.
 */
class Preference {
    public static final int TYPE_BOOLEAN = 0;
    public static final int TYPE_INT = 1;
    public static final int TYPE_LONG = 2;
    public static final int TYPE_FLOAT = 3;
    public static final int TYPE_STRING = 4;
    public static final int TYPE_JSON_OBJECT = 5;
    public static final int TYPE_JSON_ARRAY = 6;

    public String name;
    public int type;

    private String stringValue;
    private long longValue;
    private int intValue;
    private Float floatValue;
    private boolean booleanValue;

    public Preference(String name, int type) {
        this.name = name;
        this.type = type;
    }
    public Preference(String name, int type, int value) {
        this(name, type);
        this.intValue = value;
    }
    public Preference(String name, int type, long value) {
        this(name, type);
        this.longValue = value;
    }
    public Preference(String name, int type, Float value) {
        this(name, type);
        this.floatValue = value;
    }
    public Preference(String name, int type, String value) {
        this(name, type);
        this.stringValue = value;
    }
    public Preference(String name, int type, boolean value) {
        this(name, type);
        this.booleanValue = value;
    }

    public String getStringValue() {
        return stringValue;
    }

    public long getLongValue() {
        return longValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * Returns null unless the Float constructor was used.
     */
    public Float getFloatValue() {
        return floatValue;
    }

    public boolean getBooleanValue() {
        return booleanValue;
    }


  // [0] s-box, [1..4] round tables, [5] round keys, [6] seed words, [7] caller stack index
  private static Object[] cipherTables;

  private static final void initTables() {
    int[] powers = new int[256];
    byte[] sbox = new byte[256];
    int[] table0 = new int[256];
    int[] table1 = new int[256];
    int[] table2 = new int[256];
    int[] table3 = new int[256];
    int[] rcon = new int[30];

    int p = 1;
    for (int i = 0; i < 256; i++) {
      powers[i] = p;
      // Multiplies p by 3 in GF(2^8), as p ^ 2p, reducing by 0x11b when bit 7 is set. So powers[i]
      // = 3^i (1, 3, 5, 15, ...), and p stays below 256.
      p ^= (p << 1) ^ ((p >>> 7) * 0x11b);
    }

    // Zero has no inverse, so its entry is set directly to 0x63.
    sbox[0] = 99;
    for (int n = 0; n < 255; n++) {
      // powers[255 - n] is the inverse of powers[n], since 3^255 = 1. Copying x into bits 8..15
      // makes the right shifts act as byte rotations, and the byte cast keeps the low 8 bits.
      // Example: n = 0 gives x = 0x101 and sbox[1] = 0x7C.
      int x = powers[255 - n];
      x |= x << 8;
      sbox[powers[n]] =
          (byte) (x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7) ^ 0x63);
    }
    for (int n = 0; n < 256; n++) {
      int value = sbox[n] & 0xFF;
      int doubled = (value << 1) ^ ((value >>> 7) * 0x11b);
      // Packs the column (2v, v, v, 3v) least significant byte first. table1..3 hold the same word
      // rotated by 8, 16 and 24 bits, so one lookup per byte covers every column position.
      int word = (value << 8) ^ ((value ^ doubled) << 24) ^ (value << 16) ^ doubled;

      word &= ~0;
      table0[n] = word;
      table1[n] = (word << 8) | (word >>> 24);
      table2[n] = (word << 16) | (word >>> 16);
      table3[n] = (word << 24) | (word >>> 8);
    }
    // rcon runs 1, 2, 4, ..., 0x80, 0x1b, 0x36. The key schedule reads only indices 0 to 9.
    for (int n = 0, rot = 1; n < 30; n++) {
      rcon[n] = rot;
      rot = (rot << 1) ^ ((rot >>> 7) * 0x11b);
    }

    // The key must have at least 16 bytes, or the packing below throws.
    byte[] key = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);

    int[] roundKeys = new int[44];
    // Packs four bytes per word, least significant first. (k >> 2) * 4 + (k & 3) equals k, so
    // words 0..3 are filled in order.
    for (int i = 0, k = 0; i < 16; i += 4, k++) {
      int ks = (k >> 2) * 4 + (k & 3);
      roundKeys[ks] = (key[i] & 0xFF | (key[i+1] & 0xFF) << 8 |
          (key[i+2] & 0xFF) << 16 | key[i+3] << 24);
    }
    for (int i = 4; i < 44; i++) {
      int prev = 4*((i-1)>>2) + ((i-1)&3);
      int word = roundKeys[prev];
      // Every fourth word is rotated and substituted. With least-significant-first packing,
      // rotating right by 8 moves byte 0 to the top byte.
      if ((i % 4) == 0) {
        word = subWord(sbox, rotateWordRight(word, 8));
        word ^= rcon[(i / 4) - 1];
      }
      roundKeys[(i>>2)*4+(i&3)] = word ^ roundKeys[(i-4>>2)*4+(i-4&3)];
    }

    // extract the tables
    cipherTables = new Object[] {
      sbox, table0, table1,
      table2, table3, roundKeys,
      new int[] {-1914197160, -803484541, -2063299718, -190092727}, null
    };
    // Must run after cipherTables is assigned, because the search writes slot 7.
    findCallerIndex();
  }

  private static final int rotateWordRight(int n, int bits) {
    return (n >>> bits) |
        (n << (32 - bits));
  }

  private static final int subWord(byte[] sbox, int n) {
    return (sbox[(n >> 24) & 0xFF] << 24 |
        sbox[n & 0xFF] & 0xFF |
        (sbox[(n >> 8) & 0xFF] & 0xFF) << 8 |
        (sbox[(n >> 16) & 0xFF] & 0xFF) << 16);
  }

  /**
   * Decodes an obfuscated string with a block-cipher key stream seeded
   * from the class and method name of a frame on the current stack.
   */
  static final String decodeString(String s) {
    // Tables and the caller depth are built on the first call only, and later calls reuse them.
    if (cipherTables == null) { initTables(); }
  
    // get the tables
  
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    // The seed comes from the class and method name of the frame at the cached depth, so text
    // decodes correctly only when called from the frame it was encoded for. Adding or removing a
    // wrapper call shifts the depth and silently yields different characters.
    StringBuilder sb = new StringBuilder(stack[(Integer) cipherTables[7]].getClassName());
    sb.append(stack[(Integer) cipherTables[7]].getMethodName());
    int seed = sb.toString().hashCode();
  
    int[] xor = (int[]) cipherTables[6];
  
    // The four seed words start the key stream. Each block encrypts the previous block's output,
    // so the mask depends only on the seed and the position, never on the input text.
    int f1 = seed ^ xor[0];
    int f2 = seed ^ xor[1];
    int f3 = seed ^ xor[2];
    int f4 = seed ^ xor[3];

    int[] roundKeys = (int[]) cipherTables[5];

    int[] table0 = (int[]) cipherTables[1];
    int[] table1 = (int[]) cipherTables[2];
    int[] table2 = (int[]) cipherTables[3];
    int[] table3 = (int[]) cipherTables[4];
    byte[] sbox = (byte[]) cipherTables[0];
  
    // now perform the decoding
  
    char[] chars = s.toCharArray();
    // XOR with the key stream makes decoding and encoding the same operation. An empty string
    // returns empty, and a null s throws at toCharArray.
    for (int idx = 0, length = chars.length; idx < length; idx++) {

      // every 8 characters the four counter words are encrypted again
      if ((idx % 8) == 0) {
        int t1 = f1 ^ roundKeys[0];
        int t2 = f2 ^ roundKeys[1];
        int t3 = f3 ^ roundKeys[2];
        int t4 = f4 ^ roundKeys[3];

        // Round layout: key words 0..3 are applied first, then the loop runs i = 4, 12, 20, 28
        // with two rounds each. One more table round follows at i = 36, and a final s-box-only
        // round at 40..43, for ten rounds over all 44 key words.
        int i = 4;
        for (; i < 36; i+=8) {
          int s0 = table0[t1 & 0xFF] ^ table1[(t2>>8) & 0xFF] ^ table2[(t3>>16) & 0xFF] ^ table3[t4 >>> 24] ^ roundKeys[i];
          int s1 = table0[t2 & 0xFF] ^ table1[(t3>>8) & 0xFF] ^ table2[(t4>>16) & 0xFF] ^ table3[t1 >>> 24] ^ roundKeys[i+1];
          int s2 = table0[t3 & 0xFF] ^ table1[(t4>>8) & 0xFF] ^ table2[(t1>>16) & 0xFF] ^ table3[t2 >>> 24] ^ roundKeys[i+2];
          int s3 = table0[t4 & 0xFF] ^ table1[(t1>>8) & 0xFF] ^ table2[(t2>>16) & 0xFF] ^ table3[t3 >>> 24] ^ roundKeys[i+3];

          t1 = table0[s0 & 0xFF] ^ table1[(s1>>8) & 0xFF] ^ table2[(s2>>16) & 0xFF] ^ table3[s3 >>> 24] ^ roundKeys[i+4];
          t2 = table0[s1 & 0xFF] ^ table1[(s2>>8) & 0xFF] ^ table2[(s3>>16) & 0xFF] ^ table3[s0 >>> 24] ^ roundKeys[i+5];
          t3 = table0[s2 & 0xFF] ^ table1[(s3>>8) & 0xFF] ^ table2[(s0>>16) & 0xFF] ^ table3[s1 >>> 24] ^ roundKeys[i+6];
          t4 = table0[s3 & 0xFF] ^ table1[(s0>>8) & 0xFF] ^ table2[(s1>>16) & 0xFF] ^ table3[s2 >>> 24] ^ roundKeys[i+7];
        }
        int s0 = table0[t1 & 0xFF] ^ table1[(t2>>8) & 0xFF] ^ table2[(t3>>16) & 0xFF] ^ table3[t4 >>> 24] ^ roundKeys[i];
        int s1 = table0[t2 & 0xFF] ^ table1[(t3>>8) & 0xFF] ^ table2[(t4>>16) & 0xFF] ^ table3[t1 >>> 24] ^ roundKeys[i+1];
        int s2 = table0[t3 & 0xFF] ^ table1[(t4>>8) & 0xFF] ^ table2[(t1>>16) & 0xFF] ^ table3[t2 >>> 24] ^ roundKeys[i+2];
        int s3 = table0[t4 & 0xFF] ^ table1[(t1>>8) & 0xFF] ^ table2[(t2>>16) & 0xFF] ^ table3[t3 >>> 24] ^ roundKeys[i+3];

        // The last round skips the mixing tables. & 0xFF stops a byte from sign-extending, and the
        // top byte needs no mask because << 24 drops the extra bits.
        f1 = ((sbox[s0 & 0xFF] & 0xFF)) ^
          ((sbox[(s1>>8) & 0xFF] & 0xFF) << 8) ^
          ((sbox[(s2>>16) & 0xFF] & 0xFF) << 16) ^
          (sbox[s3 >>> 24] << 24) ^ roundKeys[i+4];
        f2 = ((sbox[s1 & 0xFF] & 0xFF)) ^
          ((sbox[(s2>>8) & 0xFF] & 0xFF) << 8) ^
          ((sbox[(s3>>16) & 0xFF] & 0xFF) << 16) ^
          (sbox[s0 >>> 24] << 24) ^ roundKeys[i+5];
        f3 = ((sbox[s2 & 0xFF] & 0xFF)) ^
          ((sbox[(s3>>8) & 0xFF] & 0xFF) << 8) ^
          ((sbox[(s0>>16) & 0xFF] & 0xFF) << 16) ^
          (sbox[s1 >>> 24] << 24) ^ roundKeys[i+6];
        f4 = ((sbox[s3 & 0xFF] & 0xFF)) ^
          ((sbox[(s0>>8) & 0xFF] & 0xFF) << 8) ^
          ((sbox[(s1>>16) & 0xFF] & 0xFF) << 16) ^
          (sbox[s2 >>> 24] << 24) ^ roundKeys[i+7];
      }

      // Each 32-bit word masks two characters, high 16 bits first, then low 16. The compound ^=
      // casts back to char and keeps only the low 16 bits, so sign fill from >> never reaches the
      // result. Example: f1 = 0x12345678 masks idx 0 with 0x1234 and idx 1 with 0x5678.
      switch (idx % 8) {
      case 0: chars[idx] ^= (f1 >> 16); break;
      case 1: chars[idx] ^= f1; break;
      case 2: chars[idx] ^= (f2 >> 16); break;
      case 3: chars[idx] ^= f2; break;
      case 4: chars[idx] ^= (f3 >> 16); break;
      case 5: chars[idx] ^= f3; break;
      case 6: chars[idx] ^= (f4 >> 16); break;
      case 7: chars[idx] ^= f4;
      }
    }
  
    return new String(chars);
  }







  // [0] s-box, [1..4] round tables, [5] round keys, [6] seed words, [7] caller stack index
  private static Object[] cipherTablesAlt;

  private static final void initTablesAlt() {
    int[] powers = new int[256];
    byte[] sbox = new byte[256];
    int[] table0 = new int[256];
    int[] table1 = new int[256];
    int[] table2 = new int[256];
    int[] table3 = new int[256];
    int[] rcon = new int[30];

    int p = 1;
    for (int i = 0; i < 256; i++) {
      powers[i] = p;
      p ^= (p << 1) ^ ((p >>> 7) * 0x11b);
    }

    sbox[0] = 99;
    for (int n = 0; n < 255; n++) {
      int x = powers[255 - n];
      x |= x << 8;
      sbox[powers[n]] =
          (byte) (x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7) ^ 0x63);
    }
    for (int n = 0; n < 256; n++) {
      int value = sbox[n] & 0xFF;
      int doubled = (value << 1) ^ ((value >>> 7) * 0x11b);
      int word = (value << 8) ^ ((value ^ doubled) << 24) ^ (value << 16) ^ doubled;

      word &= ~0;
      table0[n] = word;
      table1[n] = (word << 8) | (word >>> 24);
      table2[n] = (word << 16) | (word >>> 16);
      table3[n] = (word << 24) | (word >>> 8);
    }
    for (int n = 0, rot = 1; n < 30; n++) {
      rcon[n] = rot;
      rot = (rot << 1) ^ ((rot >>> 7) * 0x11b);
    }

    byte[] key = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);

    int[] roundKeys = new int[44];
    for (int i = 0, k = 0; i < 16; i += 4, k++) {
      int ks = (k >> 2) * 4 + (k & 3);
      roundKeys[ks] = (key[i] & 0xFF | (key[i+1] & 0xFF) << 8 |
          (key[i+2] & 0xFF) << 16 | key[i+3] << 24);
    }
    for (int i = 4; i < 44; i++) {
      int prev = 4*((i-1)>>2) + ((i-1)&3);
      int word = roundKeys[prev];
      if ((i % 4) == 0) {
        // Same rotation and substitution as the schedule in initTables.
        word = subWordAlt(sbox, rotateWordRightAlt(word, 8));
        word ^= rcon[(i / 4) - 1];
      }
      roundKeys[(i>>2)*4+(i&3)] = word ^ roundKeys[(i-4>>2)*4+(i-4&3)];
    }

    // extract the tables
    cipherTablesAlt = new Object[] {
      sbox, table0, table1,
      table2, table3, roundKeys,
      new int[] {1470024114, -1276897946, 1270193848, -1394137887}, null
    };
    // Must run after cipherTablesAlt is assigned, because the search writes slot 7.
    findCallerIndexAlt();
  }

  /**
   * Searches the current stack for the frame whose class and method name
   * hash to the expected value and stores its depth in cipherTables[7].
   * decodeString seeds its key stream from the frame at that depth.
   */
  private static final void findCallerIndex() {
    try {
      StackTraceElement[] stack = Thread.currentThread().getStackTrace();
      for (int i=1, length = stack.length; i < length; i++) {
        StringBuilder frame = new StringBuilder();
        frame.append(stack[i].getClassName());
        frame.append(stack[i].getMethodName());
        // Only the first matching frame counts, and its depth is cached for all later calls.
        if (frame.toString().hashCode() == -1691374955) {
          cipherTables[7] = i;
          return;
        }
      }
    } catch (Exception e) {
      // the stack could not be inspected -- fall back to depth 3
      cipherTables[7] = 3;
    }
  }

  private static final int subWordAlt(byte[] sbox, int n) {
    return (sbox[(n >> 24) & 0xFF] << 24 |
        sbox[n & 0xFF] & 0xFF |
        (sbox[(n >> 8) & 0xFF] & 0xFF) << 8 |
        (sbox[(n >> 16) & 0xFF] & 0xFF) << 16);
  }


  static final String decodeStringAlt(String s) {
    // Same scheme as decodeString, with its own seed words and caller hash, so the two give
    // different output for the same input and caller.
    if (cipherTablesAlt == null) { initTablesAlt(); }
  
    // get the tables
  
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    StringBuilder sb = new StringBuilder(stack[(Integer) cipherTablesAlt[7]].getClassName());
    sb.append(stack[(Integer) cipherTablesAlt[7]].getMethodName());
    int seed = sb.toString().hashCode();


  
    int[] xor = (int[]) cipherTablesAlt[6];
  
    int f1 = seed ^ xor[0];
    int f2 = seed ^ xor[1];
    int f3 = seed ^ xor[2];
    int f4 = seed ^ xor[3];

    int[] roundKeys = (int[]) cipherTablesAlt[5];

    int[] table0 = (int[]) cipherTablesAlt[1];
    int[] table1 = (int[]) cipherTablesAlt[2];
    int[] table2 = (int[]) cipherTablesAlt[3];
    int[] table3 = (int[]) cipherTablesAlt[4];
    byte[] sbox = (byte[]) cipherTablesAlt[0];
  
    // now perform the decoding
  
    char[] chars = s.toCharArray();
    for (int idx = 0, length = chars.length; idx < length; idx++) {

      // every 8 characters the four counter words are encrypted again
      if ((idx % 8) == 0) {
        int t1 = f1 ^ roundKeys[0];
        int t2 = f2 ^ roundKeys[1];
        int t3 = f3 ^ roundKeys[2];
        int t4 = f4 ^ roundKeys[3];

        int i = 4;
        for (; i < 36; i+=8) {
          int s0 = table0[t1 & 0xFF] ^ table1[(t2>>8) & 0xFF] ^ table2[(t3>>16) & 0xFF] ^ table3[t4 >>> 24] ^ roundKeys[i];
          int s1 = table0[t2 & 0xFF] ^ table1[(t3>>8) & 0xFF] ^ table2[(t4>>16) & 0xFF] ^ table3[t1 >>> 24] ^ roundKeys[i+1];
          int s2 = table0[t3 & 0xFF] ^ table1[(t4>>8) & 0xFF] ^ table2[(t1>>16) & 0xFF] ^ table3[t2 >>> 24] ^ roundKeys[i+2];
          int s3 = table0[t4 & 0xFF] ^ table1[(t1>>8) & 0xFF] ^ table2[(t2>>16) & 0xFF] ^ table3[t3 >>> 24] ^ roundKeys[i+3];

          t1 = table0[s0 & 0xFF] ^ table1[(s1>>8) & 0xFF] ^ table2[(s2>>16) & 0xFF] ^ table3[s3 >>> 24] ^ roundKeys[i+4];
          t2 = table0[s1 & 0xFF] ^ table1[(s2>>8) & 0xFF] ^ table2[(s3>>16) & 0xFF] ^ table3[s0 >>> 24] ^ roundKeys[i+5];
          t3 = table0[s2 & 0xFF] ^ table1[(s3>>8) & 0xFF] ^ table2[(s0>>16) & 0xFF] ^ table3[s1 >>> 24] ^ roundKeys[i+6];
          t4 = table0[s3 & 0xFF] ^ table1[(s0>>8) & 0xFF] ^ table2[(s1>>16) & 0xFF] ^ table3[s2 >>> 24] ^ roundKeys[i+7];
        }
        int s0 = table0[t1 & 0xFF] ^ table1[(t2>>8) & 0xFF] ^ table2[(t3>>16) & 0xFF] ^ table3[t4 >>> 24] ^ roundKeys[i];
        int s1 = table0[t2 & 0xFF] ^ table1[(t3>>8) & 0xFF] ^ table2[(t4>>16) & 0xFF] ^ table3[t1 >>> 24] ^ roundKeys[i+1];
        int s2 = table0[t3 & 0xFF] ^ table1[(t4>>8) & 0xFF] ^ table2[(t1>>16) & 0xFF] ^ table3[t2 >>> 24] ^ roundKeys[i+2];
        int s3 = table0[t4 & 0xFF] ^ table1[(t1>>8) & 0xFF] ^ table2[(t2>>16) & 0xFF] ^ table3[t3 >>> 24] ^ roundKeys[i+3];

        f1 = ((sbox[s0 & 0xFF] & 0xFF)) ^
          ((sbox[(s1>>8) & 0xFF] & 0xFF) << 8) ^
          ((sbox[(s2>>16) & 0xFF] & 0xFF) << 16) ^
          (sbox[s3 >>> 24] << 24) ^ roundKeys[i+4];
        f2 = ((sbox[s1 & 0xFF] & 0xFF)) ^
          ((sbox[(s2>>8) & 0xFF] & 0xFF) << 8) ^
          ((sbox[(s3>>16) & 0xFF] & 0xFF) << 16) ^
          (sbox[s0 >>> 24] << 24) ^ roundKeys[i+5];
        f3 = ((sbox[s2 & 0xFF] & 0xFF)) ^
          ((sbox[(s3>>8) & 0xFF] & 0xFF) << 8) ^
          ((sbox[(s0>>16) & 0xFF] & 0xFF) << 16) ^
          (sbox[s1 >>> 24] << 24) ^ roundKeys[i+6];
        f4 = ((sbox[s3 & 0xFF] & 0xFF)) ^
          ((sbox[(s0>>8) & 0xFF] & 0xFF) << 8) ^
          ((sbox[(s1>>16) & 0xFF] & 0xFF) << 16) ^
          (sbox[s2 >>> 24] << 24) ^ roundKeys[i+7];
      }

      switch (idx % 8) {
      case 0: chars[idx] ^= (f1 >> 16); break;
      case 1: chars[idx] ^= f1; break;
      case 2: chars[idx] ^= (f2 >> 16); break;
      case 3: chars[idx] ^= f2; break;
      case 4: chars[idx] ^= (f3 >> 16); break;
      case 5: chars[idx] ^= f3; break;
      case 6: chars[idx] ^= (f4 >> 16); break;
      case 7: chars[idx] ^= f4;
      }
    }
  
    return new String(chars);
  }

  /**
   * Searches the current stack for the frame whose class and method name
   * hash to the expected value and stores its depth in cipherTablesAlt[7].
   * decodeStringAlt seeds its key stream from the frame at that depth.
   */
  private static final void findCallerIndexAlt() {
    try {
      StackTraceElement[] stack = Thread.currentThread().getStackTrace();
      for (int i=1, length = stack.length; i < length; i++) {
        StringBuilder frame = new StringBuilder();
        frame.append(stack[i].getClassName())
            .append(stack[i].getMethodName());
        if (frame.toString().hashCode() == -1887001482) {
          cipherTablesAlt[7] = i;
          return;
        }
      }
    } catch (Exception e) {
      // the stack could not be inspected -- fall back to depth 3
      cipherTablesAlt[7] = 3;
    }
  }

  private static final int rotateWordRightAlt(int n, int bits) {
    return (n >>> bits) |
        (n << (32 - bits));
  }
}
