package com.solmevex.kqgiscore.base;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KQMath {
    public static final double PI = 3.141592653589793;
    public static final double FLT_EPSILON = 1.1920928955078125e-07;

    // ==============================================================================
    // # FUNCTION :
    // ==============================================================================
    /**
     * Return longing power of a number.
     *
     * @param base
     *        	底数
     * @param exp
     *        	指数
     * @return 幂计算后结果
     */
    public static long pow(int base, int exp) {
        // Exponentiation by squaring, squaring in a long so results that fit a long come out
        // right; a negative exp never reaches zero under >>= and loops forever.
        long result = 1;
        long lBase = base;
        while (exp != 0) {
            if ((exp & 1) == 1) {
                result *= lBase;
            }
            exp >>= 1;
            lBase *= lBase;
        }
        return result;
    }

    /**
     * 使用默认精度判断两个值是否相同
     *
     * @param v1
     *            :值1
     * @param v2
     *            :值2
     * @return 相等返回true
     */
    public static boolean equal(double v1, double v2) {
        // Fixed absolute tolerance, so it is too coarse for tiny magnitudes and too strict for
        // large ones.
        double EPSILON = 0.000001;
        return equal(v1, v2, EPSILON);
    }

    /**
     * 判断两个值大小是否相同
     *
     * @param v1
     *            :值1
     * @param v2
     *            :值2
     * @param epsilon
     *            :比较精度
     * @return 相等返回true
     */
    public static boolean equal(double v1, double v2, double epsilon) {
        return (Math.abs(v1 - v2) <= epsilon);
    }

    /**
     * C++实现的是通过函数DBL_MAX来判断
     *
     * @return 检测结果:True->浮点数是无限的.
     */
    public static boolean isInf(double f) {
        return Double.isInfinite(f);
    }

    /**
     * 保留数，双精度浮点数格式化
     *
     * @param number
     *            :原始数
     * @param places
     *            :需要几位小数
     * @return 格式化后的浮点数
     */
    public static double round(double number, int places) {
        // Works on the absolute value and restores the sign, so halves round away from zero. For
        // example -2.345 at 2 places gives -2.35, not -2.34.
        double m = (number < 0) ? -1 : 1;
        // Large places values can make number*scaleFactor exceed the long range of Math.round,
        // which then saturates.
        double scaleFactor = Math.pow(10, places);
        number *= m;
        return (Math.round(number * scaleFactor) / scaleFactor) * m;
    }

    /**
     * 在小端机子上，读入和写出都是用Little-Endian的方式存储.int整数转化为byte c++ macro code:
     * #define int_to_bytearray(vec, offs, x) \ (vec)[offs] = 0xff & (x);\
     * (vec)[offs+1] = 0xff & ((x)>>8);\ (vec)[offs+2] = 0xff & ((x)>>16);\
     * (vec)[offs+3] = 0xff & ((x)>>24);
     */
    public static byte[] intToByteArray(int value) {
        ByteBuffer buff = ByteBuffer.allocate(4);

        // Little-endian byte order: 1 becomes {1,0,0,0}.
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putInt(value);
        return buff.array();
    }

    /**
     * 在小端机子上，读入和写出都是用Little-Endian的方式存储.long整数转化为byte c++ macro
     * code:#define long_to_bytearray(vec, offs, x) \ (vec)[offs] =
     * 0xff & (x);\ (vec)[offs+1] = 0xff & ((x)>>8);\ (vec)[offs+2] =
     * 0xff & ((x)>>16);\ (vec)[offs+3] = 0xff & ((x)>>24);\ (vec)[offs+4] =
     * 0xff & ((x)>>32);\ (vec)[offs+5] = 0xff & ((x)>>40);\ (vec)[offs+6]
     * = 0xff & ((x)>>48);\ (vec)[offs+7] = 0xff & ((x)>>56);
     */
    public static byte[] longToByteArray(long value) {
        ByteBuffer buff = ByteBuffer.allocate(8);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putLong(value);
        return buff.array();
    }

    /**
     *函数处理:byte数据按小端方式转化为int整数
     *@param[in]  bytes 数据
     *@return 返回int数据
     */
    public static int byteArrayToInt(byte[] bytes) {
        return byteArrayToInteger(bytes, 0, true);
    }

    /**
     * byte整数转化为int 在小端机子上，读入和写出都是用little-endian的方式存储.
     */
    public static int byteArrayToInteger(final byte[] bytes, int offs, boolean sign) {
        // Needs at least offs+4 bytes or ByteBuffer throws. With sign false the default big-endian
        // order is used, so the flag selects byte order, not signedness.
        ByteBuffer bb = ByteBuffer.wrap(bytes, offs, 4);
        if (sign)
            bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    /**
     * byte流转能存long整数
     *@param inBuff 输入数据
     *@param offs 偏移量
     *@param sign 是否能符号，true为小端，false为大端
     *@return 返回long整数
     */
    public static long byteArrayToLong(final byte[] inBuff, int offs, boolean sign) {
        // Same rule as byteArrayToInteger: true means little-endian, and offs+8 bytes are
        // required.
        ByteBuffer bb = ByteBuffer.wrap(inBuff, offs, 8);
        if (sign)
            bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getLong();
    }

    /**
     * byte按小端方式转化为long
     *@param bytes 		输入数据
     *@return 返回long
     */
    public static long byteArrayToLong(byte[] bytes) {
        return byteArrayToLong(bytes, 0, true);
    }

}
