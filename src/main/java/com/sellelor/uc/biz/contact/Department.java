/*
 * Represents one organisation department with its parent id, member count and cache time.
 * Departments are equal when deptID matches, and that id is also the hash.
 */
package com.sellelor.uc.biz.contact;

import java.io.Serializable;

/**
 * 组织部门
 */
public class Department implements Serializable {

    private static final long serialVersionUID = 8837452090367405627L;

    public int deptID;
    public String deptName;
    public int parentID;
    public int totalNum;
    public long cacheTime;
    public boolean isBoss;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Department)) {
            return false;
        }
        return deptID == ((Department) o).deptID;
    }

    @Override
    public int hashCode() {
        return deptID;
    }
}
