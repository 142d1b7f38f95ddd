/*
 * Contract for converting between enum objects and their integer ordinals.
 */
package com.solmevex.kqgiscore.base;

public interface EnumInterface <T> {
	/** * 根据序号得到枚举对象 */
	T toEnum(int ordinal);

	/** * 取得枚举对象序列号 */
	int valueOf();

}
