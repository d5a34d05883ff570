/*
 * Holds which set of contacts a search covers, defaulting to SCOPE_ALL.
 */
package com.sellelor.uc.biz.contact;

import java.io.Serializable;

/**
 * 联系人搜索范围
 */
public class ContacterScope implements Serializable {

    private static final long serialVersionUID = -2880315930714463425L;

    public static final int SCOPE_ALL = 0;
    public static final int SCOPE_ORGANIZATION = 1;
    public static final int SCOPE_MY_CONTACTER = 2;

    public int scope = SCOPE_ALL;
}
