/*
 * Holds a tag with an id, display name, code name and its list of values, where each value also
 * links back to its parent tag. Both the tag and its values compare and hash by id alone, so
 * collections treat equal ids as the same entry.
 */
package com.sellelor.uc.biz.contact;

import java.io.Serializable;
import java.util.List;

public class HighLevelTag implements Serializable {
    public static final String TAG_DEPARTMENT = "tag_u_g_department";
    public static final String TAG_POSITION = "tag_u_g_position";
    public static final String TAG_REGION = "tag_u_g_region";

    public int id;
    public String name;
    public String code_name;
    public List<Value> valueList;

    @Override
    public int hashCode() {
        // Hashes from id alone, consistent with equals, which compares only id.
        return id + 31;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HighLevelTag && this.id == ((HighLevelTag) o).id;
    }

    /**
     * Non-static inner class, so each Value also keeps a hidden reference to the HighLevelTag that
     * created it, besides the explicit parent field.
     */
    public class Value implements Serializable {
        public int id;
        public String value;
        public HighLevelTag parent;

        @Override
        public int hashCode() {
            return id + 31;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Value && this.id == ((Value) o).id;
        }
    }
}
