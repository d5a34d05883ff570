package com.sellelor.base.local;

/**
 * 封装通用错误码
 */
public class CommonErrCode {
	/**
	 * 业务执行成功
	 */
	public static final int CODE_SUCCESS = 0;
	
	/**
	 * 业务执行失败
	 */
	public static final int CODE_FAILURE = -1;
	
	/**
	 * 传入/解析参数错误
	 */
	public static final int CODE_PARAM_ERROR = 11;
	
	/**
	 * 磁盘空间不足
	 */
	public static final int CODE_DISK_NO_SPACE_ERROR = 150;
	
	/**
	 * SDCard不存在
	 */
	public static final int CODE_SDCARD_NOTFOUND_ERROR = 151;
	
	/**
	 * 文件不存在
	 */
	public static final int CODE_FILE_NOTFOUND_ERROR = 152;
	
	/**
	 * 网络不可用
	 */
	public static final int CODE_NO_NETWORK_ERROR = 170;
	
	/**
	 * 网络连接错误
	 */
	public static final int CODE_NETWORK_CONNECT_ERROR = 171;
	
	/**
	 * 网络连接超时
	 */
	public static final int CODE_RESPONSE_TIMEOUT = 172;
	
	/**
	 * 网络服务器无响应/响应错误
	 */
	public static final int CODE_SERVER_RESPONSE_ERROR = 173;
	
	/**
	 * JSON数据解析错误
	 */
	public static final int CODE_JSON_PARSE_ERROR = 174;
	
	/**
	 * 服务器响应错误(服务器端的错误，如500，404等)
	 */
	public static final int CODE_HTTP_RESPONSE_ERROR = 178;
	
	/**
	 * 查询失败
	 */
	public static final int CODE_LOCAL_QUERY_FAILED = 600;
	
	/**
	 * 无法连接至本地数据库
	 */
	public static final int CODE_LOCAL_DB_CONNECT_FAILED = 602;
	
	/**
	 * 本地数据库操作失败
	 */
	public static final int CODE_LOCAL_DB_OPERATE_FAILED = 603;
	
	/**
	 * 本地数据为空，无法进行增删改查操作等
	 */
	public static final int CODE_LOCAL_DATA_EMPTY = 604;
	
	/**
	 * 本地不支持此操作
	 */
	public static final int CODE_LOCAL_NOT_SUPPORT_OPERATION = 605;
	
	/**
	 * 本地数据不存在
	 */
	public static final int CODE_LOCAL_DATA_NOT_EXIST = 606;
	
	/**
	 * 本地数据存在冲突，无法进行插入操作等
	 */
	public static final int CODE_LOCAL_DATA_CONFLICT = 607;
	
	/**
	 * 数据库操作发生异常
	 */
	public static final int CODE_LOCAL_SQL_EXCEPTION = 601;
}
