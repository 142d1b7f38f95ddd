package com.solmevex.kqgiscore.example;

import com.solmevex.kqgiscore.base.Pair;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.data.IDataSource;
import com.solmevex.kqgiscore.data.ITileDataset;
import com.solmevex.kqgiscore.data.Common.KQCommonDBDataSource;
import com.solmevex.kqgiscore.data.tile.TiledDatasetTileType;

import java.util.Map;

/**
 * Reads one tile: TileReadExample CONNECTIONINFO DATASET Z X Y, DATASET being a name or an ID.
 */
public class TileReadExample {
    public static void main(String[] args) {
        IDataSource source = new KQCommonDBDataSource(args[0]).mDataSource;
        for (Map.Entry<Pair<String, String>, TiledDatasetTileType> entry : source.tiledDatasets().entrySet()) {
            System.out.println(entry.getKey().getKey() + " " + entry.getKey().getValue() + " " + entry.getValue());
        }
        ITileDataset dataset = source.openRasterTileDataset(args[1]);
        if (dataset == null) {
            dataset = source.openVectorTileDataset(args[1]);
        }
        if (dataset == null) {
            dataset = source.openRasterTileDatasetByID(args[1]);
        }
        if (dataset == null) {
            dataset = source.openVectorTileDatasetByID(args[1]);
        }
        if (dataset == null) {
            System.out.println("no dataset " + args[1]);
            return;
        }
        TileIndex index = new TileIndex(Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
        byte[] tile = dataset.readTile(index);
        System.out.println("dataset " + dataset.getName() + ", extent " + dataset.getExtent());
        System.out.println(tile == null ? "no tile " + args[2] + "/" + args[3] + "/" + args[4] : "tile of " + tile.length + " bytes");
    }
}
