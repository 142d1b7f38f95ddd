/*
 * Reads vector tiles from an MBTiles database through a connection supplied by the data source.
 * The constructor reads the metadata rows into extent, CRS text, tile size, origin and a 25-level
 * resolution pyramid. It then loads metadata.json, resource.json and style.json from the
 * database's directory. readTiles issues one query per index, flips the row from XYZ to TMS, and
 * gunzips blobs that carry the gzip header.
 */
package com.solmevex.kqgiscore.data.Mbtiles;

import com.solmevex.kqgiscore.base.Logger;
import com.solmevex.kqgiscore.base.PointF;
import com.solmevex.kqgiscore.base.Rectd;
import com.solmevex.kqgiscore.base.Sizei;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.data.VectorTileDataset;
import com.solmevex.kqgiscore.data.tile.Pyramid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class KQVectorMBTilesDataset extends VectorTileDataset {

	Connection mConnection;

	/**
	 * Works like the raster dataset's decompress: the whole blob is inflated into memory, and any
	 * IOException is printed and turns into null.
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

	/**
	 * dbFilePath is the directory that holds the database, not the file. A failed metadata query
	 * or a non-numeric metadata value ends the constructor with a RuntimeException.
	 */
	KQVectorMBTilesDataset(Connection conn,String dbFilePath) throws RuntimeException {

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
		Statement stmt = null;
		try {

			stmt = mConnection.createStatement();
			ResultSet resultSet = stmt.executeQuery(sql);
			while (resultSet.next()) {
				String key = resultSet.getString(1);
				String value = resultSet.getString(2);
				// Matches any key that contains "bounds", not only an exact "bounds". Only a value
				// with four comma-separated parts sets the extent.
				if (key.contains("bounds")) {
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
					tile_cols = Integer.valueOf(value);
				}else if(key.equals("kq_tile_rows")){
					tile_rows = Integer.valueOf(value);
				}
			}

			// 元数据、资源和样式文件与数据库文件放在同一目录
			String sMetadata = dbFilePath + "/" + "metadata" + ".json";
			String sResource =  dbFilePath + "/" + "resource" + ".json";
			String sStyle =  dbFilePath + "/" + "style" + ".json";
			try{
				// Each file is optional: a missing or unreadable one is printed and leaves its
				// field unchanged. new String decodes the bytes with the platform default charset.
				byte[] metadataByte = Files.readAllBytes(Paths.get(sMetadata));
				mStrMetaInfo = new String(metadataByte);
			}catch (IOException e){
				e.printStackTrace();
			}

			try {
				mResource = Files.readAllBytes(Paths.get(sResource));
			} catch (IOException e) {
				e.printStackTrace();
			}

			try{
				byte[] styleByte = Files.readAllBytes(Paths.get(sStyle));
				mStrStyle = new String(styleByte);
			}catch (IOException e){
				e.printStackTrace();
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
			// An absent or empty kq_origin keeps the origin at (0,0).
			if(sOrigin != null && !sOrigin.isEmpty()){
				String[] origins = sOrigin.split(",");
				if (origins.length == 2) {
					sInitMapOrigin = new PointF(Double.valueOf(origins[0]).doubleValue(), Double.valueOf(origins[1]).doubleValue());
				}
			}

			// Only the column count goes to the pyramid; tile_rows reaches only mTileSize.
			int tileSize = tile_cols;

			mPyramid = Pyramid.create(levels,resolutions,sInitMapOrigin,mMapExtent, tileSize);

			stmt.close();
			resultSet.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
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

		// No H or T filter is applied here. An index with no row is absent from the result, and if
		// several rows match, the last one wins.
		for (int i = 0; i < tiles.size(); ++i) {
			TileIndex index = tiles.get(i);
			String sqlFormat = "select tile_data from tiles where zoom_level= %s and tile_column= %s and tile_row= %s";
			// 行号由XYZ转换为TMS
			int tmsRow = (1 << index.z) - 1 - index.y;
			String sql = String.format(sqlFormat,index.z,index.x,tmsRow);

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
	public Map<TileIndex, Boolean> writeTiles(Map<TileIndex, byte[]> tiles) {
		// 不支持写入
		assert false;
		return null;
	}
}
