/*
 * Base for vector tile datasets. It holds the descriptive fields and wraps readTile and writeTile
 * around one-element readTiles and writeTiles calls, as the raster base does. It also serves extra
 * named styles: the style JSON's metadata object may carry entries keyed appendstyle_ plus a name.
 * getAppendStyleNames lists those names, getStyleByStyleName returns one entry's JSON, and
 * getResourceByStyleName collects that style's sprite entries from the resource JSON. Both lookups
 * check the name through getAppendStyleNames first, so the style text is parsed again on each
 * call.
 */
package com.solmevex.kqgiscore.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.solmevex.kqgiscore.base.Rectd;
import com.solmevex.kqgiscore.base.Sizei;
import com.solmevex.kqgiscore.base.TileIndex;
import com.solmevex.kqgiscore.data.tile.Pyramid;
import com.solmevex.kqgiscore.data.tile.TiledDatasetTileType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract public class VectorTileDataset implements ITileDataset {

    protected String mStrDatasetID;
    protected String mStrName;
    protected Rectd mMapExtent;
    protected String mStrCRS;
    protected Sizei mTileSize;
    protected Pyramid mPyramid;
    protected String mStrConnInfo;

    /**
     * Style JSON text; read by the append-style methods and returned by getStyle.
     */
    protected String mStrStyle;
    protected String mStrMetaInfo;
    /**
     * Bytes of a JSON object whose keys take the form appendstyle_<name>_sprite_json and similar;
     * getResourceByStyleName reads them.
     */
    protected byte[] mResource;
    protected String mStrParentID="";

    public DatasetType getType(){return DatasetType.Dataset_TiledDataset;};
    public String getParentID(){return mStrParentID;}
    public String getName() {
        return mStrName;
    }

    public boolean remove() {
        return false;
    }

    public boolean isValid() {
        return false;
    }

    public String getConnectionInfo() {
        return mStrConnInfo;
    }

    public Rectd getExtent() {
        return mMapExtent;
    }

    public String getSpatialCRS() {
        return mStrCRS;
    }

    public TiledDatasetTileType getTileDatasetType() {
        return TiledDatasetTileType.Vector;
    }

    /**
     * Returns null for a null index, an empty result, or a result without this key.
     */
    public byte[] readTile(TileIndex tileIndex) {
        if (tileIndex == null) {
            return null;
        }
        List<TileIndex> tiles = new ArrayList<TileIndex>();
        tiles.add(tileIndex);
        Map<TileIndex, byte[]> res = readTiles(tiles);
        if (res.size() == 0) {
            return null;
        }
        return res.get(tileIndex);
    }

    /**
     * Returns false for a null index or an empty result; otherwise returns the flag writeTiles
     * recorded for this index.
     */
    public boolean writeTile(TileIndex tileIndex, byte[] tileData) {
        if (tileIndex == null) {
            return false;
        }
        Map<TileIndex, byte[]> tiles = new HashMap<TileIndex, byte[]>();
        tiles.put(tileIndex, tileData);
        Map<TileIndex, Boolean> res = writeTiles(tiles);
        if (res.size() == 0) {
            return false;
        }
        return res.get(tileIndex);
    }

    public boolean createIndexes() {
        return false;
    }

    public Sizei getTileSize() {
        return mTileSize;
    }

    public Pyramid getPyramid() {
        return mPyramid;
    }
    /**
     * Collects names in the order Gson keeps the metadata keys, which is insertion order. Example:
     * metadata {"appendstyle_dark":{},"version":1} gives [dark]. A parse failure stops the scan
     * and returns whatever names were found so far.
     */
    public List<String> getAppendStyleNames(){
        List<String> styleNames = new ArrayList<String>();

        Gson gson = new Gson();
        try{
            JsonObject jsonObj = gson.fromJson(mStrStyle, JsonObject.class);
            JsonObject metadataObj = jsonObj.get("metadata").getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entries = metadataObj.entrySet();
            for (var entry:entries        ) {
                String key = entry.getKey();
                if(key.startsWith("appendstyle_")) {
                    // The name is all that follows the prefix, even where it holds "appendstyle_".
                    styleNames.add(key.substring("appendstyle_".length()));
                }
            }
        }
        catch (JsonSyntaxException e) {
            return styleNames;
        }
        catch (Exception e) {
            // Also covers a null style or missing metadata, which throw NullPointerException, and
            // metadata that is not an object, which throws IllegalStateException.
            return styleNames;
        }
        return styleNames;

    }
    /**
     * Returns null for a name not in getAppendStyleNames or for any parse failure, including an
     * entry that is not a JSON object. Otherwise returns the JSON text of
     * metadata.appendstyle_<name>.
     */
    public String getStyleByStyleName(String styleName){
        List<String> styleNames = getAppendStyleNames();
        String styleJson= "";
        if (!styleNames.contains(styleName)) return null;

        Gson gson = new Gson();
        try{
            JsonObject jsonObj = gson.fromJson(mStrStyle, JsonObject.class);
            JsonObject metadataObj = jsonObj.get("metadata").getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entries = metadataObj.entrySet();
            for (var entry:entries        ) {
                String key = entry.getKey();
                // The loop only finds the key; the value is then fetched again by name.
                if(key.equals("appendstyle_"+styleName)) {
                    JsonObject styleObj = metadataObj.get("appendstyle_"+styleName).getAsJsonObject();
                    styleJson = gson.toJson(styleObj);

                }
            }
        }
        catch (JsonSyntaxException e) {
            return null;
        }
        catch (Exception e) {
            return null;
        }
        System.out.print("Json:"+styleJson);
        return styleJson;
    }

    /**
     * Returns the empty string for an unknown name, where getStyleByStyleName returns null, and
     * returns null on a parse failure. For style dark, the keys appendstyle_dark_sprite_json,
     * _sprite_image, _sprite_2x_json and _sprite_2x_image are copied under the short names
     * sprite_json, sprite_image, sprite_2x_json and sprite_2x_image. Other keys are ignored, so a
     * known style without sprite keys gives {}.
     */
    public String getResourceByStyleName(String styleName){
        String resourceJson= "";
        List<String> styleNames = getAppendStyleNames();
        if (!styleNames.contains(styleName)) return resourceJson;

        Gson gson = new Gson();
        try{
            JsonObject dstResourceObj = new  JsonObject();
            // Decoded with the platform default charset. A null mResource throws here, and the
            // method returns null.
            String strResource = new String(mResource);
            JsonObject jsonObj = gson.fromJson(strResource, JsonObject.class);
            Set<Map.Entry<String, JsonElement>> entries = jsonObj.entrySet();
            for (var entry:entries        ) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                // A string value is stored as it is; any other value as its JSON text.
                String strValue = value.isJsonPrimitive() ? value.getAsString() : value.toString();
                if(key.equals("appendstyle_"+styleName + "_sprite_json")){
                    dstResourceObj.addProperty( "sprite_json", strValue );
                }
                else if(key.equals("appendstyle_"+styleName + "_sprite_image")){
                    dstResourceObj.addProperty( "sprite_image", strValue );
                }
                else if(key.equals("appendstyle_"+styleName + "_sprite_2x_json")){
                    dstResourceObj.addProperty( "sprite_2x_json", strValue );
                }
                else if(key.equals("appendstyle_"+styleName + "_sprite_2x_image")){
                    dstResourceObj.addProperty( "sprite_2x_image", strValue );
                }
            }
            resourceJson = gson.toJson(dstResourceObj);
        }
        catch (JsonSyntaxException e) {
            return null;
        }
        catch (Exception e) {
            return null;
        }
        System.out.print("Json:"+resourceJson);
        return resourceJson;

    }

    /**
     * Decodes a style or extend data column; a null column stays null.
     */
    protected static String decode(byte[] bytes, String charsetName) throws UnsupportedEncodingException {
        return bytes == null ? null : new String(bytes, charsetName);
    }

    public String getStyle(){
        return mStrStyle;
    }
    public String getExtendData(){
        return mStrMetaInfo;
    }

    /**
     * Returns the array held in the field, not a copy.
     */
    public byte[] getResource(){

        return mResource;
    }
}
