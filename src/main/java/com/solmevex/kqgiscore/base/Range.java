package com.solmevex.kqgiscore.base;

/**
 * This class provides a class representation of integer ranges used for indexing into arrays and
 * sub ranges.
 * 
 */
public class Range {

    private int startIdx;
    private int endIdx;

    public Range(int lower, int upper) {

        // Rejects a negative start or an end before the start. An empty range (start == end) is
        // allowed.
        if (!(lower >= 0 && upper >= lower)) {
            throw new IllegalArgumentException(
                    "Invalid range, required that: 0 <= start <= end; start=" + lower + ", end="
                            + upper);
        }

        this.startIdx = lower;
        this.endIdx = upper;
    }

    public int lower() {
        return startIdx;
    }

    public int upper() {
        return endIdx;
    }

    public int length() {
        // Half-open style count: Range(2,5) gives 3.
        return endIdx - startIdx;
    }
}
