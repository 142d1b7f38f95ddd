/*
 * Opens an MBTiles SQLite file as a data source and shares one JDBC connection per file path
 * across all instances through a static map. The constructor loads the SQLite driver, opens or
 * reuses the connection, and records the file's parent directory. The two openers pass that
 * connection to a new dataset, and the vector dataset also gets the directory. Catalog, by-ID and
 * content lookups return empty results or null.
 */
package com.solmevex.kqgiscore.data.Mbtiles;

import com.solmevex.kqgiscore.base.Logger;
import com.solmevex.kqgiscore.base.Pair;
import com.solmevex.kqgiscore.data.IDataSource;
import com.solmevex.kqgiscore.data.RasterTileDataset;
import com.solmevex.kqgiscore.data.VectorTileDataset;
import com.solmevex.kqgiscore.data.tile.TiledDatasetTileType;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KQMbtilesDataSource implements IDataSource {

	// 按数据库文件路径共享的连接
	static Map<String, Connection> mMapConnectPool = new ConcurrentHashMap<String, Connection>();
	String m_dbFilePath;

	Connection mConnection;

	public KQMbtilesDataSource(String dbFilePath) throws RuntimeException {

		try {
			Class.forName("org.sqlite.JDBC");
			Logger.logger.debug("加载SQLITE驱动成功!");
		} catch (Exception e) {
			Logger.logger.error("获取驱动失败:" + e.getMessage());
		}
		File file = new File(dbFilePath);
		// This is the parent directory, not the file; the vector dataset reads its side JSON files
		// from there.
		m_dbFilePath = file.getParent();

		String connStr = "jdbc:sqlite:" + dbFilePath.trim();

		synchronized (dbFilePath) {
			// The key is the path as given, while the URL uses the trimmed path, so paths that
			// differ only in outer spaces get separate connections.
			if (!mMapConnectPool.containsKey(dbFilePath))
				try {
					Connection conn = DriverManager.getConnection(connStr);
					mMapConnectPool.put(dbFilePath, conn);
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
		}


		mConnection = mMapConnectPool.get(dbFilePath);
	}

	@Override
	public List<String> tiledCatalogs() {
		List<String> list = new ArrayList<String>();
		return list;
	}

	@Override
	public VectorTileDataset openVectorTileDatasetByID(String datasetID) {
		return null;
	}

	@Override
	public RasterTileDataset openRasterTileDatasetByID(String datasetID) {
		return null;
	}

	@Override
	public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets() {
		return tiledDatasets("");
	}

	@Override
	public Map<Pair<String, String>, TiledDatasetTileType> tiledDatasets(String tiledCatalogName) {
		Map<Pair<String, String>, TiledDatasetTileType> ret = new HashMap<Pair<String, String>, TiledDatasetTileType>();
		return ret;
	}

	@Override
	public VectorTileDataset openVectorTileDataset(String datasetName) {

		VectorTileDataset dataset = null;
		try{
			// Constructor failures, such as SQL errors or non-numeric metadata, arrive as
			// RuntimeException and become a null return.
			dataset = new KQVectorMBTilesDataset(mConnection,m_dbFilePath);
			return  dataset;
		}
		catch (RuntimeException e){
			Logger.logger.debug(e.getMessage());
			return  null;
		}
	}

	@Override
	public RasterTileDataset openRasterTileDataset(String datasetName) {
		RasterTileDataset dataset = null;
		try{
			dataset = new KQRasterMBTilesDataset(mConnection);
			return  dataset;
		}
		catch (RuntimeException e){
			Logger.logger.debug(e.getMessage());
			return  null;
		}
	}

	@Override
	public byte[] getContent(String collectionName, String fileName)
	{
		return null;
	}
}
