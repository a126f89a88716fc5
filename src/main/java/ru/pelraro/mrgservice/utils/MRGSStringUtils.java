/*
 * String helpers that treat null as empty instead of failing.
 */
package ru.pelraro.mrgservice.utils;

import java.util.Collection;
import java.util.Iterator;

public class MRGSStringUtils {

    public static boolean isEmpty(final CharSequence str) {
        // Only null or zero length counts; a string of spaces is not empty.
        return str == null || str.length() == 0;
    }

    /**
     * Puts the delimiter between elements only, so ["a","b","c"] with "," gives "a,b,c". A null or
     * empty collection gives "".
     */
    public static String join(final Collection<String> s, final String delimiter) {
        if (s == null) {
            return "";
        }
        final StringBuilder buffer = new StringBuilder();
        final Iterator<String> objectIterator = s.iterator();
        while (objectIterator.hasNext()) {
            buffer.append(objectIterator.next());
            if (objectIterator.hasNext()) {
                buffer.append(delimiter);
            }
        }
        return buffer.toString();
    }
}
