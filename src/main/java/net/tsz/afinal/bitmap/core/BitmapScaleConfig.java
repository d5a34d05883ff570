/*
 * Holds public, unchecked size limits plus a scale mode and an alignment, with two enums that each
 * turn a case-insensitive text setting into a constant.
 */
package net.tsz.afinal.bitmap.core;

/**
 * 缩放参数的配置
 * 
 * @param maxWidth
 *            宽的最大值
 * @param maxHeight
 *            高的最大值
 * @param scaleType
 *            类型 original 原始图 fitWidth 等比长 fitHeight等比高
 * @param alignType
 *            默认值 居中
 * */
public class BitmapScaleConfig {
	public int maxWidth;
	public int maxHeight;
	public ScaleType scaleType;
	public AlignType alignType;

	public enum ScaleType {
		DEFAULT(0), WIDTH(1), HEIGHT(2), ORIGINAL(3), AUTO(4);
		/**
		 * The number is fixed per constant in its declaration, so reordering the constants leaves
		 * getValue results unchanged.
		 */
		int value;

		ScaleType(int val) {
			this.value = val;
		}

		public int getValue() {
			return this.value;
		}

		/**
		 * Null or unknown text such as "fit" falls through to AUTO, so DEFAULT is never produced
		 * from a string.
		 */
		public static ScaleType build(String value) {
			if (value != null) {
				if ("original".equalsIgnoreCase(value)) {
					return ORIGINAL;
				} else if ("fitWidth".equalsIgnoreCase(value)) {
					return WIDTH;
				} else if ("fitHeight".equalsIgnoreCase(value)) {
					return HEIGHT;
				}
			}
			return AUTO;
		}
	}

	public enum AlignType {
		LEFT(0), CENTER(1), RIGHT(2);
		int value;

		AlignType(int val) {
			this.value = val;
		}

		public int getValue() {
			return this.value;
		}

		/**
		 * Null or unknown text such as "top" falls back to CENTER.
		 */
		public static AlignType build(String value) {
			if (value != null) {
				if ("left".equalsIgnoreCase(value)) {
					return LEFT;
				} else if ("right".equalsIgnoreCase(value)) {
					return RIGHT;
				}
			}
			return CENTER;
		}
	}

}
