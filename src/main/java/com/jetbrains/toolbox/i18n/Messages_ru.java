/*
 * Serves message lookups for a ResourceBundle from a static open-addressing hash table whose even
 * slots hold keys and whose following odd slots hold values. lookup probes it by double hashing,
 * handleGetObject hands back the first form of plural entries, and pluralEval picks a form index
 * for a count.
 */
package com.jetbrains.toolbox.i18n;

import java.util.MissingResourceException;

/** Extension to java.util.ResourceBundle */
public class Messages_ru extends java.util.ResourceBundle {

  private static final Object[] table;
  private static final String[] messages;

  static {
    table = new Object[1378];
    messages = new String[662];
  }

  public static final String[] get_msgid_plural_table () {
	  return new String[] { messages[161], messages[647], messages[635], messages[157], messages[372], messages[588], messages[375], messages[661] };
	}

  public java.lang.Object lookup (java.lang.String key) {
    // Clearing the sign bit keeps both remainders non-negative.
    int hashcode = key.hashCode() & 0x7fffffff;
    // At most 688 doubled is 1376, so idx + 1 stays inside the 1378-entry array.
    int idx = (hashcode % 689) << 1;
    java.lang.Object found = table[idx];
    if (found == null)
      return null;
    if (key.equals(found))
      return table[idx + 1];
    // The second hash gives an even step from 2 to 1374, so probing only ever lands on key slots.
    int incr = ((hashcode % 687) + 1) << 1;
    for (;;) {
      idx += incr;
      // 1378 is even, so wrapping keeps idx on a key slot.
      if (idx >= 1378)
        idx -= 1378;
      found = table[idx];
      if (found == null)
        return null;
      if (key.equals(found))
        return table[idx + 1];
    }
  }

  @Override
  public java.lang.Object handleGetObject (java.lang.String key) throws MissingResourceException {
    java.lang.Object found = lookup(key);
    // Plural entries are String arrays, and plain lookups see element 0.
    if ((found != null) && (found instanceof java.lang.String[])) {
      return ((java.lang.String[])found)[0];
    }
    return found;
  }

  @Override
  public java.util.Enumeration getKeys () {
    return new java.util.Enumeration() {
      private int idx;

      {
        String marker = Messages_zh_CN.XmlUtilExa();
        idx = 0;
        // Skips to the first occupied key slot; an empty table leaves idx at 1378, so
        // hasMoreElements is false at once.
        while (idx < 1378 && table[idx] == null) {
          idx += 2;
          if (marker == null)
            continue;
        }
      }

      @Override
      public boolean hasMoreElements () {
        return idx < 1378;
      }

      @Override
      public java.lang.Object nextElement () {
        java.lang.Object ret = table[idx];
        do
          idx += 2;
        while (idx < 1378 && table[idx] == null);
        return ret;
      }
    };
  }

  // Maps a count to the index of its plural form.
  public static long pluralEval (long n) {
    // For example, 21 gives 0, 3 gives 1, and 12 fails the second test because 12 % 100 lies in
    // 12..14, so it gives 2.
    return n % 10L == 1L && n % 100L != 11L ? 0
        : n % 10L >= 2L && n % 10L <= 4L && (n % 100L < 12L || n % 100L > 14L) ? 1
        : n % 10L != 0L && (n % 10L < 5L || n % 10L > 9L) && (n % 100L < 11L || n % 100L > 14L) ? 3 : 2;
  }

  public java.util.ResourceBundle getParent () {
    return parent;
  }

  // Converts an encoded string to chars; single-char strings get an extra mask.
  private static char[] unmaskChars (String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x14;
    }
    return chars;
  }

  // Decodes the chars in place with the given key and a 7-step mask cycle.
  private static String decodeString (int key, char[] chars) {
    for (int pos = 0; pos < chars.length; pos++) {
      int mask;
      switch (pos % 7) {
        case 0:
          mask = 109;
          break;
        case 1:
          mask = 85;
          break;
        case 2:
          mask = 10;
          break;
        case 3:
          mask = 31;
          break;
        case 4:
          mask = 68;
          break;
        case 5:
          mask = 33;
          break;
        default:
          mask = 20;
          break;
      }
      // Each char is XORed with the key and a mask that repeats every seven positions.
      chars[pos] = (char) (chars[pos] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
}
