/*
 * Null-tolerant checks and copies for int and long arrays; each method that changes content
 * returns a new array and leaves its input as it was.
 */
package com.sellelor.base.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 数字数组工具类
 */
public class NumberUtil {

	public static boolean isEmpty(long[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(int[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/**
	 * Linear scan; a null array contains nothing.
	 */
	public static boolean contains(long[] array, long value) {
		if (array == null) {
			return false;
		}
		for (long item : array) {
			if (item == value) {
				return true;
			}
		}
		return false;
	}

	public static boolean contains(int[] array, int value) {
		if (array == null) {
			return false;
		}
		for (int item : array) {
			if (item == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 数组末尾添加元素，返回新数组
	 */
	public static long[] addElement(long[] array, long value) {
		// A null array is treated as empty, giving a one-element array.
		if (array == null) {
			return new long[]{value};
		}
		long[] result = new long[array.length + 1];
		System.arraycopy(array, 0, result, 0, array.length);
		result[array.length] = value;
		return result;
	}

	/**
	 * 删除数组中所有等于value的元素，返回新数组
	 */
	public static long[] removeElement(long[] array, long value) {
		if (array == null) {
			return null;
		}
		// Counts the kept elements first so the result is sized exactly, e.g. [1,2,1,3] without 1
		// gives [2,3]; if every element matches, the result is empty, not null.
		int count = 0;
		for (long item : array) {
			if (item != value) {
				count++;
			}
		}
		long[] result = new long[count];
		int index = 0;
		for (long item : array) {
			if (item != value) {
				result[index++] = item;
			}
		}
		return result;
	}

	/**
	 * 合并两个数组并去重
	 */
	public static long[] merge(long[] array1, long[] array2) {
		// LinkedHashSet drops repeats but keeps first-seen order, e.g. [3,1] and [1,2] give
		// [3,1,2]; two nulls give an empty array.
		Set<Long> set = new LinkedHashSet<Long>();
		if (array1 != null) {
			for (long item : array1) {
				set.add(item);
			}
		}
		if (array2 != null) {
			for (long item : array2) {
				set.add(item);
			}
		}
		long[] result = new long[set.size()];
		int index = 0;
		for (Long item : set) {
			result[index++] = item;
		}
		return result;
	}

	public static long[] intToLong(int[] array) {
		if (array == null) {
			return null;
		}
		long[] result = new long[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	public static int[] longToInt(long[] array) {
		if (array == null) {
			return null;
		}
		int[] result = new int[array.length];
		for (int i = 0; i < array.length; i++) {
			// The cast keeps only the low 32 bits, so values outside int range change.
			result[i] = (int) array[i];
		}
		return result;
	}
}
