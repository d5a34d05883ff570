// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// a fixed-size array handed to the engine.
package com.tang.gnettangsdk;

public class CameraInfoArray {
    private final CameraInfo[] items;

    public CameraInfoArray(int nelements) {
        items = new CameraInfo[nelements];
    }

    public CameraInfo getitem(int index) {
        return items[index];
    }

    public void setitem(int index, CameraInfo value) {
        items[index] = value;
    }

    public int size() {
        return items.length;
    }

    public CameraInfoArray cast() {
        return this;
    }
}
