/*
 * Lists the dataset kinds, each with the integer code it carries, and maps a code back to its
 * constant. The codes are not contiguous: 1, 16 and 18 have no constant, and a few constants sit
 * far from the rest (998, 999, 10000).
 */
package com.solmevex.kqgiscore.data;

import com.solmevex.kqgiscore.base.EnumInterface;

public enum DatasetType implements EnumInterface<DatasetType> {
    Dataset_All(10000),
    Dataset_Unknown(0),
    Dataset_RasterDataset(2),
    Dataset_RasterCatalog(3),
    Dataset_RasterMosaic(4),
    Dataset_FeatureDataset(5),
    Dataset_NET(6),
    Dataset_Table(7),
    Dataset_ObjectClass(8),
    Dataset_FeatureClass(9),
    Dataset_AnnotationClass(10),
    Dataset_RelationshipClass(11),
    Dataset_GraphicClass(12),
    Dataset_SENC(13),
    Dataset_Path(14),
    Dataset_Tin(15),
    Dataset_FeatureMosaic(17),
    Dataset_TiledDataset(19),
    Dataset_Modeling(20),
    Dataset_PointCloud(21),
    Dataset_WebFeatureDataset(22),
    Dataset_StreamClass(23),
    Dataset_ArcRest(24),
    Dataset_KQRest(25),
    Dataset_WMS(26),
    Dataset_WMTS(27),
    Dataset_WCS(28),
    Dataset_ServicesDataset(29),
    Dataset_PointCloudMosaic(30),
    Dataset_MBTiles(31),
    Dataset_MultipleRaster(32),
    Dataset_VolumeDataset(33),
    Dataset_XYZTiles(34),
    Dataset_FileSetClass(35),
    Dataset_TiledCatalog(36),
    Dataset_VectorTiledDataset(37),
    Dataset_TiledFeatureClass(38),
    Dataset_KQSystemObjectClass(998),
    Dataset_KQSystemTable(999);

    /**
     * Stores the code given in each constant's declaration.
     */
    DatasetType(int _iValue) {
        m_iValue = _iValue;
    }

    @Override
    public int valueOf() {
        return m_iValue;
    }

    /**
     * Scans values() in declaration order and returns the constant whose code matches, or null
     * when none does; for example, fromInt(16) returns null.
     */
    public static DatasetType fromInt(int _iValue) {
        for (DatasetType type : DatasetType.values()) {
            if (type.m_iValue == _iValue) {
                return type;
            }
        }
        return null;
    }

    @Override
    public DatasetType toEnum(int value) {
        for (DatasetType type : DatasetType.values()) {
            if (type.m_iValue == value) {
                return type;
            }
        }
        return null;
    }

    /**
     * Set by the constructor; valueOf, fromInt and toEnum all read this field.
     */
    public int m_iValue;
}
