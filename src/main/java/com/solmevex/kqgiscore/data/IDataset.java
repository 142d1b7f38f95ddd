/*
 * Contract every dataset offers: its type, name, extent, coordinate system, connection text,
 * validity and removal.
 */
package com.solmevex.kqgiscore.data;

import com.solmevex.kqgiscore.base.Rectd;

public interface IDataset extends IObject {
    DatasetType getType();
    String getName();
    boolean remove();
    boolean isValid();

    String getConnectionInfo();
    Rectd getExtent();
    String getSpatialCRS();
}
