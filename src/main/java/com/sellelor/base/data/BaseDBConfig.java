package com.sellelor.base.data;

/**
 * 基础库数据库的建表语句
 */
public class BaseDBConfig {

    /**
     * 文件链接与本地路径对应表，同一链接只保留最新的一条记录
     */
    public static final String[] BASE_DB_INIT_SQL = {
            "CREATE TABLE IF NOT EXISTS file_summary_info ("
                    + "file_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "file_url TEXT UNIQUE, "
                    + "file_path TEXT, "
                    + "file_name TEXT, "
                    + "count INTEGER DEFAULT 0, "
                    + "file_suffix TEXT)"
    };
}
