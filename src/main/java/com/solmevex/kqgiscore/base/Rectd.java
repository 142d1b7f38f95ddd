/*
 * Axis-aligned rectangle stored as four public doubles, with some operations that change it in
 * place and others that return a new rectangle. It counts as valid when min does not exceed max on
 * both axes. The no-argument constructor and setInvalid store min 0 and max -1 as the empty
 * marker. union and combineExtentWith treat an invalid rectangle as empty and simply adopt the
 * other input, while scale, grow and buffer assert and then leave it unchanged. equals(Rectd)
 * compares with an absolute tolerance; equals(Object) and hashCode compare exactly.
 */
package com.solmevex.kqgiscore.base;

/**
 * 索引矩形,双精度数据
 */

public final class Rectd extends KQObject {
    /**
     * The fields are public and no setter enforces min <= max, so any writer can make the
     * rectangle invalid.
     */
    public double m_minX;
    public double m_minY;
    public double m_maxX;
    public double m_maxY;

    /**
     * 无参数时，初始化为一个无效范围
     */
    public Rectd() {
            // Because max (-1) is below min (0), isValid fails, and union or combineExtentWith
            // then take the other rectangle or point as their first content.
            m_minX = 0.0;
            m_minY = 0.0;
            m_maxX = -1.0;
            m_maxY = -1.0;
    }

    public Rectd(double minX, double minY, double maxX, double maxY)  {
            this.m_minX = minX;
            this.m_minY = minY;
            this.m_maxX = maxX;
            this.m_maxY = maxY;
    }

    /**
     * A null argument leaves all four fields at 0, which gives a valid rectangle that is a single
     * point at the origin, not an invalid one.
     */
    public Rectd(Rectd rect) {
        set(rect);
    }

    /**
     * The points are not sorted, so a min point that lies above or to the right of the max point
     * yields an invalid rectangle unless normalize is called.
     */
    public Rectd(PointF pntMin, PointF pntMax) {
        this.m_minX = pntMin.getX();
        this.m_minY = pntMin.getY();
        this.m_maxX = pntMax.getX();
        this.m_maxY = pntMax.getY();
    }


    public double xMin() {
        return m_minX;
    }


    public double yMin() {
        return m_minY;
    }


    public double xMax() {
        return m_maxX;
    }


    public double yMax() {
        return m_maxY;
    }

    public void set(double minX, double minY, double maxX, double maxY) {
        this.m_minX = minX;
        this.m_minY = minY;
        this.m_maxX = maxX;
        this.m_maxY = maxY;
    }
    /**
     * 重置范围
     */
    public void set(Rectd rect) {
        // A null rectangle is ignored and the current bounds are kept.
        if (rect != null)
        {
                this.m_minX = rect.m_minX;
                this.m_minY = rect.m_minY;
                this.m_maxX = rect.m_maxX;
                this.m_maxY = rect.m_maxY;
        }
    }

    public void setMinx(double minx) {
        this.m_minX = minx;
    }

    public void setMaxx(double maxx) {
        this.m_maxX = maxx;
    }

    public void setMiny(double miny) {
        this.m_minY = miny;
    }

    public void setMaxy(double maxy) {
        this.m_maxY = maxy;
    }

    /** 矩形中心点与宽高设置矩形 */
    void setRectCenter(
            PointF center, /// < Point at center of rect
            double width, /// < Width, in map units, of rect
            double height) /// < Height, in map units, of rect
    {
        setRectCenter(center.getX(), center.getY(), width, height);
    }

    /** 矩形中心点与宽高设置矩形 */
    void setRectCenter(double center_x, /// < x ordinate of point at center
                                                                            /// of rect
            double center_y, /// < y ordinate of point at center of rect
            double width, /// < Width, in map units, of rect
            double height) /// < Height, in map units, of rect
    {
            // For example, center (10,20) with width 4 and height 2 gives (8,19)-(12,21); a
            // negative width or height produces an invalid rectangle.
            double half_width = width / 2.0;
            double half_height = height / 2.0;

            m_minX = center_x - half_width;
            m_maxX = center_x + half_width;

            m_minY = center_y - half_height;
            m_maxY = center_y + half_height;
    }

    /**
     * 检测范围是否有效
     */
    public boolean isValid() {
        // A zero width or height still counts as valid. Any NaN coordinate makes a comparison
        // false, so the rectangle reads as invalid.
        return m_minX <= m_maxX && m_minY <= m_maxY;
    }

    /**	测试范围是否有效 */
    public boolean isInvalid() {
           return !isValid();
    }

    /**	检测范围是否为空 */
    public boolean isNull() {
           // Null means the same as invalid here, so a rectangle shrunk to a single point is not
           // null.
           return isInvalid();
    }
    /** 测试范围是否为一个点 */
    public boolean isPoint() {
            // Exact comparison with no tolerance.
            return m_minX == m_maxX && m_minY == m_maxY;
    }

    /** 检测范围中是否包含了提供的点 */
    public boolean contains(double dx, double dy) {
            // Edges are inclusive, so a point lying on the border is contained.
            return (dx >= m_minX) && (dx <= m_maxX)
                && (dy >= m_minY) && (dy <= m_maxY);
    }

    /** 检测范围中是否包含了提供的点 */
    public boolean contains(PointF pt) {
            return contains(pt.getX(), pt.getY());
    }


    /** 检测范围中是否包含了提供的范围 */
    public boolean contains(Rectd r)
    {
            // Inclusive, so a rectangle contains a copy of itself.
            return (m_minX <= r.m_minX) && (m_maxX >= r.m_maxX)
                && (m_minY <= r.m_minY) && (m_maxY >= r.m_maxY);
    }

    /** 检测范围是否在提供的范围之内 */
    public boolean within(Rectd r) {
            return (m_minX >= r.m_minX) && (m_maxX <= r.m_maxX)
                && (m_minY >= r.m_minY) && (m_maxY <= r.m_maxY);
    }


    /** 取得这个范围和提供的范围的交集范围 */
    Rectd intersect(Rectd r) {
            // A null argument gives the invalid default rectangle. Rectangles that do not overlap
            // give a result with min > max, for example (0,0,1,1) and (2,2,3,3) give (2,2,1,1),
            // which isValid rejects.
            if (r == null) {
                return new Rectd();
            }
            return new Rectd(
                Math.max(m_minX, r.m_minX), Math.max(m_minY,  r.m_minY),
                Math.min(m_maxX, r.m_maxX), Math.min(m_maxY,  r.m_maxY));
    }

    /** 检测范围是否和提供的范围相交 */
    public boolean intersects(Rectd r) {
            // The comparisons are strict, so rectangles that only share an edge do not intersect.
            // For (0,0,1,1) and (1,0,2,1) this returns false.
            return (m_minX < r.m_maxX) && (m_minY < r.m_maxY)
                && (m_maxX > r.m_minX) && (m_maxY > r.m_minY);
    }


    /** 返回true，如果这两个范围不相交*/
    public boolean disjoint(Rectd r) {
            // Only a real gap counts as disjoint, so the edge-sharing pair (0,0,1,1) and (1,0,2,1)
            // is neither intersecting nor disjoint.
            return (m_minX > r.m_maxX) || (m_maxX < r.m_minX)
                || (m_minY > r.m_maxY) || (m_maxY < r.m_minY);
    }

    /**
     * 判断一条线是否与这个矩形不关联.
     */
     public boolean disjointRayLine(
            double xOrigin,
            double yOrigin,
            double slope_x,
            double slope_y
    ) {
            // if origin is within envelope, rays intersects with it
            if ( (xOrigin >= m_minX) && (xOrigin <= m_maxX)
              && (yOrigin >= m_minY) && (yOrigin <= m_maxY))
        return false;

        // A vertical ray can only hit the box if its x lies within the x span and it heads toward
        // the box. If both slopes are 0, neither test matches and the ray counts as disjoint.
        if (slope_x == 0)
        {
                if (xOrigin >= m_minX && xOrigin <= m_maxX)
                {
                    if ( (slope_y < 0) && (yOrigin >= m_minY))
                        return false;
                    if ( (slope_y > 0) && (yOrigin <= m_maxY))
                        return false;
                }
                return true;
        }
        // Horizontal ray: the same test with the axes swapped.
        if (slope_y == 0) {
                if (yOrigin >= m_minY && yOrigin <= m_maxY)
                {
                    if ( (slope_x < 0) && (xOrigin >= m_minX))
                        return false;
                    if ( (slope_x > 0) && (xOrigin <= m_maxX))
                        return false;
                }
                return true;
        }
        // General case: the ray is origin + nb*slope and each side is its start corner +
        // na*(ax,ay). A hit needs na in [0,1], meaning on the side, and nb >= 0, meaning ahead of
        // the origin.
        double ax, ay, cx, cy;
        double dn, na, nb;

        // look for ray crossing with side A-B
        ax=m_maxX - m_minX;
        // First the top edge, running from (minX,maxY) to (maxX,maxY); (cx,cy) is the vector from
        // the origin to that edge's start.
        ay=0.0;
        cx= m_minX - xOrigin;
        cy= m_maxY - yOrigin;

        // dn is the cross product of the edge and the ray direction. With slope_y nonzero here, it
        // is 0 only when the rectangle has zero width.
        dn= (ay*slope_x) - (ax*slope_y);
        assert(dn!=0);
        // na solves the 2x2 system for the position along the edge by Cramer's rule.
        na= ((slope_y*cx) - (slope_x*cy))/dn;

        // does intersect the segment?
        if (na >= 0.0 && na <= 1.0)
        {
                nb= ((ay*cx) - (ax*cy))/dn;
                if (nb >= 0.0) return false;
        }

        // intersects with side C-D?
        cy= m_minY - yOrigin;
        // For the bottom edge the direction, cx and dn stay the same; only cy moves to minY.
        na= ((slope_y*cx) - (slope_x*cy))/dn;
        if (na >= 0.0 && na <= 1.0)
        {
                nb= ((ay*cx) - (ax*cy))/dn;
                if (nb >= 0.0) return false;
        }

        // look for ray crossing with side A-C
        ax=0.0;
        // Next the left edge, running up from (minX,minY) by the height. It needs slope_x nonzero
        // and a nonzero height for dn to be nonzero.
        ay=m_maxY - m_minY;
        cx=m_minX - xOrigin; // A
        cy=m_minY - yOrigin; // A
        dn= (ay*slope_x) - (ax*slope_y);
        assert(dn!=0);
        na= ((slope_y*cx) - (slope_x*cy))/dn;
        if (na >= 0.0 && na <= 1.0)
        {
                nb= ((ay*cx) - (ax*cy))/dn;
                if (nb >= 0.0) return false;
        }

        // intersects with side B-D?
        cx= m_maxX - xOrigin; // B
        // For the right edge only cx changes, to maxX.
        na= ((slope_y*cx) - (slope_x*cy))/dn;
        if (na >= 0.0 && na <= 1.0)
        {
                nb= ((ay*cx) - (ax*cy))/dn;
                if (nb >= 0.0) return false;
        }

        // no intersection found
        return true;
    }
    /** 确保最小值比最大值小
     *  支持有缺陷的初始格式.
     */

    public void normalize() {
            // For example (5,0,1,3) becomes (1,0,5,3). The invalid default (0,0,-1,-1) becomes the
            // valid (-1,-1,0,0).
            double tmp;
            if (m_minX > m_maxX)
            {
                tmp = m_maxX;
                m_maxX = m_minX;
                m_minX = tmp;
            }
            if (m_minY > m_maxY)
            {
                tmp = m_maxY;
                m_maxY = m_minY;
                m_minY = tmp;
            }
    }
    /** 扩大矩形大小
     * @param  tX  < 扩宽的X决定值
     * @param  tY  < 扩宽的Y决定值
     */
    public void inflate(double tX, double tY) {
            // A negative margin shrinks the rectangle, and one larger than half the size makes it
            // invalid.
            m_minX -= tX;
            m_maxX += tX;
            m_minY -= tY;
            m_maxY += tY;
    }

    /** 扩大矩形大小
     * @param  minx  < 扩宽的X决定值
     * @param  miny  < 扩宽的Y决定值
     * @param  maxx  < 扩宽的X决定值
     * @param  maxy  < 扩宽的Y决定值
     */
    public void inflate(double minx, double miny, double maxx, double maxy) {
            // Each side moves outward by its own amount, so (0,0,4,4) with (1,0,0,2) becomes
            // (-1,0,4,6).
            m_minX -= minx;
            m_minY -= miny;
            m_maxX += maxx;
            m_maxY += maxy;
    }


    /**	扩展和提供的范围副本得到的最小范围 */
    public void union(Rectd rc)  {
    	// An invalid input is ignored, and an invalid receiver simply copies the input.
    	if (!rc.isValid()) {
            return;
        }

        if (!isValid()) {
            set(rc);
            return;
        }
        m_minX = Math.min(m_minX, rc.m_minX);
        m_maxX = Math.max(m_maxX, rc.m_maxX);
        m_minY = Math.min(m_minY, rc.m_minY);
        m_maxY = Math.max(m_maxY, rc.m_maxY);
    }

    /** 扩展和提供的范围副本得到的最小范围 */
    public void union(double x, double y) {
            // Like combineExtentWith, an invalid rectangle collapses to the point first, so the
            // sentinel values (0 and -1) stay out of the result.
            if (!isValid()) {
                set(x, y, x, y);
                return;
            }
            // Each axis only grows toward the point, so (0,0,2,2) with the point (5,-1) becomes
            // (0,-1,5,2).
            m_minX = m_minX < x ? m_minX : x;
            m_maxX = m_maxX > x ? m_maxX : x;
            m_minY = m_minY < y ? m_minY : y;
            m_maxY = m_maxY > y ? m_maxY : y;
    }
    /**
     * 返回矩形所代表的范围的宽度
     */
    public double width() {
           // This is not clamped, so the invalid default gives -1.
           return m_maxX - m_minX;
    }

    /**
     * 返回矩形所代表的范围的高度
     */
    public double height() {
            return m_maxY - m_minY;
    }

    /**
     * 找出这个矩形所代表的范围的中心
     */
    public PointF center() {
        // This is meaningful only for a valid rectangle; the invalid default yields (-0.5,-0.5).
        return new PointF((m_minX + m_maxX) / 2, (m_minY + m_maxY) / 2);
    }


    /** 改变这个矩形所代表的范围的大小，同时集中于一个点
     * 负的缩放因子生成无效的范围
     * @param  scaleFactor  < 在范围大小上面使用的缩放因子值
     */
    public void scale(double scaleFactor) {
            // The rectangle scales about its own center.
            scale(scaleFactor, null);
    }

    /** 改变这个矩形所代表的范围的大小，集中于提供的点
     * 负的缩放因子生成无效的范围
     * @param  scaleFactor  < 在范围大小上面使用的缩放因子值
     * @param  c  < 中心（可选）.如果紧张点为空，在中心点上操作
     */
    public void scale(double scaleFactor, PointF c) {
            // With assertions disabled, an invalid rectangle is returned unchanged.
            if (!isValid())
            {
                assert(false);
                return;
            }
            if (c == null) {
            c = center();
        }
            // For example (0,0,4,2) scaled by 2 about (2,1) gives half sizes 4 and 2, so
            // (-2,-1,6,3). A negative factor flips the signs and leaves min > max.
            double newHalfWidth = width() * scaleFactor / 2.0;
            double newHalfHeight = height() * scaleFactor / 2.0;
            m_minX = c.getX() - newHalfWidth;
            m_maxX = c.getX() + newHalfWidth;
            m_minY = c.getY() - newHalfHeight;
            m_maxY = c.getY() + newHalfHeight;
    }

    /** 改变这个矩形所代表的范围的大小，集中于提供的点
     * 负的缩放因子生成无效的范围
     * @param  scaleFactor  < 在范围大小上面使用的缩放因子值
     * @param  centerX  < 中心点X坐标
     * @param  centerY  < 中心点Y坐标
     */
    public void scale(double scaleFactor, double centerX, double centerY) {
            if (!isValid())
            {
                assert(false);
                return;
            }
            // The same arithmetic as the PointF overload, but the center must always be given.
            double newHalfWidth = width() * scaleFactor / 2.0;
            double newHalfHeight = height() * scaleFactor / 2.0;
            m_minX = centerX - newHalfWidth;
            m_maxX = centerX + newHalfWidth;
            m_minY = centerY - newHalfHeight;
            m_maxY = centerY + newHalfHeight;
    }

    /*
     * @note 如果矩形为空，则用提供的坐标初始化.
     */
    /** 混合两个范围 */
    public void combineExtentWith(double x, double y) {
        // Because isNull is the same as isInvalid, this behaves like union(x,y): the first point
        // added to an empty rectangle becomes a point-sized extent.
        if (isNull())
        {
            m_maxX = x;
            m_minX = x;
            m_maxY = y;
            m_minY = y;
        }
        else
        {
            m_minX = Math.min(m_minX, x);
            m_maxX = Math.max(m_maxX, x);
            m_minY = Math.min(m_minY, y);
            m_maxY = Math.max(m_maxY, y);
        }
    }

    /** 混合两个范围  */
    public Rectd combineExtentWith(Rectd rect) {
        // Returns this so calls can be chained; a null or invalid argument leaves the bounds
        // unchanged.
        if ((rect == null) || rect.isNull()) {
            return this;
        }

        if (isNull())
        {
            m_minX = rect.m_minX;
            m_maxX = rect.m_maxX;
            m_minY = rect.m_minY;
            m_maxY = rect.m_maxY;
        }
        else
        {
            m_minX = Math.min(m_minX, rect.xMin());
            m_maxX = Math.max(m_maxX, rect.xMax());
            m_minY = Math.min(m_minY, rect.yMin());
            m_maxY = Math.max(m_maxY, rect.yMax());
        }
        return this;
    }

    /**
    Grows the size of the rectangle by the specified amount (in map units).

    If the rectangle is invalid, it is left unchanged.

    \param delta Amount to expand the rectangle. The four cardinal
    directions are grown by this value.
     */
    public void grow(double delta) {
            // A negative delta shrinks the rectangle and can make it invalid.
            if (!isValid())
            {
                assert(false);
            return;
            }

            m_minX -= delta;
            m_maxX += delta;
            m_minY -= delta;
            m_maxY += delta;
    }

    /**
     Buffers the rectangle by the specified amount (in map units).
    @param  width  < 扩宽的决定值.
     */
    public Rectd buffer(double width) {
            // Leaves this rectangle unchanged and returns a new one; an invalid receiver yields a
            // fresh invalid default.
            if (!isValid())
            {
                assert(false);
                return new Rectd();
            }

            return new Rectd(m_minX - width, m_minY - width,
                                 m_maxX + width, m_maxY + width);
    }

    //-----------------------------------------------------
    public boolean equals(Rectd rt, double epsilon) {
        // Each coordinate is compared on its own within an absolute epsilon.
        if (KQMath.equal(m_minX, rt.m_minX, epsilon) && KQMath.equal(m_maxX, rt.m_maxX, epsilon)
                && KQMath.equal(m_minY, rt.m_minY, epsilon)
                && KQMath.equal(m_maxY, rt.m_maxY, epsilon)) {
            return true;
        }
        return false;
    }

    public boolean equals(Rectd rt) {
        // FLT_EPSILON (about 1.19e-7) is an absolute tolerance, so it is loose for small
        // coordinates and tight for large ones.
        return equals(rt, KQMath.FLT_EPSILON);
    }

    /**
     * 通过设置的比值规划矩形的范围. 本函数通过添加相应的比值更改矩形值 {@code (xp1, yp1)} 到顶部-左面('x', 'y')
     * 和提供的比值 {@code (xp2, yp2)} 到底部-右面
     */
    public void adjust(double xp1, double yp1, double xp2, double yp2) {
        // All four values are added, so shrinking needs positive xp1/yp1 and negative xp2/yp2, for
        // example (0,0,4,4) adjusted by (1,1,-1,-1) gives (1,1,3,3).
        m_minX += xp1;
        m_minY += yp1;
        m_maxX += xp2;
        m_maxY += yp2;
    }

    /**
     * 直返一个新矩形，同时规划投入了矩形范围.通过添加相应的比值更改矩形
     * {@code (xp1, yp1)} 到顶部-左面('x', 'y') 和提供的比值
     * {@code (xp2, yp2)} 到底部-右面
     *
     * @see #adjust
     */
    public Rectd adjusted(double xp1, double yp1, double xp2, double yp2) {
        return new Rectd(m_minX + xp1, m_minY + yp1, m_maxX + xp2, m_maxY + yp2);
    }

    /** 计算矩形的面积. 无效或不标准的矩形不能使用，本函数结果无效*/
    public double area() {
        // Check isValid first: the invalid default has width -1 and height -1, which gives a
        // positive area of 1.
        return width() * height();
    }

    /** 取得矩形的外围，如果矩形无效，或者没有额定的参数，结果将不明确*/
    public double perimeter() {
        // The invalid default gives -4.
        return 2.0 * width() + 2.0 * height();
    }

    /**	测试范围是否为一个无限的. */
    public boolean isFinite() {
        // NaN is not infinite, so a rectangle holding NaN still passes this test.
        return !KQMath.isInf(m_minX) && !KQMath.isInf(m_minY)
                && !KQMath.isInf(m_maxX) && !KQMath.isInf(m_maxY);
    }

    /** 取得一个新的范围.设置当前范围无效的值*/
    public void setInvalid() {
        // This is the same empty marker as the no-argument constructor.
        m_minX = 0.0;
        m_maxX = -1.0;
        m_minY = 0.0;
        m_maxY = -1.0;
    }

    /** 利用最小化确定值，设置范围.
     */
    public void setMinimal() {
        setInvalid(); // currently minimal is invalid in Rectd
    }

    /** 缩放矩形的尺寸(在地图中的单位值).
    负值的'scaleFactor'生成无效的矩形.
    @param scaleFactor  在当前范围的尺寸上调整的尺寸
     */
    public Rectd scaled(double scaleFactor) {
        return scaled(scaleFactor, null);
    }

    /** 缩放矩形的尺寸(在地图中的单位值).
    负值的'scaleFactor'生成无效的矩形.
    @param scaleFactor  在当前范围的尺寸上调整的尺寸
    @param center 缩放的中心点
     */
    public Rectd scaled(double scaleFactor, PointF center) {
        // Scales a copy; if this rectangle is invalid, the copy comes back unscaled, after an
        // assertion failure when assertions are enabled.
        Rectd r = new Rectd(this);
        r.scale(scaleFactor, center);
        return r;
    }

    public Rectd invert() {
        // Swaps the x and y axes in place, for example (1,2,3,4) becomes (2,1,4,3), and returns
        // this.
        double t = m_minX;
        m_minX = m_minY;
        m_minY = t;

        t = m_maxX;
        m_maxX = m_maxY;
        m_maxY = t;

        return this;
    }

    @Override
    public String toString() {
        // %f prints six decimals using the default locale's decimal separator.
        return String.format("( %f,%f,%f,%f )", m_minX, m_minY, m_maxX, m_maxY);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Rectd)) {
            return false;
        }
        Rectd rectd = (Rectd) o;
        // Exact comparison through Double.compareTo, so NaN equals NaN and 0.0 differs from -0.0.
        // This is stricter than equals(Rectd); hashCode below agrees with it.
        return 0 == Double.valueOf(m_minX).compareTo(rectd.m_minX)
                && 0 == Double.valueOf(m_minY).compareTo(rectd.m_minY)
                && 0 == Double.valueOf(m_maxX).compareTo(rectd.m_maxX)
                && 0 == Double.valueOf(m_maxY).compareTo(rectd.m_maxY);
    }

    @Override
    public int hashCode() {
        // Double's hash is based on the same bit pattern that compareTo uses for equality, so
        // equal rectangles hash alike.
        return java.util.Objects.hash(m_minX, m_minY, m_maxX, m_maxY);
    }

}
