/*
 * Serves a zh_CN message bundle from a fixed static table of keys and values, found by double
 * hashing, alongside a parallel array of encoded strings. handleGetObject goes through lookup, and
 * getKeys scans the same shared table directly, while static accessors read and set two string
 * fields. decodeString reverses a position-keyed XOR over a character array and interns the
 * result.
 */
package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_zh_CN extends ResourceBundle {
    // Open-addressed hash table of alternating keys and values
    private static final Object[] table;
    private static String XmlUtilExa;
    private static String controlFlag;
    private static final String[] encodedStrings;

    static {
        // The 1378 slots hold 689 key/value pairs, with each key at an even index and its value in
        // the slot right after it.
        table = new Object[1378];
        encodedStrings = new String[609];
    }

    /**
     * Returns a fresh eight-element array picked from encodedStrings in a fixed index order; when
     * ApplicationHandler.XmlUtilExa() is null it also stores a fixed value in the static
     * XmlUtilExa field.
     */
    public static final String[] get_msgid_plural_table() {
        XmlUtilExa();
        String[] result = new String[] {
            Messages_zh_CN.encodedStrings[608],
            Messages_zh_CN.encodedStrings[385],
            Messages_zh_CN.encodedStrings[23],
            Messages_zh_CN.encodedStrings[16],
            Messages_zh_CN.encodedStrings[322],
            Messages_zh_CN.encodedStrings[14],
            Messages_zh_CN.encodedStrings[534],
            Messages_zh_CN.encodedStrings[69],
        };
        if (ApplicationHandler.XmlUtilExa() == null) {
            XmlUtilExa("UFlamc");
        }
        return result;
    }

    // Double-hashing probe over the key/value table
    public Object lookup(String key) {
        int hash_val = key.hashCode() & 0x7fffffff;
        // The first probe always lands on an even slot; for example a hash of 700 gives 700 % 689
        // = 11, so idx 22.
        int idx = (hash_val % 689) << 1;
        Object found = table[idx];
        if (found == null)
            return null;
        if (key.equals(found))
            return table[idx + 1];
        // The step is even and never zero, so probes stay on key slots; for hash 700 it is (1 +
        // 13) * 2 = 28, moving from 22 to 50, and wrapping back past 1378. An empty slot ends the
        // search with null.
        int hash_val2 = (1 + (hash_val % 687)) << 1;
        for (;;) {
            idx += hash_val2;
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
    public Object handleGetObject(String key) throws MissingResourceException {
        Object o = lookup(key);
        // Array values yield their first element, so plain get calls see a single string.
        return (o instanceof String[] ? ((String[]) o)[0] : o);
    }

    @Override
    public Enumeration getKeys() {
        return new Enumeration() {
            private int idx = 0;
            {
                String state = Messages_zh_CN.XmlUtilExa();
                // Advances to the first occupied key slot, stepping by two so value slots are
                // never read as keys.
                while (idx < 1378 && table[idx] == null) {
                    idx += 2;
                    if (state == null)
                        continue;
                }
            }
            @Override
            public boolean hasMoreElements() {
                return (idx < 1378);
            }
            @Override
            public Object nextElement() {
                // Returns the current key, then moves idx to the next occupied key slot or to 1378
                // or beyond, which makes hasMoreElements false.
                Object key = table[idx];
                do
                    idx += 2;
                while (idx < 1378 && table[idx] == null);
                return key;
            }
        };
    }

    /**
     * Ignores n and returns 0 for every input.
     */
    public static long pluralEval(long n) {
        return 0;
    }

    public ResourceBundle getParent() {
        return parent;
    }

    public static void XmlUtilExa(String value) {
        XmlUtilExa = value;
    }

    public static String XmlUtilExa() {
        return XmlUtilExa;
    }

    public static String controlFlag() {
        return controlFlag;
    }

    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x48;
        }
        return chars;
    }

    /**
     * Each char is XORed with start and a constant chosen by its position modulo 7, so the same
     * start and array always give the same interned string.
     */
    private static String decodeString(int start, char[] chars) {
        for (int i = 0;; i++) {
            if (chars.length <= i)
                return new String(chars).intern();

            switch (i % 7) {
                case 0:
                    chars[i] = (char) (chars[i] ^ start ^ 0x60);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ start ^ 0x24);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ start ^ 0x04);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ start ^ 0x61);
                    break;
                case 4:
                    chars[i] = (char) (chars[i] ^ start ^ 0x7a);
                    break;
                case 5:
                    chars[i] = (char) (chars[i] ^ start ^ 0x5d);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ start ^ 0x48);
                    break;
            }
        }
    }
}
