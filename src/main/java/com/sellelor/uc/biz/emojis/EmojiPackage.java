/*
 * Plain serializable record for one emoji package and its list of EmojiItem entries.
 */
package com.sellelor.uc.biz.emojis;

import java.io.Serializable;
import java.util.List;

/**
 * 动态表情包
 */
public class EmojiPackage implements Serializable {

    private static final long serialVersionUID = 7446232871035934012L;

    public String packageId; // 表情包id
    public String logo; // 表情包图标路径
    public boolean isAsserts; // 是否为assets内置表情包
    public List<EmojiItem> items; // 表情列表
}
