package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Japanese message bundle. Keys and values are stored in an open-addressing hash table;
 * the string table is kept encoded and decoded by the helpers below.
 */
public class Messages_ja extends ResourceBundle {
  private static final Object[] table;
  private static final String[] encodedStrings;

  public static final String[] get_msgid_plural_table() {
    return new String[] { encodedStrings[165], encodedStrings[598], encodedStrings[311], encodedStrings[468], encodedStrings[498], encodedStrings[555], encodedStrings[261], encodedStrings[629] };
  }

  public Object lookup(String key) {
    int hash = key.hashCode() & 2147483647;
    // The table holds 689 key/value pairs, with keys at even indices and values right after them,
    // so the slot is doubled. The mask keeps the hash non-negative.
    int slot = hash % 689 << 1;
    Object entry = table[slot];
    if (entry == null) {
      return null;
    } else if (key.equals(entry)) {
      return table[slot + 1];
    } else {
      // Double hashing: probe with a fixed step until the key or an empty slot is found
      int step = (hash % 687) + 1 << 1;

      do {
        slot += step;
        if (slot >= 1378) {
          slot -= 1378;
        }

        entry = table[slot];
        if (entry == null) {
          return null;
        }
      } while (!key.equals(entry));

      return table[slot + 1];
    }
  }

  public Object handleGetObject(String key) throws MissingResourceException {
    Object found = this.lookup(key);
    // Plural entries are stored as String[], and only the first form is returned here.
    return (found != null && found instanceof String[] foundStrs) ? foundStrs[0] : found;
  }

  public Enumeration getKeys() {
    return new Enumeration() {
      private int idx;

      {
        String check = Messages_zh_CN.XmlUtilExa();
        this.idx = 0;

        while(this.idx < 1378 && Messages_ja.table[this.idx] == null) {
          this.idx += 2;
          if (check == null) {
            break;
          }
        }

      }

      public boolean hasMoreElements() {
        return this.idx < 1378;
      }

      public Object nextElement() {
        // Keys sit only at even indices. Skipping empty slots leaves idx at the next key or at
        // 1378.
        Object key = Messages_ja.table[this.idx];

        do {
          this.idx += 2;
        } while(this.idx < 1378 && Messages_ja.table[this.idx] == null);

        return key;
      }
    };
  }

  public static long pluralEval(long n) {
    return 0L;
  }

  public ResourceBundle getParent() {
    return this.parent;
  }

  private static char[] prepareKey(String text) {
    char[] chars = text.toCharArray();
    // A one-character input has its char XORed. An empty input throws
    // ArrayIndexOutOfBoundsException.
    if (chars.length < 2) {
      chars[0] = (char)(chars[0] ^ 6);
    }

    return chars;
  }

  private static String decodeString(int key, char[] text) {
    for(int index = 0; index < text.length; index++) {
      char current = text[index];
      int mask;
      switch (index % 7) {
        case 0:
          mask = 2;
          break;
        case 1:
          mask = 59;
          break;
        case 2:
          mask = 73;
          break;
        case 3:
          mask = 53;
          break;
        case 4:
          mask = 124;
          break;
        case 5:
          mask = 120;
          break;
        default:
          mask = 6;
          break;
      }

      // The mask repeats every 7 characters. The array is overwritten in place.
      text[index] = (char)(current ^ (key ^ mask));
    }

    return (new String(text)).intern();
  }
}
