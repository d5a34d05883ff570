// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// a fixed-size array handed to the engine.
package com.tang.gnettangsdk;

public class intArray {
    private final long[] items;

    public intArray(int nelements) {
        items = new long[nelements];
    }

    public long getitem(int index) {
        return items[index];
    }

    public void setitem(int index, long value) {
        items[index] = value;
    }

    public int size() {
        return items.length;
    }

    public intArray cast() {
        return this;
    }
}
