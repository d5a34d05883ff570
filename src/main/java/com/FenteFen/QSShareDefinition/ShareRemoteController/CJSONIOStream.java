/*
 * Converts between JSON text and Java objects through one lazily created Gson instance that all
 * callers share. Each conversion gets that instance from getGsonInstance and passes it, with the
 * input, to NBSGsonInstrumentation's fromJson or toJson. Parsing returns null for null or empty
 * text without calling Gson. The GT variants take a Type or use the runtime class.
 */
package com.FenteFen.QSShareDefinition.ShareRemoteController;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.lang.reflect.Type;

/*
 * JSON数据与实体的转换IO流类
 */
@NBSInstrumented
public final class CJSONIOStream
{	
	//Gson实例对象
	private static Gson s_clGson = null;


	/*
	 * 功能描述：序列化反向工程
	 * 输入参数：1. clJSONString->JSON序列字符串 2. clazzObject->转换实体类对象
	 * 输出参数：无
	 * 返回值：实体对象
	 */ 
	public static <ObjectType> ObjectType analyzeJSONString(String clJSONString, 
									Class<ObjectType> clazzObject)
	{
		// Stays null when the text is null or empty, so callers must check the result for null.
		ObjectType objResult = null;
		
		//从JSON流中获取对象
		if (null != clJSONString && !clJSONString.isEmpty())
		{
			//获取Gson的单例
			Gson clGson = getGsonInstance();
			
			//Json转换成实体对象
			if (null != clGson)
			{
				if (!(clGson instanceof Gson))
				{
					objResult = clGson.fromJson(clJSONString, clazzObject);
				}
				else
				{
					objResult = NBSGsonInstrumentation.fromJson((Gson) clGson, clJSONString, clazzObject);
				}
			}
		}
		
		return objResult;
	}
	
	
	/*
	 * 功能描述：序列化正向工程
	 * 输入参数：objSrc->待序列化的数据体
	 * 输出参数：无
	 * 返回值：JSON字符串
	 */ 
	public static String makeJSONString(Object objSrc)
	{
		//获取Gson的单例
		Gson clGson = getGsonInstance();
		
		//将指定类型的实例转换为其JSON字符串表示形式
		return (clGson != null)
				? (!(clGson instanceof Gson) ? clGson.toJson(objSrc)
						: NBSGsonInstrumentation.toJson((Gson) clGson, objSrc))
				: null;
	}

	/*
	 * 功能描述：按指定类型进行序列化反向工程
	 * 输入参数：1. clJSONString->JSON序列字符串 2. typeObject->转换实体类型
	 * 输出参数：无
	 * 返回值：实体对象
	 */
	public static Object analyzeJSONStringGT(String clJSONString,
										   Type typeObject)
	{
		// Unlike analyzeJSONString, this method also returns null when the target Type is null. A
		// Type, unlike a Class, can describe a parameterized target such as a list of a given
		// element class.
		Object objResult = null;

		//从JSON流中获取对象
		if (null != clJSONString && !clJSONString.isEmpty() &&
				null != typeObject)
		{
			//获取Gson的单例
			Gson clGson = getGsonInstance();

			//Json转换成实体对象
			if (null != clGson)
			{
				if (!(clGson instanceof Gson))
				{
					objResult = clGson.fromJson(clJSONString, typeObject);
				}
				else
				{
					objResult = NBSGsonInstrumentation.fromJson((Gson) clGson, clJSONString, typeObject);
				}
			}
		}

		return objResult;
	}


	/*
	 * 功能描述：序列化正向工程
	 * 输入参数：objSrc->待序列化的数据体
	 * 输出参数：无
	 * 返回值：JSON字符串
	 */
	public static <ObjectType> String makeJSONStringGT(ObjectType objSrc)
	{
		// A null source returns null here; makeJSONString has no such check.
		String clJSONString = null;
		if (null != objSrc)
		{
			//获取Gson的单例
			Gson clGson = getGsonInstance();

			//将指定类型的实例转换为其JSON字符串表示形式
			if (null != clGson)
			{

				// The runtime class drives serialization, not the type parameter, so a subclass
				// passed as its base type still has its own fields written.
				Type typeObject = objSrc.getClass();
				if(null != typeObject){
					if (!(clGson instanceof Gson))
					{
						clJSONString = clGson.toJson(objSrc, typeObject);
					}
					else
					{
						clJSONString = NBSGsonInstrumentation.toJson((Gson) clGson, objSrc, typeObject);
					}
				}

			}
		}
		return clJSONString;
	}

	
	/*
	 * 功能描述：获取Gson单例
	 */	
	public static Gson getGsonInstance()
	{
		//懒汉式
		if (null == s_clGson)
		{
			// The second null check inside the lock stops two threads that both saw null from each
			// creating and storing its own Gson.
			synchronized(CJSONIOStream.class)
			{
				if (null == s_clGson)
				{
					s_clGson = new Gson();
				}
			}
		}
		
		return s_clGson;
	}
	
	
	/*
	 * 功能描述：构造函数
	 */	
	private CJSONIOStream()
	{
		
	}
}
