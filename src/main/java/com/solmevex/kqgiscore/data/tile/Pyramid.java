/*
 * Models a tile pyramid: a stack of levels, each with its own resolution, laid over an extent from
 * an origin corner (FromX, FromY) toward the opposite corner (ToX, ToY). It converts between map
 * coordinates, tile rows and columns, pixel offsets and tile extents. Instances come from the
 * static create methods; the model-based one fills the level and resolution lists through
 * wellknownPyramid and hands them to the list-based one. The geometric queries go through
 * tileSpanX, which finds a level in m_listLevelID and reads the resolution at the same position in
 * m_listResolution. Static helpers also pack tile indices into hex string keys or 64-bit Hilbert
 * keys and unpack them again.
 */
package com.solmevex.kqgiscore.data.tile;

import com.solmevex.kqgiscore.base.BaseGis;
import com.solmevex.kqgiscore.base.KQHilbertCurve;
import com.solmevex.kqgiscore.base.KQMath;
import com.solmevex.kqgiscore.base.Pair;
import com.solmevex.kqgiscore.base.PointF;
import com.solmevex.kqgiscore.base.Rectd;
import com.solmevex.kqgiscore.base.Sizei;
import com.solmevex.kqgiscore.base.TileIndex;

import java.util.ArrayList;
import java.util.List;

public class Pyramid
{

	// #region Fields
	//region 构造

	protected Pyramid()
	{

	}

	//endregion

	//金字塔参数
	public int TopLevelIndex = 0;
	public int BottomLevelIndex = 0;
	public double ScaleX = 2;  //水平缩放倍数
	public double ScaleY = 2;  //垂直缩放倍数
	                         //切片大小
	public int TileSizeX = 256;
	public int TileSizeY = 256;
	//原点所在切片索引
	public int OriginRowIndex = 0;  //第0级行列号
	public int OriginColIndex = 0;  //第0级行列号
	//金字塔坐标范围
	public double FromX = 0, FromY = 0;    //金字塔坐标系原点
	public double ToX = 0, ToY = 0;      //金字塔坐标系终点
	public double XMin = 0, YMin = 0;  //金字塔范围最小点
	public double XMax = 0, YMax = 0; //金字塔范围最大点
    public String  Description;            //描述
    public String  PyramidID;              //金字塔的ID号
    public String  Name;                   //名称
	public double PAI = 3.1415926535897932384626433832795;
	/**
	 * tileIndexRange moves the rectangle corners inward by this amount, so an edge lying exactly
	 * on a tile border does not pull in the neighbouring tile.
	 */
	public double Tolerance = KQMath.FLT_EPSILON;

	/**
	 * Parallel to m_listResolution: the resolution at position i belongs to the level at position
	 * i.
	 */
	public List<Integer> m_listLevelID = new ArrayList<Integer>();
	public List<Double> m_listResolution = new ArrayList<Double>();
	//#endregion

	//#region 构造

	//自定义金字塔创建
	public static Pyramid create(List<Integer> listLevel, List<Double> listResolution, PointF from, Rectd extent, int tileSizeX)
	{
		Pyramid ptr = new Pyramid();
		// The lists are stored as given, not copied, so later changes by the caller reach this
		// pyramid.
		ptr.m_listLevelID = listLevel;
		ptr.m_listResolution = listResolution;
		// Top and bottom are taken from the first and last entries, so listLevel is expected in
		// top-to-bottom order; an empty list leaves both at 0.
		if (listLevel.size() > 0)
		{
			ptr.TopLevelIndex = listLevel.get(0);
			ptr.BottomLevelIndex = listLevel.get(listLevel.size() - 1);
		}

		ptr.ScaleY = 2;  //垂直缩放倍数
		ptr.ScaleX = 2;  //水平缩放倍数

		//切片大小
		ptr.TileSizeX = ptr.TileSizeY = tileSizeX;

		//原点所在切片索引
		ptr.OriginColIndex = ptr.OriginRowIndex = 0;  //第0级行列号

		//定义金字塔坐标范围
		ptr.FromX = from.getX();
		ptr.FromY = from.getY();   //原点

		// ToX/ToY are the extent corner across from the origin, so originLocation and the span
		// directions follow where the origin sits in the extent.
		ptr.XMax = extent.xMax();
		ptr.YMax = extent.yMax();
		ptr.XMin = extent.xMin();
		ptr.YMin = extent.yMin();
		// Example: origin (-180, 90) with extent (-180, -90, 180, 90) gives ToX = 180; since FromY
		// is not below YMax, ToY = -90, which originLocation reports as eNorthWest.
		ptr.ToX = (ptr.FromX < ptr.XMax) ? ptr.XMax : ptr.XMin;
		ptr.ToY = (ptr.FromY < ptr.YMax) ? ptr.YMax : ptr.YMin;
		return ptr;
	}

	//根据已知金字塔模型创建金字塔
	public static Pyramid create(WellknownPyramid model, int minLevel, int maxLevel, Rectd bound, int size)
	{
		List<Integer> levels = new ArrayList<Integer>();
		List<Double> resolutions = new ArrayList<Double>();
		PointF from;
		// Web Mercator counts from the projected top-left corner (-πR, πR) in metres; the other
		// model counts from (-180, 90) in degrees.
		if (model == WellknownPyramid.eWebMercatorPyramid) {
			from = new PointF(-BaseGis.WGS84_EARTH_RADIUS * Math.PI, BaseGis.WGS84_EARTH_RADIUS * Math.PI);
		} else{
			from = new PointF(-180.0, 90.0);
		}

		boolean isOK = wellknownPyramid(model, minLevel, maxLevel, levels, resolutions, size);
		assert isOK;
		// The assert fires only when assertions are enabled; otherwise invalid level bounds yield
		// null.
		if (!isOK) {
			return null;
		}
		return create(levels,resolutions,from,bound,size);
	}

	/**
	 * Builds an 18-character key from 2 hex digits of level and 8 each of row and column; level 3,
	 * row 5, col 10 gives "03000000050000000a". The fixed offsets used by keyToLevel, keyToRow and
	 * keyToCol hold only while the level fits in two hex digits.
	 */
	public static String tileIndexToKey(int nLevel, int nRow, int nCol){
		String slevel = String.format("%02x", nLevel);
		String srow = String.format("%08x", nRow);
		String scol = String.format("%08x", nCol);
		return String.format("%s%s%s", slevel, srow, scol);
	}
	public static int keyToLevel(String strKey){
		String strLevel = strKey.substring(0, 2);
		// The "0x" prefix makes Integer.decode read the substring as hexadecimal.
		return Integer.decode("0x" + strLevel);
	}

	public static int keyToRow(String strKey){
		String str = strKey.substring(2, 10);
		return Integer.decode("0x" + str);
	}

	public static int keyToCol(String strKey){
		String str = strKey.substring(10, 18);
		return Integer.decode("0x" + str);
	}

	public static long tileIndexToKeyV3(int z, int x, int y)
	{
		// The level goes into the bits from 58 upward, so the raw code from KQHilbertCurve.code
		// must fit below bit 58 for keyToZXYV3 to split it back out.
		long nDim = KQMath.pow(2, z) * KQMath.pow(2, z);
		long nCodeRaw = KQHilbertCurve.code(nDim, y, x);
		long nCode = (long)z << 58 | nCodeRaw;

		return nCode;
	}

	public static void keyToZXYV3(long nCode, TileIndex index)
	{
		// For levels below 32 the top bit stays clear, so this signed shift and the unsigned one
		// in keyToLevelV3 give the same level.
		index.z = (int)(nCode >> 58);
		long nCodeRaw = nCode & 0x3FFFFFFFFFFFFFFL;

		long nDim = KQMath.pow(2, index.z) * KQMath.pow(2, index.z);

		// The pair carries y as key and x as value, matching the (y, x) order given to
		// KQHilbertCurve.code, and is read back after decoding.
		Pair<Integer,Integer> xy = new Pair<>(index.y, index.x);
		KQHilbertCurve.decode(nDim, nCodeRaw, xy);
		index.y = xy.getKey();
		index.x = xy.getValue();
	}

	public static int kqLog2Ceil(int nNum)
	{
		int l2;
		// Stops at the bit length of a positive nNum, with a minimum of 1; for 5 the shifts give
		// 2, 1, 0, so l2 = 3.
		for (l2 = 1; (nNum >> l2) != 0 && l2 < 32; ++l2)
		{
		}

		// Rounds up unless nNum is an exact power of two: 5 > 4 returns 3, while 4 is not > 4 and
		// returns 2; both 0 and 1 return 0.
		if (nNum > (1 << (l2 - 1)))
		{
			return l2;
		}
		else
		{
			return l2 - 1;
		}
	}

	public static int kqLog2Floor(int nNum)
	{
		int l2;
		for (l2 = 1; (nNum >> l2) != 0 && l2 < 32; ++l2)
		{
		}

		// Bit length minus one: 5 gives 2, and 1 or 0 gives 0.
		return l2 -1;
	}

	public static int keyToLevelV3(long nCode)
	{
		return (int)(nCode >>> 58);
	}

	/*
	* Function:	wellknownPyramid
	* Desc:		获取默认金字塔参数
	*
	* ePyramid		[IN],  eWebMercatorPyramid	/ e180DegreePyramid
	* levelTop		[IN],  金字塔分层信息(包含最上层和最下层的级别ID)
	* levelBottom
	* listLevel		[OUT],  收集的金字塔层索引
	* listResolution[OUT],  收集的金字塔分辨率
	* tileSize		[IN],  切片大小
	* Return:		true：成功	false：失败
	*/
	public static boolean wellknownPyramid(WellknownPyramid ePyramid, int levelTop, int levelBottom, List<Integer> listLevel, List<Double> listResolution, int tileSize )
	{
		// Both output lists are cleared first, so they come back empty when the parameters are
		// rejected.
		listLevel.clear();
		listResolution.clear();

		double resolution = 0;
		boolean isOK = false;

		if (ePyramid == WellknownPyramid.eWebMercatorPyramid )
		{
			if (levelBottom < levelTop || levelTop < 0) {
				isOK = false;
			} else {
				double radius = BaseGis.WGS84_EARTH_RADIUS;
				double dim0 = Math.PI * 2 * radius;
				// Level 0 spans the full equator circumference in a single tile, and each later
				// level halves the resolution.
				double resolution0 = dim0/tileSize;

				int scaleX = 2;
				// The loop starts at 0 whatever levelTop is, but only levels from levelTop on are
				// added, so the lists come out in ascending level order.
				for (int i = 0; i <= levelBottom; ++i) {

					resolution = resolution0 / Math.pow(scaleX,i);

					if (levelTop <= i){                //正常依次添加
						listLevel.add(i);
						listResolution.add(resolution);
					}
				}

				isOK = true;
			}

		} else if (ePyramid == WellknownPyramid.e180DegreePyramid) {
			if (levelBottom < levelTop || levelTop < -1)
				isOK = false;
			else{
				double dimTop = 360;
				double resolutionTop = dimTop/ tileSize;
				int scaleX = 2;
				for (int i = -1; i <= levelBottom; ++i)
				{
					// Level -1 spans 360 degrees in one tile; with tileSize 256 this gives 1.40625
					// at level -1 and 0.703125 at level 0, where one tile covers 180 degrees.
					resolution = resolutionTop / Math.pow(scaleX, i + 1);

					if (levelTop <= i) {
						listLevel.add(i);
						listResolution.add(resolution);
					}
				}

				isOK = true;
			}

		} else {
			// Assertions fail only when enabled; otherwise an unknown model returns false.
			assert false;
			isOK = false;
		}

		return isOK;
	}

	public PyramidOriginLocation originLocation()
	{
		// Any case not matched by the first three tests, including equal coordinates, falls
		// through to eSouthWest.
		if (FromX < ToX && FromY > ToY) {
			return PyramidOriginLocation.eNorthWest;
		} else if (FromX > ToX && FromY > ToY) {
			return PyramidOriginLocation.eNorthEast;
		} else if (FromX > ToX && FromY < ToY) {
			return PyramidOriginLocation.eSouthEast;
		} else {
			return PyramidOriginLocation.eSouthWest;
		}
	}

	// #endregion

	// #region 像素坐标与大地坐标转换

	/**
	 * 根据level获取当前切片所表示的经度量（与方向有关）
	 * @param nLevel
	 * @param x
	 * @param y
	 * @return
	 */
	public double tileSpanX(int nLevel, double x, double y)
	{
		// The level is looked up by value, not by position; a missing level falls back to the last
		// entry, and the assert stops this only when assertions are enabled.
		int index = m_listLevelID.indexOf(nLevel);
		assert index >= 0;

		// 未找到该级别时使用最后一级
		if (index < 0)
			index = m_listLevelID.size() - 1;

		// The sign follows the side of FromX the point lies on; when x equals FromX, 0/0 is NaN,
		// the comparison is false, and the span comes out negative.
		int dict = ((x - FromX) / Math.abs(x - FromX) >= 0) ? 1 : -1;
		return dict * m_listResolution.get(index) * TileSizeX;
	}

	/**
	 * 根据level获取当前切片所表示的纬度量（与方向有关）
	 * @param nLevel
	 * @param x
	 * @param y
	 * @return
	 */
	public double tileSpanY(int nLevel, double x, double y)
	{
		int dict = ((y - FromY) / Math.abs(y - FromY) >= 0) ? 1 : -1;
		// Uses the X resolution for the magnitude too, so pixels are taken as square.
		return dict * Math.abs(tileSpanX(nLevel, x,y));
	}

	/**
	 * 给出指定坐标点的切片行列号
	 * @param nLevel
	 * @param x
	 * @param y
	 * @param index
	 * @param size
	 * @return
	 */
	public boolean tileIndex(int nLevel, double x, double y, TileIndex index, Sizei size)
	{
		double dx = tileSpanX(nLevel, x, y);
		double dy = tileSpanY(nLevel, x, y);

		// Because each span carries the sign of the point's offset, the quotient is never
		// negative; for the 180-degree model at level 0, point (10, 45) gives dx = 180 and col =
		// floor(190 / 180) = 1, and dy = -180 with row = floor(0.25) = 0.
		int nCol = (int)(Math.floor((x - FromX) / dx) + OriginColIndex);
		int nRow = (int)(Math.floor((y - FromY) / dy) + OriginRowIndex);
		index.set(nLevel, nCol, nRow);

		// 计算该点在切片内的像素位置
		if (null != size)
		{
			// Continuing the example, the tile starts at x = 0, so offx = 10, and the pixel size
			// of 180 / 256 gives pixelX = 14.
			double offx = Math.abs(x - (dx * (nCol - OriginColIndex) + FromX));
			int pixelX = (int)Math.floor(offx / (Math.abs(dx) / TileSizeX));

			// Here offy = 45, which is 64 pixels, so pixelY = 255 - 64 = 191.
			double offy = Math.abs(y - (dy * (nRow - OriginRowIndex) + FromY));
			// Pixel Y is flipped by counting from the far tile edge, so an offset of 0 gives
			// TileSizeY - 1, not 0.
			int pixelY = (int)(TileSizeY - 1 - Math.floor(offy / (Math.abs(dy) / TileSizeY)));

			size.set(pixelX, pixelY);
		}

		return true;
	}

	public Rectd tileExtent(int nLevel, int nRow, int nCol)
	{
		// The far corner gives the span signs, so tiles lie on the pyramid's side of the origin.
		double dx = tileSpanX(nLevel, ToX, ToY);
		double dy = tileSpanY(nLevel, ToX, ToY);

		// For the 180-degree model at level 0, row 0 col 1 gives orix = 0, oriy = 90, endx = 180
		// and endy = -90.
		double orix = dx * (nCol - OriginColIndex) + FromX;
		double oriy = dy * (nRow - OriginRowIndex) + FromY;
		double endx = orix + dx;
		double endy = oriy + dy;

		// The spans may be negative, so min and max put the corners back into order.
		return new Rectd(Math.min(orix, endx), Math.min(oriy, endy), Math.max(orix, endx), Math.max(oriy, endy));
	}

	/**
	 * 根据区域获取切片行列范围(From 左上角 to 右下角)
	 * @param rect
	 * @param level
	 * @param from
	 * @param to
	 * @return
	 */
	public boolean tileIndexRange(Rectd rect, int level, TileIndex from, TileIndex to)
	{
		double xmin = rect.m_minX;
		double ymin = rect.m_minY;
		double xmax = rect.m_maxX;
		double ymax = rect.m_maxY;

		TileIndex rc0 = new TileIndex(), rc1 = new TileIndex();

		// The Tolerance nudge keeps both corners strictly inside the rectangle before they are
		// turned into tile indices.
		boolean bRes = tileIndex(level, xmin + Tolerance, ymin + Tolerance, rc0, null);
		if (!bRes)
			return false;

		bRes = tileIndex(level, xmax - Tolerance, ymax - Tolerance, rc1, null);
		if (!bRes) {
			return false;
		}

		// The two corners can land in either order, because rows grow downward for a north origin;
		// min and max give an ordered range.
		int nMinRow = Math.min(rc0.y, rc1.y);
		int nMaxRow = Math.max(rc0.y, rc1.y);
		int nMinCol = Math.min(rc0.x, rc1.x);
		int nMaxCol = Math.max(rc0.x, rc1.x);

		from.set(level, nMinCol, nMinRow);
		to.set(level, nMaxCol, nMaxRow);

		return true;
	}

	/**
	 * 根据切片级别和行列范围获取地理范围
	 * @param nLevel
	 * @param nMinRow
	 * @param nMinCol
	 * @param nMaxRow
	 * @param nMaxCol
	 * @return
	 */
	public Rectd tileExtentRange(int nLevel, int nMinRow, int nMinCol, int nMaxRow, int nMaxCol)
	{
		// The result is the union of the two corner tiles; the arguments are in row-then-column
		// order.
		Rectd rect0 = tileExtent(nLevel, nMinRow, nMinCol);
		Rectd rect1 = tileExtent(nLevel, nMaxRow, nMaxCol);

		if (rect0 == null)
			return rect1;
		return rect0.combineExtentWith(rect1);
	}

	/**
	 * 获取分辨率(正值)
	 * @param nLevel
	 * @return
	 */
	public double resolutionX(int nLevel)
	{
		// The sample point only chooses a sign, and abs removes it.
		return Math.abs(tileSpanX(nLevel, 0, 0) / TileSizeX);
	}

	/**
	 * 获取分辨率(正值)
	 * @param nLevel
	 * @return
	 */
	public double resolutionY(int nLevel)
	{
		// create sets TileSizeY equal to TileSizeX, so for pyramids built there this equals
		// resolutionX.
		return Math.abs(tileSpanY(nLevel, 0, 0) / TileSizeY);
	}

	public int directionX(int nLevel)
	{
		// Returns 1 when ToX lies beyond FromX; a north-west pyramid gives directionX 1 and
		// directionY -1.
		double dx = tileSpanX(nLevel, ToX, ToY);
		return (dx / Math.abs(dx) > 0) ? 1 : -1;
	}

	public int directionY(int nLevel)
	{
		double dy = tileSpanY(nLevel, ToX, ToY);
		return (dy / Math.abs(dy) > 0) ? 1 : -1;
	}

	/**
	 * 根据分辨率获取最满足的level(最接近)
	 * @param dblRes
	 * @return
	 */
	public int bestLevel(double dblRes)
	{
		return bestLevel(dblRes, TopLevelIndex, BottomLevelIndex);
	}

	/**
	 * 根据分辨率获取最满足的level(最接近)
	 * @param dblRes
	 * @param nStart
	 * @param nEnd
	 * @return
	 */
	public int bestLevel(double dblRes, int nStart, int nEnd)
	{
		// Keeps the level whose resolution differs least from dblRes; ties keep the earlier level
		// because of the strict <, and an empty range returns -1.
		double dblResDelta = Double.MAX_VALUE;
		int nLevel = -1;
		for (int i = nStart; i <= nEnd; ++i)
		{
			double dblR = tileSpanX(i, ToX, ToY) / TileSizeX;
			if (Math.abs(dblR - dblRes) < dblResDelta)
			{
				dblResDelta = Math.abs(dblR - dblRes);
				nLevel = i;
			}
		}

		return nLevel;
	}


	/**
	* 根据分辨率范围，获取恰好大于最大值分辨率的level
	*/
	public int bestTopLevel(double size, int startlevel, int endlevel){
		// Walks upward from the finest level and returns the first level whose tile span exceeds
		// size. For the 180-degree model with tileSize 256 and size 100, the spans are 22.5, 45,
		// 90, then 180, so the result is level 0; if no span is large enough, startlevel is
		// returned.
		for (int i = endlevel; i >= startlevel; --i)
		{
			double span = tileSpanX(i, ToX, ToY);
			if (span > size)
				return i;
		}
		return startlevel;
	}
	public int bestTopLevel(double size) { return bestTopLevel(size, TopLevelIndex, BottomLevelIndex); }

	/**
	 * 根据分辨率获取连续level
	 * @param dblRes
	 * @return
	 */
	public double preciseLevel(double dblRes)
	{
		int beginLevel = 0;
		double beginSca = 0, endSca = 0;
		// beginLevel tracks the last level that is still coarser than dblRes, and the loop stops
		// at the first level at or below it.
		for (int i = TopLevelIndex; i <= BottomLevelIndex; ++i)
		{
			double dblR = tileSpanX(i, ToX, ToY) / TileSizeX;
			if (dblR - dblRes > 0)
			{
				beginLevel = i;
				beginSca = dblR;
			}

			if (dblR - dblRes <= 0)
			{
				endSca = dblR;
				break;
			}
		}

		// If even the top level is no coarser than dblRes the result is the top level, and if
		// every level is coarser it is the bottom level.
		if (beginSca == 0)
			return TopLevelIndex;
		if (endSca == 0)
			return BottomLevelIndex;

		// Interpolates in log2 on the assumption of factor-2 steps; dblRes 0.5 against 0.703125 at
		// level 0 gives about 0.49.
		return beginLevel + Math.log(beginSca / dblRes) / Math.log(2);
	}


	/**
	 * Returns the stored list itself, so callers who change it also change the pyramid.
	 */
	public List<Integer> getListLevelID() {
		return m_listLevelID;
	}

	public List<Double> getListResolution() {
		return m_listResolution;
	}

	public Double getToX(){
		return this.ToX;
	}

	public Double getFromX(){
		return this.FromX;
	}
	// #endregion
	}
