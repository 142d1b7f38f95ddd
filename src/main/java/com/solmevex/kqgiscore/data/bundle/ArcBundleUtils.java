/*
 * Reads and writes a tile cache kept as bundle files under a root's _alllayers folder, each file
 * holding a 128 by 128 block of tiles of one level, plus the Conf.xml and conf.cdi XML files that
 * describe the cache. A bundle is a 64-byte header, a table of 16384 eight-byte index entries,
 * then appended records of a 4-byte length followed by tile bytes. The readers group requested
 * tiles by bundle file and seek to each index entry. The writer appends under a .wlock file lock
 * and lists in-progress tiles in a shared set that readers in the same process consult.
 */
package com.solmevex.kqgiscore.data.bundle;

import com.solmevex.kqgiscore.base.IError;
import com.solmevex.kqgiscore.base.KQMath;
import com.solmevex.kqgiscore.base.Logger;
import com.solmevex.kqgiscore.base.PointF;
import com.solmevex.kqgiscore.base.Rectd;
import com.solmevex.kqgiscore.base.TileIndex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class ArcBundleUtils {
    /**
     * Tiles whose bytes writeTiles is appending right now, shared by every thread of the process:
     * getTiles polls until its tile leaves the set, and hasTiles pre-marks such tiles as present.
     * The synchronized wrapper lets writers and readers on different threads add, remove and test
     * entries concurrently.
     */
    private static Set<TileIndex> m_setSerializingTiles = Collections.synchronizedSet(new HashSet<>());
    /**
     * Closes a stream or file if it is not null and swallows any IOException from close, so
     * cleanup inside loops and finally blocks never throws.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if(closeable != null)
                closeable.close();
        }catch(IOException e) {

        }
    }
    /**
     * Lower-case hex padded with zeros to at least fieldWidth digits, e.g. toHex(256, 4) gives
     * "0100"; longer values are not cut.
     */
    public static String toHex(int num, int fieldWidth){
        return toHex(num, fieldWidth, '0');
    }
    public static String toHex(int num, int fieldWidth, char fillChar){
        // Builds a format such as "%04x", with fillChar in the flag position and fieldWidth as the
        // width, then applies it to num.
        String fmt = String.format("%%%c%dx", fillChar, fieldWidth);
        return String.format(fmt, num);
    }
    /**
     * Rounds both coordinates down to the start of their 128-tile group by integer division and
     * names the bundle by those starts in 4-digit hex, row from y and column from x: x=300, y=130
     * gives row group 128 and column group 256, so "R0080C0100".
     */
    public static String toBundleFileName(long x, long y){
        int nGroup = 128;
        int nRow = (int)(nGroup * (y / nGroup));
        int nCol = (int)(nGroup * (x / nGroup));
        return String.format("R%sC%s", toHex(nRow, 4), toHex(nCol, 4));
    }
    /**
     * Relative path of the bundle holding a tile, with the level as two decimal digits: level 5
     * with the tile above gives "L05/R0080C0100.bundle". hasTiles, getTiles and writeTiles use it
     * as the key that groups tiles per file.
     */
    public static String toBundlePathName(int z, long x, long y){
        String fmt = String.format("L%%%c%dd/%%s.bundle", '0', 2);
        return String.format(fmt, z, toBundleFileName(x, y));
    }
    /**
     * Same rounding as toBundleFileName for the row, e.g. 130 gives 128; writeTiles passes the
     * result to writeEmptyBundle.
     */
    public static int toRowGroup(long y){
        int nGroup = 128;
        int nRow = (int)(nGroup * (y / nGroup));
        return nRow;
    }
    /**
     * Column counterpart of toRowGroup, e.g. 300 gives 256.
     */
    public static int toColGroup(long x){
        int nGroup = 128;
        int nCol = (int)(nGroup * (x / nGroup));
        return nCol;
    }
    /**
     * Full path of a bundle from group starts already computed; backslashes become slashes and
     * every "//" collapses, so a base of "C:\cache\" with level 5 and groups 128 and 256 yields
     * "C:/cache/_alllayers/L05/R0080C0100.bundle".
     */
    public static String getFullPathByGroup(String basePath, int z, int rowGroup, int colGroup){
        String basePathFormat = basePath.replace("\\", "/");
        String subPath = String.format("L%02d/R%sC%s", z, toHex(rowGroup, 4), toHex(colGroup, 4));
        String filePath =  String.format("%s/_alllayers/%s.bundle", basePathFormat, subPath);
        return filePath.replace("//", "/");
    }
    /**
     * Same as getFullPathByGroup, but derives the groups from tile coordinates through
     * toBundleFileName.
     */
    public static String getFullPathByTile(String basePath, int z, long x, long y){
        String basePathFormat = basePath.replace("\\", "/");
        String subPath = String.format("L%02d/%s", z, toBundleFileName(x, y));
        String filePath =  String.format("%s/_alllayers/%s.bundle", basePathFormat, subPath);
        return filePath.replace("//", "/");
    }
    /**
     * Returns an IError code: KQ_NOERROR for a usable root, KQ_ERROR_SDE_FOLDER_IS_NOT_EXIST when a
     * read-only root is missing, KQ_ERROR_SDE_FILE_TYPE_INCORRECT when the root is not a directory
     * or a read-only cache lacks a non-empty _alllayers, conf.cdi or Conf.xml, and
     * KQ_ERROR_SDE_READ_FILE_FAILED when there is more than one subdirectory.
     */
    public static int checkValid(String rootPath, boolean isWriteable) {
        File dirInfo = new File(rootPath);
        if(!isWriteable && !dirInfo.exists()) {
            return IError.KQ_ERROR_SDE_FOLDER_IS_NOT_EXIST;
        }
        // A writable root that does not exist also ends here, since isDirectory is false for a
        // missing path.
        if(!dirInfo.isDirectory()) {
            return IError.KQ_ERROR_SDE_FILE_TYPE_INCORRECT;
        }
        // Only subdirectories of the root are counted; the cache itself is looked for inside the
        // single one found.
        File[] fileInfoList = dirInfo.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if(file.isDirectory() && !file.getName().equals(".") && !file.getName().equals(".."))
                    return true;
                return false;
            }
        });
        // A root with no subdirectory at all counts as empty and usable, in both read-only and
        // writable mode.
        if(fileInfoList.length > 1) {
            return IError.KQ_ERROR_SDE_READ_FILE_FAILED;
        } else if(fileInfoList.length == 0) {
            return IError.KQ_NOERROR;
        }
        // A writable root needs no further checks, so its one subdirectory is never inspected.
        if(isWriteable) {
            return IError.KQ_NOERROR;
        }
        // For read-only use the subdirectory must hold the layout that getMetaInfo reads: the
        // _alllayers tree plus the two metadata files.
        String subDir = fileInfoList[0].getAbsolutePath();
        File _alllayers = new File(subDir + "/_alllayers");
        File confCDI = new File(subDir + "/conf.cdi");
        File confXML = new File(subDir + "/Conf.xml");
        if(_alllayers.exists() && _alllayers.isDirectory()) {
            if(confCDI.exists() && confCDI.isFile()) {
                if(confXML.exists() && confXML.isFile()) {
                    if(confCDI.length() == 0 || confXML.length() == 0) {
                        return IError.KQ_ERROR_SDE_FILE_TYPE_INCORRECT;
                    }
                    return IError.KQ_NOERROR;
                } else {
                    return IError.KQ_ERROR_SDE_FILE_TYPE_INCORRECT;
                }
            }else {
                return IError.KQ_ERROR_SDE_FILE_TYPE_INCORRECT;
            }
        }else {
            return IError.KQ_ERROR_SDE_FILE_TYPE_INCORRECT;
        }
    }
    /**
     * Fills boundingBox and crs from an EnvelopeN document such as conf.cdi; returns false if
     * either argument is null, the file is missing, parsing fails, or the root or SpatialReference
     * element is absent.
     */
    public static boolean readBundleEnvelope(String xmlPath, StringBuffer crs, Rectd boundingBox) {
        if(crs == null || boundingBox == null)
            return false;
        File xmlFile = new File(xmlPath);
        if(!xmlFile.exists())
            return false;
        // crs is cleared only after the file is found, so the early false results leave the
        // caller's buffer as it was.
        crs.setLength(0);
        SAXReader saxReader = new SAXReader();
        try {
            // Turning off external entities stops the parser from resolving entity references to
            // outside files or URLs; a parser lacking these features throws, and that is ignored.
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // parser does not support these features
        }
        Document document = null;
        try {
            document = saxReader.read(xmlFile);
            Element envelopeN = document.getRootElement();
            if(envelopeN == null)
                return false;
            String txt = envelopeN.getName();
            // The root name is compared without regard to case, so "envelopeN" also passes.
            if(txt.compareToIgnoreCase("EnvelopeN") != 0)
                return false;
            Element spatialReference = envelopeN.element("SpatialReference");
            if(spatialReference == null)
                return false;
            Element XMin = envelopeN.element("XMin");
            boundingBox.m_minX = Double.valueOf(XMin.getText());
            Element YMin = envelopeN.element("YMin");
            boundingBox.m_minY = Double.valueOf(YMin.getText());
            Element XMax = envelopeN.element("XMax");
            boundingBox.m_maxX = Double.valueOf(XMax.getText());
            Element YMax = envelopeN.element("YMax");
            boundingBox.m_maxY = Double.valueOf(YMax.getText());
            Element WKT = spatialReference.element("WKT");
            Element LatestWKID = spatialReference.element("LatestWKID");
            Element WKID = spatialReference.element("WKID");
            // Prefers LatestWKID, then WKID, then WKT, and an EPSG code of 4326 becomes
            // "EPSG:4326"; getMetaInfo checks WKT first instead. When none of the three is present
            // the method still returns true with crs left empty.
            if(LatestWKID != null) {
                crs.append(String.format("EPSG:%s", LatestWKID.getText().trim()));
            }
            else if(WKID != null) {
                crs.append(String.format("EPSG:%s", WKID.getText().trim()));
            }else if(WKT != null) {
                crs.append(String.format("%s", WKT.getText().trim()));
            }
        } catch (DocumentException e) {
            return false;
        }
        return true;
    }
    /**
     * Returns style.json from the cache root as text decoded with the platform default charset, or
     * an empty string when it cannot be read.
     */
    static public String getStyle(String basePath) {
        File dirBasePath = new File(basePath);
        Path filePath = Paths.get(dirBasePath.getAbsolutePath() + "/style.json");
        String context = "";
        try {
            context = new String(Files.readAllBytes(filePath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return context;
    }
    /**
     * Returns extenddata.json from the cache root the same way as getStyle, empty on a read
     * failure.
     */
    static public String getExtendData(String basePath) {
        File dirBasePath = new File(basePath);
        Path filePath = Paths.get(dirBasePath.getAbsolutePath() + "/extenddata.json");
        String context = "";
        try {
            context = new String(Files.readAllBytes(filePath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return context;
    }
    /**
     * Raw bytes of resource.json from the cache root, or a zero-length array when the read fails.
     */
    static public byte[] getResource(String basePath) {
        File dirBasePath = new File(basePath);
        Path filePath = Paths.get(dirBasePath.getAbsolutePath() + "/resource.json");
        byte[] context = new byte[0];
        try {
            context = Files.readAllBytes(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return context;
    }
    /**
     * Builds the cache description from Conf.xml and then the extent from conf.cdi. Returns null
     * on a missing Conf.xml, a root other than CacheInfo, missing TileCacheInfo, SpatialReference
     * or TileOrigin, a parse error or a failed conf.cdi read; m_bValid is set only when all of
     * these pass.
     */
    public static BundleTilesMetaInfo getMetaInfo(String basePath) {
        File dirBasePath = new File(basePath);
        BundleTilesMetaInfo info = new BundleTilesMetaInfo();
        File ConfXML = new File(dirBasePath.getAbsolutePath() + "/Conf.xml");
        if(!ConfXML.exists()) {
            return null;
        }
        SAXReader saxReader = new SAXReader();
        try {
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // parser does not support these features
        }
        Document document = null;
        try {
            document = saxReader.read(ConfXML);
            Element CacheInfo = document.getRootElement();
            if(!"CacheInfo".equals(CacheInfo.getName())) {
                return null;
            }
            //TileCacheInfo
            Element TileCacheInfo = CacheInfo.element("TileCacheInfo");
            if(TileCacheInfo == null)
                return null;
            Element SpatialReference = TileCacheInfo.element("SpatialReference");
            if(SpatialReference == null)
                return null;
            // Order here is WKT, then LatestWKID, then WKID; a code is parsed as an integer and
            // reformatted, so 3857 becomes "EPSG:3857".
            Element WKT = SpatialReference.element("WKT");
            if(WKT != null) {
                info.m_strCRS = WKT.getText();
            }else {
                Element LatestWKID = SpatialReference.element("LatestWKID");
                if(LatestWKID != null) {
                    info.m_strCRS = String.format("EPSG:%d", Integer.valueOf(LatestWKID.getText()));
                }else {
                    Element WKID = SpatialReference.element("WKID");
                    if(WKID != null) {
                        info.m_strCRS = String.format("EPSG:%d", Integer.valueOf(WKID.getText()));
                    }
                }
            }
            Element TileOrigin = TileCacheInfo.element("TileOrigin");
            if(TileOrigin == null)
                return null;
            double xOrigin = Double.valueOf(TileOrigin.element("X").getText());
            double yOrigin = Double.valueOf(TileOrigin.element("Y").getText());
            info.m_oOrigin = new PointF(xOrigin, yOrigin);
            // A missing TileCols, TileRows or DPI element defaults to 256 each.
            Element TileCols = TileCacheInfo.element("TileCols");
            if(TileCols == null) {
                info.m_nCols = 256;
            }else {
                info.m_nCols = Integer.valueOf(TileCols.getText());
            }
            Element TileRows = TileCacheInfo.element("TileRows");
            if(TileRows == null) {
                info.m_nRows = 256;
            }else {
                info.m_nRows = Integer.valueOf(TileRows.getText());
            }
            Element DPI = TileCacheInfo.element("DPI");
            if(DPI == null) {
                info.m_nDPI = 256;
            }else {
                info.m_nDPI = Integer.valueOf(DPI.getText());
            }
            Element LODInfos = TileCacheInfo.element("LODInfos");
            if(LODInfos != null) {
                // Each LODInfo appends one level in document order; LevelID is kept as text, Scale
                // and Resolution are parsed as doubles.
                List<Element> LODInfoList = LODInfos.elements("LODInfo");
                for(int i = 0; i < LODInfoList.size();++i) {
                    Element LODInfo1 = LODInfoList.get(i);
                    String LevelID = LODInfo1.element("LevelID").getText();
                    double Scale = Double.valueOf(LODInfo1.element("Scale").getText());
                    double Resolution = Double.valueOf(LODInfo1.element("Resolution").getText());
                    BundleTilesMetaInfo.LODInfo lodInfo = new BundleTilesMetaInfo.LODInfo();
                    lodInfo.m_strID = LevelID;
                    lodInfo.m_dScale = Scale;
                    lodInfo.m_dResolution = Resolution;
                    info.m_listLODInfos.add(lodInfo);
                }
            }
            //TileImageInfo
            Element TileImageInfo = CacheInfo.element("TileImageInfo");
            Element CacheTileFormat = TileImageInfo.element("CacheTileFormat");
            info.m_strCacheTileFormat = CacheTileFormat.getText();

            //CacheStorageInfo
            Element CacheStorageInfo = CacheInfo.element("CacheStorageInfo");
            Element StorageFormat = CacheStorageInfo.element("StorageFormat");
            Element PacketSize = CacheStorageInfo.element("PacketSize");
            info.m_strStorageFormat = StorageFormat.getText();
            // A PacketSize of zero or less leaves m_nPacketSize at the value the new
            // BundleTilesMetaInfo already holds.
            int packageSize = Integer.valueOf(PacketSize.getText());
            if(packageSize > 0)
                info.m_nPacketSize = packageSize;
        } catch (DocumentException e) {
            return null;
        }
        StringBuffer crs = new StringBuffer();
        Rectd extent = new Rectd();
        // The envelope path uses basePath as given, while Conf.xml was found through the absolute
        // path; a failed envelope read makes the whole result null even though Conf.xml parsed.
        boolean isOk = readBundleEnvelope(basePath + "/conf.cdi", crs, extent);
        if(!isOk)
            return null;
        info.m_oBindingBox = extent;
        info.m_bValid = true;
        return info;
    }
    /**
     * Serializes info into the Conf.xml layout that getMetaInfo reads back; returns an empty
     * string for null info or a write error.
     */
    public static String buildMetaInfo(BundleTilesMetaInfo info) {
        String ret = "";
        if(info == null)
            return ret;
        Document document = DocumentHelper.createDocument();
        //CacheInfo
        Element CacheInfo = document.addElement("CacheInfo");
        // The namespace declarations are written as plain attributes on the root, so the prefixed
        // xsi:type values on the elements below refer to them.
        CacheInfo.addAttribute("xsi:type", "typens:CacheInfo");
        CacheInfo.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        CacheInfo.addAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
        CacheInfo.addAttribute("xmlns:typens","http://www.esri.com/schemas/ArcGIS/10.8");

        //TileCacheInfo
        Element TileCacheInfo = CacheInfo.addElement("TileCacheInfo");
        TileCacheInfo.addAttribute("xsi:type", "typens:TileCacheInfo");
        //SpatialReference
        Element SpatialReference = TileCacheInfo.addElement("SpatialReference");
        // Only WKT strings starting with PROJCS or GEOGCS get a coordinate-system type attribute;
        // an EPSG code gets none.
        String crsTrimmed = info.m_strCRS.trim();
        if(crsTrimmed.startsWith("PROJCS")) {
            SpatialReference.addAttribute("xsi:type", "typens:ProjectedCoordinateSystem");
        }else if(crsTrimmed.startsWith("GEOGCS")) {
            SpatialReference.addAttribute("xsi:type", "typens:GeographicCoordinateSystem");
        }
        // An EPSG code is written as both WKID and LatestWKID with the same number; any other
        // string goes in as WKT, untrimmed.
        if(crsTrimmed.startsWith("EPSG:")) {
            Element WKID = SpatialReference.addElement("WKID");
            // Strips the "EPSG:" prefix, so "EPSG:3857" becomes "3857".
            WKID.setText(crsTrimmed.substring("EPSG:".length()));
            Element LatestWKID = SpatialReference.addElement("LatestWKID");
            LatestWKID.setText(crsTrimmed.substring("EPSG:".length()));
        }else {
            Element WKT = SpatialReference.addElement("WKT");
            WKT.setText(info.m_strCRS);
        }
        Element TileOrigin = TileCacheInfo.addElement("TileOrigin");
        TileOrigin.addAttribute("xsi:type", "typens:PointN");
        PointF origin = info.m_oOrigin;
        Element X = TileOrigin.addElement("X");
        // %10f gives six decimals padded to ten characters, so 0.0 becomes "  0.000000";
        // getMetaInfo parses it back with Double.valueOf, which ignores the leading spaces.
        X.setText(String.format("%10f", origin.m_x));
        Element Y = TileOrigin.addElement("Y");
        Y.setText(String.format("%10f", origin.m_y));

        Element TileCols = TileCacheInfo.addElement("TileCols");
        TileCols.setText(String.format("%d", info.m_nCols));

        Element TileRows = TileCacheInfo.addElement("TileRows");
        TileRows.setText(String.format("%d", info.m_nRows));

        Element DPI = TileCacheInfo.addElement("DPI");
        DPI.setText(String.format("%d", info.m_nDPI));

        Element LODInfos = TileCacheInfo.addElement("LODInfos");
        LODInfos.addAttribute("xsi:type", "typens:ArrayOfLODInfo");
        for(BundleTilesMetaInfo.LODInfo lod : info.m_listLODInfos) {
            Element LODInfo1 = LODInfos.addElement("LODInfo"); 
            LODInfo1.addAttribute("xsi:type", "typens:LODInfo");

            Element LevelID = LODInfo1.addElement("LevelID");
            LevelID.setText(lod.m_strID);

            Element Scale = LODInfo1.addElement("Scale");
            // Double.toString keeps full precision, so scale and resolution round-trip exactly
            // through getMetaInfo.
            Scale.setText(Double.toString(lod.m_dScale));

            Element Resolution = LODInfo1.addElement("Resolution");
            Resolution.setText(Double.toString(lod.m_dResolution));
        } 

        // PreciseDPI repeats the integer DPI.
        Element PreciseDPI = TileCacheInfo.addElement("PreciseDPI");
        PreciseDPI.setText(String.format("%d", info.m_nDPI));

        //TileImageInfo
        Element TileImageInfo = CacheInfo.addElement("TileImageInfo");
        TileImageInfo.addAttribute("xsi:type", "typens:TileImageInfo");

        Element CacheTileFormat = TileImageInfo.addElement("CacheTileFormat");
        CacheTileFormat.setText(info.m_strCacheTileFormat);

        // The image settings below are fixed values and are not taken from info.
        Element CompressionQuality = TileImageInfo.addElement("CompressionQuality");
        CompressionQuality.setText("75");

        Element Antialiasing = TileImageInfo.addElement("Antialiasing");
        Antialiasing.setText("false");

        Element BandCount = TileImageInfo.addElement("BandCount");
        BandCount.setText("1");

        Element LERCError = TileImageInfo.addElement("LERCError");
        LERCError.setText("0");

        //CacheStorageInfo
        Element CacheStorageInfo = CacheInfo.addElement("CacheStorageInfo");
        CacheStorageInfo.addAttribute("xsi:type", "typens:TileImageInfo");

        Element StorageFormat = CacheStorageInfo.addElement("StorageFormat");
        StorageFormat.setText(info.m_strStorageFormat);

        Element PacketSize = CacheStorageInfo.addElement("PacketSize");
        PacketSize.setText(Integer.toString(info.m_nPacketSize));

        // Pretty-printed into a StringWriter; the encoding only sets the XML declaration, since
        // the result is returned as a string.
        OutputFormat formatter = OutputFormat.createPrettyPrint();
        formatter.setEncoding("UTF-8");
        StringWriter out = new StringWriter();
        XMLWriter writer = new XMLWriter(out, formatter);
        try {
            writer.write(document);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return out.toString();
    }
    /**
     * Reports for each requested tile whether its bundle index entry points at data, without
     * reading any tile bytes. A missing or empty bundle or an empty slot gives false; a tile whose
     * entry could not be read is left out of the map.
     */
    public static Map<TileIndex, Boolean> hasTiles(String basePath, List<TileIndex> zxys) {
        Map<TileIndex, Boolean> ret = new HashMap<>();
        List<TileIndex> zxys_p = new ArrayList<>();
        // Tiles that writeTiles is appending right now are pre-marked present; they still go
        // through the file lookup below, which puts its own entry for the same z/x/y.
        for(int i = zxys.size()-1; i >=0 ; --i) {
            TileIndex index = zxys.get(i);
            if(m_setSerializingTiles.contains(index)) {
                ret.put(index, true);
            }
            zxys_p.add(index);
        }

        List<String> tileList = new ArrayList<>();
        Set<String> keySet = new HashSet<>();
        HashMap<String, List<String> > dictFile = new HashMap<>();
        // The "z/x/y" string drops duplicate requests, and dictFile groups the remaining keys by
        // bundle path so each file is opened once.
        for(int i = 0; i < zxys_p.size();++i) {
            TileIndex zxy = zxys_p.get(i);
            String key =  String.format("%d/%d/%d", zxy.z, zxy.x, zxy.y);
            if(!keySet.contains(key)) {
                tileList.add(key);
                keySet.add(key);
                String fileKey = toBundlePathName(zxy.z, zxy.x, zxy.y);
                if(!dictFile.containsKey(fileKey)) {
                    dictFile.put(fileKey, new ArrayList<>());
                }
                dictFile.get(fileKey).add(key);
            }
        }
        for(Map.Entry<String, List<String>> entry: dictFile.entrySet()) {
            String file = entry.getKey();
            List<String> tiles = entry.getValue();
            String filePath = String.format("%s/_alllayers/%s", basePath, file);
            File fileInfo = new File(filePath);
            RandomAccessFile fileBundle = null;
            try {
                // If opening fails the handle stays null; the exists check below then reports the
                // tile absent.
                fileBundle = new RandomAccessFile(fileInfo, "r");
            }catch(FileNotFoundException e) {

            }
            for(int i = 0; i < tiles.size();++i) {
                String tile = tiles.get(i);
                String[] zxy = tile.split("/");
                assert(zxy.length == 3);
                if(zxy.length != 3) {
                    return new HashMap<>();
                }
                int z = Integer.valueOf(zxy[0]);
                int x = Integer.valueOf(zxy[1]);
                int y = Integer.valueOf(zxy[2]);
                if(!fileInfo.exists()) {
                    ret.put(new TileIndex(z, x, y), false);
                    continue;
                }
                // 64+128*128*8 = 131136 bytes is the size of a bundle with header and index only,
                // as writeEmptyBundle creates it, so a file this small holds no tiles.
                if(fileInfo.length() <= (64+128*128*8)) {
                    ret.put(new TileIndex(z, x, y), false);
                    continue;
                }	
                int nGroup = 128;
                long nRowGroup = nGroup * (y / nGroup);
                long nColGroup = nGroup * (x / nGroup);
                // Row-major position in the 128-wide index: x=300, y=130 gives groups 256 and 128,
                // index 128*2+44 = 300, and entry offset 64+300*8 = 2464.
                int index = (int)(128 * (y - nRowGroup) + (x - nColGroup));
                int seekTo = 64 + index * 8;
                try {
                    fileBundle.seek(seekTo);
                    byte[] indexBytes = new byte[4];
                    fileBundle.read(indexBytes);
                    // Only the first 4 of the 8 entry bytes are used; 4 is the value
                    // writeEmptyBundle stores for an empty slot, while a written tile stores its
                    // data position, which is at least 131140.
                    int offset = KQMath.byteArrayToInt(indexBytes);
                    if(offset == 4) {
                        ret.put(new TileIndex(z, x, y), false);
                        continue;
                    }
                    ret.put(new TileIndex(z, x, y), true);
                }catch (IOException e) {
                    // A read error leaves the tile out of the result instead of marking it absent.
                    continue;
                }
            }
            closeQuietly(fileBundle);
        }
        return ret;
    }
    /**
     * Single-tile form of hasTiles; a tile that hasTiles left out of its result counts as absent.
     */
    public static boolean hasTile(String basePath, TileIndex zxy) {
        ArrayList<TileIndex> lst = new ArrayList<>();
        lst.add(zxy);
        Map<TileIndex, Boolean> ret = hasTiles(basePath, lst);
        if(ret == null || ret.isEmpty() || !ret.containsKey(zxy))
            return false;
        return ret.get(zxy);
    }
    /**
     * Reads the bytes of each requested tile, grouping requests by bundle file like hasTiles; a
     * tile that is missing, empty or unreadable maps to a zero-length array rather than being left
     * out.
     */
    public static Map<TileIndex, byte[]> getTiles(String basePath, List<TileIndex> zxys) {
        Map<TileIndex, byte[]> ret = new HashMap<>();
        List<String> tileList = new ArrayList<>();
        Set<String> keySet = new HashSet<>();
        Map<String, List<String> > dictFile = new HashMap<>();
        for(int i = 0; i < zxys.size();++i) {
            TileIndex zxy = zxys.get(i);
            String key =  String.format("%d/%d/%d", zxy.z, zxy.x, zxy.y);
            if(!keySet.contains(key)) {
                tileList.add(key);
                keySet.add(key);
                String fileKey = toBundlePathName(zxy.z, zxy.x, zxy.y);
                if(!dictFile.containsKey(fileKey)) {
                    dictFile.put(fileKey, new ArrayList<>());
                }
                dictFile.get(fileKey).add(key);
            }
        }
        for(Map.Entry<String, List<String>> entry: dictFile.entrySet()) {
            String file = entry.getKey();
            List<String> tiles = entry.getValue();
            String filePath = String.format("%s/_alllayers/%s", basePath, file);
            File fileInfo = new File(filePath);
            RandomAccessFile fileBundle = null;
            try {
                fileBundle = new RandomAccessFile(fileInfo, "r");
            }catch(FileNotFoundException e) {

            }
            for(int i = 0; i < tiles.size();++i) {
                String tile = tiles.get(i);
                String[] zxy = tile.split("/");
                assert(zxy.length == 3);
                if(zxy.length != 3) {
                    return new HashMap<>();
                }
                int z = Integer.valueOf(zxy[0]);
                int x = Integer.valueOf(zxy[1]);
                int y = Integer.valueOf(zxy[2]);
                boolean bHas = false;
                // wait while the tile is being written
                while(true) {
                    // Polls every 100 ms until writeTiles removes the tile from the shared set, so
                    // a tile this process is still appending is not read half-written; an
                    // interrupt only ends one sleep early and polling continues.
                    bHas = m_setSerializingTiles.contains(new TileIndex(z, x, y));
                    if(bHas) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {

                        }
                    }else {
                        break;
                    }
                }

                if(!fileInfo.exists()) {
                    ret.put(new TileIndex(z, x, y), new byte[0]);
                    continue;
                }
                // Same empty-bundle test as hasTiles, here giving a zero-length array.
                if(fileInfo.length() <= (64+128*128*8)) {
                    ret.put(new TileIndex(z, x, y), new byte[0]);
                    continue;
                }	
                int nGroup = 128;
                long nRowGroup = nGroup * (y / nGroup);
                long nColGroup = nGroup * (x / nGroup);
                int index = (int)(128 * (y - nRowGroup) + (x - nColGroup));
                int seekTo = 64 + index * 8;
                try {
                    fileBundle.seek(seekTo);
                    byte[] indexBytes = new byte[4];
                    fileBundle.read(indexBytes);
                    // The entry holds the position of the tile data, and the 4-byte length sits
                    // just before it: after one 1000-byte tile is appended to an empty bundle, the
                    // entry reads 131140, the length is at 131136 and the data ends at 132140.
                    long offset = KQMath.byteArrayToInt(indexBytes);
                    if(offset == 4) {
                        ret.put(new TileIndex(z, x, y), new byte[0]);
                        continue;
                    }				
                    long fileLen = fileInfo.length();
                    assert(offset - 4 < fileLen);
                    fileBundle.seek(offset - 4);
                    byte[] lengthBytes = new byte[4];
                    fileBundle.read(lengthBytes);
                    int tileSize = KQMath.byteArrayToInt(lengthBytes);
                    assert(tileSize >= 0);
                    // A negative length or a short read yields an empty tile instead of partial
                    // bytes.
                    if(tileSize < 0) {
                        ret.put(new TileIndex(z, x, y), new byte[0]);
                        continue;
                    }
                    byte[] tileData = new byte[tileSize];
                    int readTileSize = fileBundle.read(tileData);
                    assert(tileSize == readTileSize);
                    if(tileSize != readTileSize) {
                        ret.put(new TileIndex(z, x, y), new byte[0]);
                        continue;
                    }
                    ret.put(new TileIndex(z, x, y), tileData);
                }catch (IOException e) {
                    // Any I/O error is printed to standard output and turns into an empty tile.
                    System.out.println(e.toString());
                    ret.put(new TileIndex(z, x, y), new byte[0]);
                    continue;
                }
            }
            closeQuietly(fileBundle);
        }
        return ret;
    }
    /**
     * Returns null for a null index or when getTiles has no entry for it; an empty or missing tile
     * comes back as a zero-length array.
     */
    public static byte[] getTile(String basePath, TileIndex zxy) {
        if(zxy == null)
            return null;
        List<TileIndex> lst = new ArrayList<>();
        lst.add(zxy);
        Map<TileIndex, byte[]> tiles = getTiles(basePath, lst);
        if(tiles.size() != 0 && tiles.containsKey(zxy)) {
            return tiles.get(zxy);
        }
        return null;
    }

    /**
     * Compares the FileSize header field, the 8 bytes at offset 24 in the layout writeEmptyBundle
     * writes, with the file's real length; writeTiles rewrites that field after each append.
     * Returns false if the file is missing or cannot be opened or read.
     */
    public static boolean isBundleFileSizeMatch(String filePath) {
        File fileInfo = new File(filePath);
        if(!fileInfo.exists())
            return false;
        boolean isOK = false;
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(fileInfo, "r");
            //offset
            file.seek(24);
            isOK = true;
        }catch(IOException e) {
            isOK = false;
        }
        if(isOK == false) {
            return false;
        }
        long sz = 0;
        byte[] szBytes = new byte[8];
        try {
            file.read(szBytes);
            sz = KQMath.byteArrayToLong(szBytes);
        }catch(IOException e) {
            return false;
        }finally {
            closeQuietly(file);
        }
        long fileSize = fileInfo.length();
        return (sz == fileSize);
    }
    /**
     * Counts written tiles on one level by reading each bundle's index and counting entries that
     * differ from the empty marker; returns 0 for a null base path or a missing level folder.
     */
    public static long getTilesCount(String basePath, int level) {
        long ret = 0;
        if(basePath == null)
            return 0;
        String filePath = String.format("%s/_alllayers/%s", basePath, String.format("L%02d", level));
        File fileInfo = new File(filePath);
        if(fileInfo.exists() == false)
            return 0;
        // Only regular files whose names end in .bundle, in any letter case, are counted.
        File[] fileInfoList = fileInfo.listFiles(new FileFilter(){

            @Override
            public boolean accept(File file) {
                if(file == null)
                    return false;
                if(!file.isFile())
                    return false;
                if(!file.getName().toLowerCase().endsWith(".bundle"))
                    return false;
                return true;
            }
        });

        for(File bundleFileInfo : fileInfoList) {
            if(bundleFileInfo == null)
                continue;
            // Files of 131136 bytes or less hold no tile data and are skipped without being
            // opened.
            if(bundleFileInfo.length() > (64+128*128*8)) {
                RandomAccessFile bundleFile = null;
                try {
                    bundleFile = new RandomAccessFile(bundleFileInfo, "r");
                }catch(FileNotFoundException e) {
                    continue;
                }
                try {
                    // Header and whole index are read in one call and then walked from memory
                    // after skipping the 64-byte header.
                    byte[] dataHeader = new byte[64+128*128*8];
                    bundleFile.read(dataHeader);
                    InputStream inputStream = new ByteArrayInputStream(dataHeader);
                    inputStream.skip(64);
                    // The 8 bytes of an empty entry; every other pattern counts as one tile. The x
                    // and y loops only bound the walk to 16384 entries read one after another.
                    byte[] mask = new byte[] {4,0,0,0,0,0,0,0};
                    for(int x = 0; x < 128; ++x) {
                        for(int y = 0; y < 128; ++y) {
                            //index
                            byte[] tileHeadIndexDataBytes = new byte[8];
                            try {
                                inputStream.read(tileHeadIndexDataBytes);
                            } catch (IOException e) {
                                continue;
                            }

                            if(!Arrays.equals(tileHeadIndexDataBytes, mask)) {
                                ret += 1;
                            }
                        }
                    }
                }catch (IOException e) {
                    continue;
                }finally {
                    closeQuietly(bundleFile);
                }
            }
        }
        return ret;
    }
    /**
     * Serializes an extent and coordinate system into the EnvelopeN form that readBundleEnvelope
     * parses; coordinates use nine decimals, e.g. 120.5 becomes "120.500000000".
     */
    public static String buildBundleEnvelopeNXML(String crs, String epsg, Rectd boundingBox) {
        String ret = "";
        Document document = DocumentHelper.createDocument();
        //EnvelopeN
        Element EnvelopeN = document.addElement("EnvelopeN");
        EnvelopeN.addAttribute("xsi:type", "typens:EnvelopeN");
        EnvelopeN.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        EnvelopeN.addAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");

        Element XMin = EnvelopeN.addElement("XMin");
        XMin.setText(String.format("%.9f", boundingBox.m_minX));

        Element YMin = EnvelopeN.addElement("YMin");
        YMin.setText(String.format("%.9f", boundingBox.m_minY));

        Element XMax = EnvelopeN.addElement("XMax");
        XMax.setText(String.format("%.9f", boundingBox.m_maxX));

        Element YMax = EnvelopeN.addElement("YMax");
        YMax.setText(String.format("%.9f", boundingBox.m_maxY));

        //SpatialReference
        Element SpatialReference = EnvelopeN.addElement("SpatialReference");
        String crsTrimmed = crs.trim();
        // A crs that is not an EPSG code goes in as WKT, and epsg may still add WKID elements; an
        // EPSG crs replaces epsg, so "EPSG:4326" yields WKID and LatestWKID 4326 and no WKT.
        if(!crsTrimmed.startsWith("EPSG:")) {
            Element wkt = SpatialReference.addElement("WKT");
            wkt.setText(crs);
            if(crsTrimmed.startsWith("PROJCS")) {
                SpatialReference.addAttribute("xsi:type", "typens:ProjectedCoordinateSystem");
            } else if(crsTrimmed.startsWith("GEOGCS")) {
                SpatialReference.addAttribute("xsi:type", "typens:GeographicCoordinateSystem");
            }
        }else {
            epsg = crsTrimmed;
        }
        // An empty epsg, or one without the "EPSG:" prefix, adds no WKID elements.
        if(epsg.length() != 0) {
            if(epsg.startsWith("EPSG:")) {
                Element WKID = SpatialReference.addElement("WKID");
                WKID.setText(epsg.substring("EPSG:".length()));

                Element LatestWKID = SpatialReference.addElement("LatestWKID");
                LatestWKID.setText(epsg.substring("EPSG:".length()));
            }
        }
        OutputFormat formatter = OutputFormat.createPrettyPrint();
        formatter.setEncoding("UTF-8");
        StringWriter out = new StringWriter();
        XMLWriter writer = new XMLWriter(out, formatter);
        try {
            writer.write(document);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return out.toString();
    }
    /**
     * Creates or replaces the bundle for one level and group with header and index only, every
     * slot empty; returns false if the folder cannot be made, the file exists while bOverwrite is
     * false, or writing fails.
     */
    public static boolean writeEmptyBundle(String basePath, int level, int rowGroup, int colGroup, boolean bOverwrite) {
        boolean ret = false;
        String subPath = String.format("L%02d/R%sC%s.bundle", level, toHex(rowGroup, 4), toHex(colGroup, 4));
        subPath = subPath.replace("\\", "/");
        String filePath =  String.format("%s/_alllayers/%s", basePath, subPath);
        File fileInfo = new File(filePath);
        boolean isOk = true;
        // When mkdirs fails it waits 500 ms and the existence check below decides, so a folder
        // made by another writer in the meantime still lets the call go on.
        if(!fileInfo.getParentFile().exists()) {
            isOk = fileInfo.getParentFile().mkdirs();
            if(!isOk) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
            }
        }
        File fileInfo2 = new File(filePath);
        if (!fileInfo2.getParentFile().exists()) {
            return false;
        }

        File fileInfo1 = new File(filePath);
        if(fileInfo1.exists() && !bOverwrite) {
            return false;
        }
        // The header fields are each 4 or 8 bytes and add up to 64, which puts FileSize at offset
        // 24, where isBundleFileSizeMatch and writeTiles access it.
        ByteArrayOutputStream ds = new ByteArrayOutputStream(128 * 128 * 8 + 64);
        try {
            byte[] Version = KQMath.intToByteArray(3);
            ds.write(Version); //3
            byte[] NumRecords = KQMath.intToByteArray(0);
            ds.write(NumRecords); //0
            byte[] MaxRecordSize = KQMath.intToByteArray(128 * 128 * 8 + 20);
            ds.write(MaxRecordSize);
            byte[] OffsetSize = KQMath.intToByteArray(5);
            ds.write(OffsetSize); //5
            byte[] SlackSpace = KQMath.longToByteArray(0);
            ds.write(SlackSpace); //8
            byte[] FileSize = KQMath.longToByteArray(128 * 128 * 8 + 64);
            ds.write(FileSize); //8
            byte[] UserHeaderOffset = KQMath.longToByteArray(40);
            ds.write(UserHeaderOffset); //8
            byte[] UserHeaderSize = KQMath.intToByteArray(128 * 128 * 8 + 20);
            ds.write(UserHeaderSize); //4
            byte[] Legacy1 = KQMath.intToByteArray(3);
            ds.write(Legacy1); //4
            byte[] Legacy2 = KQMath.intToByteArray(0);
            ds.write(Legacy2); //4
            byte[] Legacy3 = KQMath.intToByteArray(128 * 128);
            ds.write(Legacy3); //4
            byte[] Legacy4 = KQMath.intToByteArray(5);
            ds.write(Legacy4); //4
            byte[] IndexSize = KQMath.intToByteArray(128 * 128 * 8);
            ds.write(IndexSize); //4
            // Each of the 16384 slots holds 4, the empty marker that hasTiles, getTiles and
            // getTilesCount test for.
            byte[] recordInfo = KQMath.longToByteArray(4);
            for(int i = 0; i < (128 * 128); ++i) {
                ds.write(recordInfo);
            }
        }catch(IOException e) {
            return false;
        }
        byte[] outputData = ds.toByteArray();
        // The buffer must be exactly 131136 bytes, the size the readers treat as an empty bundle.
        if(outputData.length != (64+128*128*8)) {
            assert(outputData.length == (64+128*128*8));
            Logger.logger.debug("outputData.length!=0x40+128*128*8");
            return false;
        }
        try {
            // FileOutputStream truncates an existing file, so an overwrite drops all tile data
            // previously stored in it.
            FileOutputStream outputStream = new FileOutputStream(fileInfo1);
            outputStream.write(outputData);
            outputStream.flush();
            outputStream.close();
        }catch (FileNotFoundException e) {
            Logger.logger.debug("FileNotFound");
            return false;
        }catch (IOException e) {
            Logger.logger.debug("IOException");
            return false;
        }
        ret = true;
        return ret;
    }
    /**
     * Appends each tile to its bundle, creating the folder and an empty bundle as needed, then
     * points the tile's index entry at the new data. Returns true for an empty map, and false for
     * a null base path or on any folder, lock or I/O failure, after which later bundles are not
     * written.
     */
    public static boolean writeTiles(String basePath, Map<TileIndex, byte[]> tilesData) {
        boolean isOK = false;
        if(basePath == null)
            return false;
        if(tilesData.size() == 0)
            return true;
        List<String> tileList = new ArrayList<>();
        Set<String> keySet = new HashSet<>();
        HashMap<String, List<String> > dictFile = new HashMap<>();
        // Tiles are grouped per bundle path so each file is locked and opened once; each "z/x/y"
        // key is turned back into a TileIndex below to fetch its bytes.
        for(Map.Entry<TileIndex, byte[]> entry : tilesData.entrySet()) {
            TileIndex zxy = entry.getKey();
            String key =  String.format("%d/%d/%d", zxy.z, zxy.x, zxy.y);
            if(!keySet.contains(key)) {
                tileList.add(key);
                keySet.add(key);
                String fileKey = toBundlePathName(zxy.z, zxy.x, zxy.y);
                if(!dictFile.containsKey(fileKey)) {
                    dictFile.put(fileKey, new ArrayList<>());
                }
                dictFile.get(fileKey).add(key);
            }
        }
        for(Map.Entry<String, List<String>> entry: dictFile.entrySet()) {
            String file = entry.getKey();
            List<String> tiles = entry.getValue();
            String filePath = String.format("%s/_alllayers/%s", basePath, file);
            File fileInfo = new File(filePath);
            if(!fileInfo.getParentFile().exists()) {
                isOK = fileInfo.getParentFile().mkdirs();
                if(!isOK) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }
                }
            }
            File fileInfo2 = new File(filePath);
            if (!fileInfo2.getParentFile().exists()) {
                return false;
            }
            FileChannel fileChannel = null;
            RandomAccessFile bundleFile = null;
            TileIndex tileWriting = null;
            try {
                // The lock is taken on a sibling .wlock file, which this stream creates or
                // empties. tryLock returns null while another process holds it, which retries at
                // once, and throws OverlappingFileLockException when this process already holds
                // it, which retries after a second.
                fileChannel = new FileOutputStream(filePath +".wlock").getChannel(); 
                FileLock lock = null;
                while(lock == null) {
                    try {
                        lock = fileChannel.tryLock();
                    }catch(IOException | OverlappingFileLockException e) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {

                        }
                    }
                }
                File bundleFileInfo = new File(filePath);
                // Mode "rw" creates a missing bundle as a zero-length file, so the size check
                // below then has the empty header and index written first.
                bundleFile = new RandomAccessFile(filePath, "rw");
                for(int i = 0; i < tiles.size();++i) {
                    String tile = tiles.get(i);
                    String[] zxy = tile.split("/");
                    assert(zxy.length == 3);
                    if(zxy.length == 3) {
                        int z = Integer.valueOf(zxy[0]);
                        int x = Integer.valueOf(zxy[1]);
                        int y = Integer.valueOf(zxy[2]);
                        TileIndex tileIndex = new TileIndex(z, x, y);
                        // Marking the tile here makes getTiles wait and hasTiles report it as
                        // present until its index entry and the header size have been updated, or
                        // until the write fails.
                        if(!m_setSerializingTiles.contains(tileIndex)) {
                            // A tile already in the set, being written by another thread, skips
                            // this whole branch and is not written by this call; remembering the
                            // tile lets the finally block unmark it if this iteration fails part
                            // way.
                            m_setSerializingTiles.add(tileIndex);
                            tileWriting = tileIndex;
                            // A bundle shorter than header plus index, including one just created
                            // by the open above, is rebuilt by writeEmptyBundle through its own
                            // stream, and its length is read again afterwards.
                            if(!bundleFileInfo.exists() || bundleFileInfo.length() < (128*128*8+64)) {
                                isOK = writeEmptyBundle(basePath, z, toRowGroup(y), toColGroup(x), true);
                                if(!isOK)
                                    return false;
                            }
                            byte[] tileBytes = tilesData.get(tileIndex);
                            long fileRealSize = bundleFileInfo.length();
                            if(fileRealSize < (64+128* 128*8)) {
                                assert(false);
                                return false;
                            }
                            // Record layout: 4-byte length at the old end of file, then the tile
                            // bytes, so the data position is the old end plus 4.
                            int tileSize = tileBytes.length;
                            byte[] tileSizeBytes = KQMath.intToByteArray(tileSize);

                            // append size and tile data at the end of the file
                            bundleFile.seek(fileRealSize);
                            bundleFile.write(tileSizeBytes);
                            bundleFile.write(tileBytes);

                            long tileDataPos = fileRealSize + 4;

                            // update the index entry of the tile
                            int nGroup = 128;
                            long nRowGroup = nGroup * (y / nGroup);
                            long nColGroup = nGroup * (x / nGroup);
                            long index = 128 * (y - nRowGroup) + (x - nColGroup);
                            long seekTo = 64 + index * 8;
                            bundleFile.seek(seekTo);
                            // The position is stored as a 4-byte int, matching the 4 bytes the
                            // readers take from each entry.
                            int tileDataIndex = (int)tileDataPos;
                            byte[] tileDataIndexBytes = KQMath.intToByteArray(tileDataIndex);
                            // Data is appended before the entry changes, so until this write the
                            // slot still reads as empty or as the earlier version of the tile; a
                            // rewritten tile leaves its old record in the file unreferenced.
                            bundleFile.write(tileDataIndexBytes);

                            // update the file size in the header
                            bundleFile.seek(24);
                            // Appending 1000 bytes to an empty bundle moves the length from 131136
                            // to 132140, which is then stored at offset 24.
                            long fileSize = bundleFile.length();
                            byte[] fileSizeBytes = KQMath.longToByteArray(fileSize);
                            assert(fileSize == (fileRealSize + 4 + tileBytes.length));
                            bundleFile.write(fileSizeBytes);
                            m_setSerializingTiles.remove(tileIndex);
                            tileWriting = null;
                        }
                    }
                }
                bundleFile.close();
                // Released here before the finally block closes the channel, which would also
                // release it.
                if(lock != null)
                    lock.release();
            } catch (IOException e) {
                return false;
            } finally {
                // Unmarks a tile whose write failed part way so getTiles stops waiting for it.
                if(tileWriting != null)
                    m_setSerializingTiles.remove(tileWriting);
                closeQuietly(bundleFile);
                closeQuietly(fileChannel);
            }
        }
        isOK = true;
        return isOK;
    }
    /**
     * Single-tile form of writeTiles; the same locking, marking and empty-bundle creation apply.
     */
    public static boolean writeTile(String basePath, TileIndex index, byte[] tileBytes) {
        Map<TileIndex, byte[]> tilesData = new HashMap<>();
        tilesData.put(index, tileBytes);
        return writeTiles(basePath, tilesData);
    }
}
