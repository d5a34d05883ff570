/*
 * Forwards every log line from the cloud library to LogUtil at info level, keeping the library's
 * tag.
 */
package com.sellelor.uc.biz.yunku;

import com.sellelor.uc.base.log.LogUtil;
import com.velvovik.library.ILog;

/** 接收云库的log信息
 */
public class CloudLogListener implements ILog
{

	@Override
	public void log(String tag, String msg)
	{	
		LogUtil.i(tag, msg);
	}

}
