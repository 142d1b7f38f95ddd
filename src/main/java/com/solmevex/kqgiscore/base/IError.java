/*
 * Shared integer status codes. Zero means no error, and each failure code listed here is a
 * negative constant, so a result below zero marks a failure.
 */
package com.solmevex.kqgiscore.base;

public interface IError {
	// ==============================================================================
	// # FUNCTION : 常量定义
	// ==============================================================================
	public static final int KQ_NOERROR        	 			= 0;
    public static final int KQ_ERROR_SDE_FOLDER_IS_NOT_EXIST   = -12059;
    public static final int KQ_ERROR_SDE_FILE_TYPE_INCORRECT   = -12055;
    public static final int KQ_ERROR_SDE_READ_FILE_FAILED      = -12052;
}
