/*
 * Reads raster tiles from the tiles table of an MBTiles database through a connection supplied by
 * the data source. The constructor probes whether the tiles table has H and T columns. It then
 * reads the metadata name/value rows into extent, CRS text, tile size, origin and a 25-level
 * resolution pyramid, and throws RuntimeException if the metadata query fails. readTiles and
 * readTilesHT run one query per requested index, flip the XYZ row to the TMS row, and gunzip any
 * blob that starts with the gzip header before returning it keyed by its index.
 */
package com.solmevex.kqgiscore.data.Mbtiles;

import com.solmevex.kqgiscore.base.Logger;
import com.solmevex.kqgiscore.base.PointF;
import com.solmevex.kqgiscore.base.Rectd;
import com.solmevex.kqgiscore.base.Sizei;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.base.TileIndexHT;
import com.solmevex.kqgiscore.data.RasterTileDataset;
import com.solmevex.kqgiscore.data.tile.Pyramid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class KQRasterMBTilesDataset extends RasterTileDataset {


	Connection mConnection;


	KQRasterMBTilesDataset(Connection conn) throws RuntimeException {

		mConnection = conn;

		int minzoom = 0;
		int maxzoom = 24;
		int kwid=0;
		String wkt=null;
		String sOrigin = null;
		double firstResolution =0;
		double firstScale =0;
		int tile_cols = 256,tile_rows = 256;

		String sql = "select name,value from  " + "metadata";
		// 通过能否预编译判断tiles表是否有H列
		String sqlCheckH = "select * from  " + "tiles" + " where  H = ?";
		Statement stmt = null;
		try{

			PreparedStatement preparedStatement = null;
			preparedStatement = mConnection.prepareStatement(sqlCheckH);

			mhasH = true;
		}catch (SQLException e){
			mhasH = false;
		}

		// The same probe for T, so mhasH and mhasT are set independently of each other.
		String sqlCheckT = "select * from  " + "tiles" + " where  T = ?";
		stmt = null;
		try{

			PreparedStatement preparedStatement = null;
			preparedStatement = mConnection.prepareStatement(sqlCheckT);

			mhasT = true;
		}catch (SQLException e){
			mhasT = false;
		}


		try {

			stmt = mConnection.createStatement();
			ResultSet resultSet = stmt.executeQuery(sql);
			while (resultSet.next()) {
				String key = resultSet.getString(1);
				String value = resultSet.getString(2);
				// Only a value with exactly four comma-separated parts sets the extent, and any
				// other count leaves mMapExtent as it was. A non-numeric part throws
				// NumberFormatException out of the constructor.
				if (key.equals("bounds")) {
					String[] values = value.split(",");
					System.out.print(values.length);
					if (values.length == 4) {
						mMapExtent = new Rectd(Double.valueOf(values[0]).doubleValue(), Double.valueOf(values[1]).doubleValue(), Double.valueOf(values[2]).doubleValue(), Double.valueOf(values[3]).doubleValue());
					}
				}else if(key.equals("kq_WKID")){
					kwid = Integer.valueOf(value);
				}else if(key.equals("kq_WKT")){
					wkt = value;
				}else if(key.equals("kq_origin")){
					sOrigin = value;
				}else if(key.equals("kq_resolution")){
					firstResolution = Double.valueOf(value) ;
				}else if(key.equals("kq_scale")){
					firstScale = Double.valueOf(value);
				}else if(key.equals("kq_tile_cols")){
					// If kq_tile_cols or kq_tile_rows is absent, the default of 256 is kept.
					tile_cols = Integer.valueOf(value);
				}else if(key.equals("kq_tile_rows")){
					tile_rows = Integer.valueOf(value);
				}
			}

			mStrCRS = wkt;

			List<Integer> levels = new ArrayList<Integer>();
			List<Double> resolutions = new ArrayList<Double>();

			// 每级分辨率为上一级的一半
			for(int i = minzoom;i<=maxzoom;i++){
				levels.add(i);
				resolutions.add( firstResolution / Math.pow(2,i));
			}

			mTileSize = new Sizei(tile_cols,tile_rows);
			PointF sInitMapOrigin = new PointF(0,0);
			// A metadata table without a kq_origin row, or an empty value, keeps the origin at (0,0).
			if(sOrigin != null && !sOrigin.isEmpty()){
				String[] origins = sOrigin.split(",");
				if (origins.length == 2) {
					sInitMapOrigin = new PointF(Double.valueOf(origins[0]).doubleValue(), Double.valueOf(origins[1]).doubleValue());
				}
			}

			// Only the column count reaches the pyramid; tile_rows is kept only in mTileSize.
			int tileSize = tile_cols;

			mPyramid = Pyramid.create(levels,resolutions,sInitMapOrigin,mMapExtent, tileSize);

			stmt.close();
			resultSet.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Inflates a gzip blob fully into memory in 1 KB reads. An IOException while opening, reading
	 * or closing is printed and yields null instead of being thrown.
	 */
	public static byte[] decompress(byte[] data)throws IOException {
		try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
			 GZIPInputStream gis = new GZIPInputStream(bis)) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = gis.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			return bos.toByteArray();
		} catch (IOException e) {
			// 处理解压过程中的异常
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean isValid() {
		return mConnection != null && mPyramid != null && mTileSize != null;
	}

	@Override
	public Map<TileIndex, byte[]> readTiles(List<TileIndex> tiles) {
		Map<TileIndex, byte[]> ret = new HashMap<TileIndex, byte[]>();
		if (tiles == null) {
			return ret;
		}
		// Each index gets its own query. An index with no matching row is absent from the result,
		// and if several rows match, the last one read wins.
		for (int i = 0; i < tiles.size(); ++i) {
			TileIndex index = tiles.get(i);
			String sqlFormat = null;
			String sql = null;

			// 行号由XYZ转换为TMS
			if (index.hasHT) {
				sqlFormat = "select tile_data from tiles where zoom_level= %s and tile_column= %s and tile_row= %s and H= %s and T= %s";
				// Example: z=3, y=2 gives (1 << 3) - 1 - 2 = 5.
				int tmsRow = (1 << index.z) - 1 - index.y;
				sql = String.format(sqlFormat,index.z,index.x,tmsRow,index.h,index.t);
			}else if (index.hasH){
				sqlFormat = "select tile_data from tiles where zoom_level= %s and tile_column= %s and tile_row= %s and H= %s ";
				int tmsRow = (1 << index.z) - 1 - index.y;
				sql = String.format(sqlFormat,index.z,index.x,tmsRow,index.h);
			}else if (index.hasT){
				sqlFormat = "select tile_data from tiles where zoom_level= %s and tile_column= %s and tile_row= %s and T= %s ";
				int tmsRow = (1 << index.z) - 1 - index.y;
				sql = String.format(sqlFormat,index.z,index.x,tmsRow,index.t);
			}
			else{
				sqlFormat = "select tile_data from tiles where zoom_level= %s and tile_column= %s and tile_row= %s";
				int tmsRow = (1 << index.z) - 1 - index.y;
				sql = String.format(sqlFormat,index.z,index.x,tmsRow);
			}



			try (Statement stmt = mConnection.createStatement()) {
				ResultSet resultSet = stmt.executeQuery(sql);
				while (resultSet.next()) {
					byte[] tileData = resultSet.getBytes(1);
					// gzip压缩的瓦片先解压
					if(tileData.length>1 && tileData[0]==0x1f && tileData[1]==(byte) 0x8b){
						tileData = decompress(tileData);
					}
					ret.put(index, tileData);
				}
			} catch (SQLException e) {
				Logger.logger.error(e.getMessage());
				// Any SQL error discards the tiles already read and returns an empty map.
				return new HashMap<TileIndex, byte[]>();
			}catch (IOException e){
				throw new RuntimeException(e);
			}
		}
		return ret;
	}

	@Override
	public Map<TileIndexHT, byte[]> readTilesHT(List<TileIndexHT> tiles) {
		Map<TileIndexHT, byte[]> ret = new HashMap<TileIndexHT, byte[]>();
		if (tiles == null) {
			return ret;
		}
		for (int i = 0; i < tiles.size(); ++i) {
			TileIndexHT index = tiles.get(i);

			String sqlFormat = "select tile_data from tiles where zoom_level= %s and tile_column= %s and tile_row= %s and H= %s and T= %s";
			int tmsRow = (1 << index.z) - 1 - index.y;
			String sql = String.format(sqlFormat,index.z,index.x,tmsRow,index.h,index.t);

			try (Statement stmt = mConnection.createStatement()) {
				ResultSet resultSet = stmt.executeQuery(sql);
				while (resultSet.next()) {
					byte[] tileData = resultSet.getBytes(1);
					if(tileData.length>1 && tileData[0]==0x1f && tileData[1]==(byte) 0x8b){
						tileData = decompress(tileData);
					}
					ret.put(index, tileData);
				}
			} catch (SQLException e) {
				Logger.logger.error(e.getMessage());
				return new HashMap<TileIndexHT, byte[]>();
			}catch (IOException e){
				throw new RuntimeException(e);
			}
		}
		return ret;
	}

	@Override
	public Map<TileIndex, Boolean> writeTiles(Map<TileIndex, byte[]> tiles) {
		// 不支持写入
	assert false;
	return null;
	}
}
