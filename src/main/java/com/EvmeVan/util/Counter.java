package com.EvmeVan.util;

/** Counts completions of parallel tasks; increment() says true once, when the last one is in. */
public class Counter {

    private final int total;
    private int count;

    public Counter(int total) {
        this.total = total;
    }

    public synchronized boolean increment() {
        count++;
        return count == total;
    }
}
