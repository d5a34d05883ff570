/*
 * Converts objects to and from byte arrays with standard Java serialization, and copies public
 * fields by name from one object to another by reflection. Errors are logged and reported as a
 * null or false result instead of being thrown.
 */
package com.sellelor.uc.base.util;

import com.sellelor.uc.base.log.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 序列化/反序列化工具
 * 主要用于序列化、反序列化类
 */
public class SerializableUtil {
	private static final String TAG = SerializableUtil.class.getSimpleName();

	private SerializableUtil(){
	}

	/**
	 * 序列化对象
	 */
	public static byte[] serialize(Object obj){
		byte[] bt = null;
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		try{
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			// Throws NotSerializableException if obj or anything it references is not
			// Serializable; that is caught below and null is returned.
			oos.writeObject(obj);
			bt = baos.toByteArray();
		} catch (Exception e){
			LogUtil.e(TAG, "serialize->exception: %s", e.getMessage());
		}
		finally{
			if (oos != null) {
				try {
					// Closing the object stream also closes the byte stream under it.
					oos.close();
				} catch (IOException e) {
				}
			}
		}
		return bt;
	}

	/**
	 * 反序列化对象
	 */
	public static Object deseralize(byte[] bt){
		Object obj = null;
		ObjectInputStream ois = null;
		try{
			ByteArrayInputStream bais = new ByteArrayInputStream(bt);
			ois = new ObjectInputStream(bais);
			// A null or malformed array, or a class missing at runtime, is logged and gives null.
			obj = ois.readObject();
		} catch (IOException e){
			LogUtil.e(TAG, "deserialize->exception: %s", e.getMessage());
		} catch (Exception e){
			LogUtil.e(TAG, "deserialize->exception: %s", e.getMessage());
		}
		finally {
			if(ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
				}
			}
		}
		return obj;
	}

	/**
	 * 从给定对象中提取所有公共属性, 然后赋值给另外的对象相同属性
	 */
	public static boolean setPublicPropertyValue(Object from, Object to){
		boolean result = true;
		if (from == null || to == null) {
			result = false;
			LogUtil.w(TAG, "setAttributeValue->invalid param from: %s, to: %s", from, to);
		}
		else {
			// getFields returns only public fields, including inherited ones, and each is looked
			// up by name on the target's class.
			Field[] fields = from.getClass().getFields();
			if (fields != null && fields.length > 0) {
				for (Field field : fields) {
					try {
						Field toField = to.getClass().getField(field.getName());
						// Static final target fields cannot be set, so they are skipped.
						if (Modifier.isStatic(toField.getModifiers()) && Modifier.isFinal(toField.getModifiers()))
							continue;
						Class<?> fromFType = field.getType();
						Class<?> toFType = toField.getType();
						// The types must be the same Class: int and Integer differ, so such a
						// field is logged and skipped while result stays true.
						if (toFType != fromFType)
							LogUtil.i(TAG, "setAttributeValue->field type not same, from: %s, to: %s", fromFType, toFType);
						else {
							// Primitives use the typed accessors; every other type copies the
							// reference, so both objects then share the same value object.
							if(fromFType == int.class){
								toField.setInt(to, field.getInt(from));
							}else if(fromFType == char.class){
								toField.setChar(to, field.getChar(from));
							}else if(fromFType == long.class){
								toField.setLong(to, field.getLong(from));
							}else if(fromFType == short.class){
								toField.setShort(to, field.getShort(from));
							}else if(fromFType == boolean.class){
								toField.setBoolean(to, field.getBoolean(from));
							}else if(fromFType == double.class){
								toField.setDouble(to, field.getDouble(from));
							}else if(fromFType == float.class){
								toField.setFloat(to, field.getFloat(from));
							}else if(fromFType == byte.class){
								toField.setByte(to, field.getByte(from));
							}else{
								toField.set(to, field.get(from));
							}
						}
					} catch (NoSuchFieldException e) {
						result = false;
						LogUtil.e(TAG, "setPublicPropertyValue->exception: %s", e.getMessage());
						// A missing target field or an access failure stops the loop and returns
						// false, but fields copied before it stay changed and later ones are not
						// copied.
						break;
					} catch (IllegalAccessException e) {
						result = false;
						LogUtil.e(TAG, "setPublicPropertyValue->exception: %s", e.getMessage());
						break;
					}
				}
			}
			else {
				// An object with no public fields counts as a failure.
				result = false;
				LogUtil.i(TAG, "setAttributeValue->no fields found in from object: %s", from);
			}
		}
		return result;
	}

}
