/*
 * Exposes a selected flag that callers can both read and set.
 */
package com.velvovik.library.data;

public interface Selectable {

    boolean isSelected();

    void setSelected(boolean selected);
}
