/*
 * Comparator for natural ordering: each string is split into runs of ASCII digits and runs of
 * other characters, compared pair by pair, with digit runs compared by numeric value and other
 * runs by the wrapped comparator, which ignores case by default. If every pair ties and both
 * strings end together, the whole strings are compared with the wrapped comparator as a tie-break,
 * so names that differ only in leading zeros or case still get a fixed order.
 */
package com.zalvono.DSfile.item;

import java.util.Comparator;

public class AlphanumComparator implements Comparator<String> {
    private static class NaturalComparator implements Comparator<String> {
        public int compare(String s1, String s2) {
            return s1.compareToIgnoreCase(s2);
        }
    }

    private Comparator<String> comparator = new NaturalComparator();

    public AlphanumComparator() {}

    public AlphanumComparator(Comparator<String> comparator) {
        this.comparator = comparator;
    }
    /**
     * Returns the longest run starting at marker that is either all digits or all non-digits,
     * depending on its first character; marker is a local copy, so the caller advances by the
     * chunk length, and marker must be below slength.
     */
    private final String getChunk(String s, int slength, int marker) {
        StringBuilder chunk = new StringBuilder();
        char c = s.charAt(marker);
        chunk.append(c);
        marker++;
        if (isDigit(c)) {
            while (marker < slength) {
                c = s.charAt(marker);
                if (!isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        } else {
            while (marker < slength) {
                c = s.charAt(marker);
                if (isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        }
        return chunk.toString();
    }

    /**
     * Strips leading zeros so digit runs can be compared by length: "0070" gives "70" and "000"
     * gives an empty string.
     */
    private String getNonZeroStartNumber(String numberStr){
        int length = numberStr.length();
        int i = 0;
        while(i < length && numberStr.charAt(i) == '0'){
            i++;
        }
        return numberStr.substring(i);
    }
    public int compare(String s1, String s2) {

        // Example with the default comparator: "a007" against "a7" ties here because "007" and "7"
        // both become "7", so compareToIgnoreCase decides, and "a007" comes first because '0'
        // precedes '7'.
        int result = comparePrimary(s1,s2);
        if (result == 0)
            return comparator.compare(s1, s2);
        else
            return result;
    }

    private int comparePrimary(String s1, String s2){
        if (s1 == null || s2 == null) {
            return 0;
        }
        int s1L = s1.length();
        int s2L = s2.length();
        int marker1 = 0;
        int marker2 = 0;

        while (marker1 < s1L && marker2 < s2L) {
            String chunk1 = getChunk(s1, s1L, marker1);
            marker1 += chunk1.length();
            String chunk2 = getChunk(s2, s2L, marker2);
            marker2 += chunk2.length();

            int result = 0;

            // If both chunks contain numeric characters, sort them numerically
            if (isDigit(chunk1.charAt(0)) && isDigit(chunk2.charAt(0))) {
                String n1 = getNonZeroStartNumber(chunk1);
                String n2 = getNonZeroStartNumber(chunk2);

                // A longer stripped number is larger, and equal lengths are compared digit by
                // digit, so runs of any length work without parsing or overflow; "2" against "10"
                // gives 1 - 2 = -1.
                result = n1.length() - n2.length();
                if(result == 0){
                    for (int i = 0; i < n1.length(); i++) {
                        result = n1.charAt(i) - n2.charAt(i);
                        if (result != 0)
                            break;
                    }
                }
            } else {
                // Also handles a digit run paired with a text run, which are then compared as
                // text.
                result = comparator.compare(chunk1, chunk2);
            }
            if (result != 0)
                return result;
        }
        // When one string runs out of chunks first, it sorts first, e.g.
        // "file" before "file2".
        if (marker1 < s1L)
            return 1;
        if (marker2 < s2L)
            return -1;
        return 0;
    }

    private final boolean isDigit(char c) {
        return (c >= '0' && c <= '9');
    }
}
