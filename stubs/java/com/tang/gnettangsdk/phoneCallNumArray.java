// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// a fixed-size array handed to the engine.
package com.tang.gnettangsdk;

public class phoneCallNumArray {
    private final PhoneCallNum[] items;

    public phoneCallNumArray(int nelements) {
        items = new PhoneCallNum[nelements];
    }

    public PhoneCallNum getitem(int index) {
        return items[index];
    }

    public void setitem(int index, PhoneCallNum value) {
        items[index] = value;
    }

    public int size() {
        return items.length;
    }

    public phoneCallNumArray cast() {
        return this;
    }
}
