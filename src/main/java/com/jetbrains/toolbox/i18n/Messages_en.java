/*
 * Holds an English message table for ResourceBundle lookups, with strings that are built once in
 * the static initializer. Each stored string is split into length-prefixed segments, and each
 * segment is turned back into text by an XOR pass. Decoded strings fill a ten-slot table of key
 * and value pairs, and lookup, handleGetObject and getKeys all read that table.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translated resources.
 */
public class Messages_en extends ResourceBundle
{
  private static final String[] strings;
  private static final Object[] table;
  static
  {
    String[] temp = new String[7];
    int offset = 0;
    // each segment is prefixed by its length, except the first whose length is given here
    String s = "";
    int length = s.length();
    // The char value of '$' is used as an int and gives the first segment's length.
    int segmentSize = '$';
    int pos = -1;
    while (true)
      {
        pos++;
        String seg = s.substring(pos, pos + segmentSize);
        // offset keeps counting across both loops, so the second string's segments follow the
        // first's in temp.
        temp[offset++] = decodeString(105, prepareChars(seg));
        // After a segment is read, pos rests on the next segment's length char; the loop stops
        // once pos reaches the end.
        if ((pos += segmentSize) >= length) break;
        segmentSize = s.charAt(pos);
      }
    s = "";
    length = s.length();
    segmentSize = '\u001a';
    pos = -1;
    while (true)
      {
        pos++;
        String seg = s.substring(pos, pos + segmentSize);
        temp[offset++] = decodeString(100, prepareChars(seg));
        if ((pos += segmentSize) >= length) break;
        segmentSize = s.charAt(pos);
      }
    strings = temp;
    // Keys sit at even slots and their values at the next odd slot; slots 4 to 7 stay null as
    // empty buckets.
    Object[] entries = new Object[10];
    entries[0] = "";
    entries[1] = strings[6];
    entries[2] = strings[2];
    entries[3] = strings[5];
    entries[8] = strings[1];
    // Slot 9 holds a two-string array; handleGetObject returns only its first element.
    entries[9] = new String[] {strings[4], strings[3]};
    table = entries;
  }

  private static char[] prepareChars(String src)
  {
    char[] temp = src.toCharArray();
    // A one-char segment has bit 0x20 flipped before it is decoded.
    if (temp.length < 2) temp[0] = (char) (temp[0] ^ 0x20);
    return temp;
  }

  private static String decodeString(int seed, char[] temp)
  {
    int length = temp.length;
    for (int i = 0; i < length; i++)
      {
        char c;
        switch (i % 7)
          {
            case 0:
            {
              c = 0x20;
              break;
            }
            case 1:
            {
              c = (char) 0x4A;
              break;
            }
            case 2:
            {
              c = (char) 0x17;
              break;
            }
            case 3:
            {
              c = (char) 0x0A;
              break;
            }
            case 4:
            {
              c = (char) 0x14;
              break;
            }
            case 5:
            {
              c = (char) 0x63;
              break;
            }
            default:
            {
              c = (char) 0x20;
              break;
            }
          }
        // The XOR key at each position is the i % 7 constant XORed with seed; position 6 uses the
        // default constant.
        temp[i] = (char) (((int) temp[i]) ^ (c ^ seed));
      }
    return new String(temp).intern();
  }

  /**
   * plural form index evaluation: 0 when n is 1, otherwise 1
   */
  public static long pluralEval(long n)
  {
    return (n != 1) ? (1) : 0;
  }

  public static final String[] get_msgid_plural_table()
  {
    return new String[] { strings[0] };
  }
  public Object lookup(String key)
  {
    Object value;
    // Each key gets exactly one probe: its masked hash modulo 5 is doubled into an even slot, so a
    // remainder of 3 checks slot 6 and returns slot 7.
    int idx = ((key.hashCode() & 0x7FFFFFFF) % 5) << 1;
    if ((value = table[idx]) != null && key.equals(value)) return table[idx+1];

    return null;

  }

  public Object handleGetObject(String key) throws MissingResourceException
  {
    Object value = lookup(key);
    return (value instanceof String[]) ? ((String[])value)[0] : value;
  }

  public Enumeration getKeys()
  {
    return new Enumeration()
    {
      private int idx;
      {
        String flag = Messages_zh_CN.controlFlag();
        idx = 0;
        // Skips leading null key slots, stepping two at a time.
        while (idx < 10 && table[idx] == null)
          {
            idx += 2;
            if (flag == null) continue;
          }
      }

      public boolean hasMoreElements()
      {
        return (idx < 10);
      }

      public Object nextElement()
      {
        Object key = table[idx];
        // Moves to the next non-null key; an index of 10 means the end.
        do idx+=2; while (idx < 10 && table[idx] == null);

        return key;
      }
    };
  }

  /**
   * @return the parent
   */
  public ResourceBundle getParent() {
    return parent;
  }
}
