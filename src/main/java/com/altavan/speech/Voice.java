/*
 * Holds a speech voice as a key, an optional sort string and a description. Equality and hashing
 * use the key only, while ordering uses the sort string.
 */
package com.altavan.speech;

public class Voice implements Comparable<Voice> {

    private String key;

    private String sort;

    private String descr;

    public Voice(String key) {
        this.key = key;
    }

    public Voice(String key, String descr) {
        this.key = key;
        this.descr = descr;
    }

    public Voice(String key, String sort, String descr) {
        this.key = key;
        this.sort = sort;
        this.descr = descr;
    }

    public String getKey() {
        return key;
    }

    public String getSort() {
        return sort;
    }

    public String getDescr() {
        return descr;
    }

    @Override
    public String toString() {
        // Null when built with the one-argument constructor.
        return descr;
    }

    @Override
    public int compareTo(Voice other) {
        if (this.sort != null && other.getSort() != null) {
            return this.sort.compareTo(other.getSort());
        } else {
            // When either sort string is null the voices compare equal, so a stable sort keeps
            // their existing order.
            return 0;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        // Accepts Voice and any subclass of it.
        if (!Voice.class.isAssignableFrom(other.getClass())) {
            return false;
        }
        final Voice otherVoice = (Voice) other;
        if (!this.key.equals(otherVoice.getKey())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Uses the key alone, matching equals; e.g. a key hashing to 7 gives 53*3 + 7 = 166, and a
        // null key gives 159.
        hash = 53 * hash + (this.key != null ? this.key.hashCode() : 0);
        return hash;
    }
}
