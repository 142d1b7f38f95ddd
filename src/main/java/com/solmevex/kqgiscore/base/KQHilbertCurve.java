/*
 * Converts between cells of a square n-by-n grid and their positions along a Hilbert curve, in
 * both directions. code reads the coordinate bits from the highest level down. decode rebuilds
 * them from the lowest level up. At each level both methods rotate or mirror the frame whenever
 * the y bit is 0, so that neighbouring cells stay neighbours along the curve.
 */
package com.solmevex.kqgiscore.base;

/**
 * 希尔伯特曲线
 */

public class KQHilbertCurve {
    /**
     * 函数处理:
     * XY转换为系数
     * *@param[in]  n 希尔伯特曲线的扩展次方，如:4阶2次
     * *@param[in]  x x坐标
     * *@param[in]  y y坐标
     * *@return 返回希尔伯特曲线系数D
     */
    public static long code(long n, long x, long y)
    {
        long s = 0;
        long d = 0;
        // s is the current bit level, starting at half the side, so n is taken as a power of two.
        // For example, n=2, x=1, y=0 runs only s=1: rx=1, ry=0, d=3.
        for (s = n / 2; s > 0; s /= 2)
        {
            long rx = ((x & s) > 0) ? 1 : 0;
            long ry = ((y & s) > 0) ? 1 : 0;
            // (3*rx)^ry gives the quadrant's rank along the curve: (0,0)->0, (0,1)->1, (1,1)->2,
            // (1,0)->3. Each rank skips s*s cells.
            d += s * s * ((3 * rx) ^ ry);
            if (ry == 0)
            {
                if (rx == 1)
                {
                    x = n - 1 - x;
                    y = n - 1 - y;
                }
                //Swap x & y
                long temp = x;
                x = y;
                y = temp;
            }
        }
        return d;
    }


    /**
     * *函数处理:
     * 系数转换为XY
     * *@param[in]  n 希尔伯特曲线的扩展因子，如:4阶2次
     * *@param[in]  nCode 希尔伯特曲线系数
     * *@param[out]  xy x，y坐标
     */
    public static boolean decode(long n, long nCode, Pair<Integer, Integer> xy)
    {
        if(xy == null) {
            return false;
        }
        long t = nCode;
        xy.set(0, 0);

        long x = 0;
        long y = 0;
        // t/2 and t^rx recover rx and ry from the two lowest bits of t. For n=2 and code 3, this
        // gives rx=1 and ry=0, and the swap yields (1,0), matching code.
        for (long s = 1; s < n; s *= 2)
        {
            long rx = 1 & t / 2;
            long ry = 1 & (t ^ rx);
            if (ry == 0)
            {

                if (rx == 1)
                {
                    x = s - 1 - x;
                    y = s - 1 - y;
                }
                //Swap x & y
                long temp = x;
                x = y;
                y = temp;
            }
            x += s * rx;
            y += s * ry;
            t /= 4;
        }

        // The coordinates are narrowed to int here, so grids wider than the int range do not
        // round-trip.
        xy.set((int)x, (int)y);
        return true;
    }
}
