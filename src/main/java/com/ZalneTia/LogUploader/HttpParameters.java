/*
 * Keeps request parameters in two parallel lists, so index i in names always matches index i in
 * values. add, remove and clear each change both lists together. Duplicate names are allowed and
 * keep their order.
 */
package com.ZalneTia.LogUploader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ordered name/value pairs sent with a log upload request.
 */
public class HttpParameters {

    private final List<String> names = new ArrayList<String>();
    private final List<String> values = new ArrayList<String>();

    public void add(String name, String value) {
        names.add(name);
        values.add(value);
    }

    /**
     * Removes every pair with this name.
     */
    public void remove(String name) {
        // Walking backwards keeps the remaining indexes valid during removal; for example,
        // removing "a" from [a, b, a] deletes index 2, then index 0.
        for (int i = names.size() - 1; i >= 0; i--) {
            if (names.get(i).equals(name)) {
                names.remove(i);
                values.remove(i);
            }
        }
    }

    public void clear() {
        names.clear();
        values.clear();
    }

    public int size() {
        return names.size();
    }

    public String getName(int index) {
        return names.get(index);
    }

    public String getValue(int index) {
        return values.get(index);
    }

    /**
     * @return the first value with this name, or null
     */
    public String getValue(String name) {
        Iterator<String> it = names.iterator();
        // The counter moves with the iterator, so it gives the position of the same entry in
        // values.
        int i = 0;
        while (it.hasNext()) {
            if (it.next().equals(name)) {
                return values.get(i);
            }
            i++;
        }
        return null;
    }
}
