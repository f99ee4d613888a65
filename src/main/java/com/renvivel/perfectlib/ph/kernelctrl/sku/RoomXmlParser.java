/*
 * Reads room.xml under a root folder and pulls out the image paths listed for one SKU. The
 * constructor parses eagerly, so each getter only reads the RoomXmlData built then, and a parse
 * failure surfaces as an unchecked exception from the constructor. Paths come back prefixed with
 * the root folder, and an image the file does not list reads back as an empty string.
 */
package com.renvivel.perfectlib.ph.kernelctrl.sku;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuMetadata;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * to get the images in room.xml
 */
public final class RoomXmlParser
{
    private final RoomXmlData roomData;

    public RoomXmlParser(SkuMetadata sku, String rootPath)
    {
        roomData = parse(sku, rootPath);
    }

    /**
     * Walks every skus element and checks its direct sku children whose guid attribute equals
     * sku.skuGUID. It records each image child by its name attribute; an image name repeated later
     * overwrites the earlier path, and names other than the four handled are ignored.
     */
    private static RoomXmlData parse(SkuMetadata sku, String rootPath)
    {
        RoomXmlData roomData = new RoomXmlData();
        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(resolvePath(rootPath, "room.xml"));
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
            document.getDocumentElement().normalize();

            final NodeList skusList = document.getElementsByTagName("skus");
            final int skuListCount = skusList.getLength();
            for (int i = 0; i < skuListCount; i++)
            {
                NodeList skuList = skusList.item(i).getChildNodes();

                final int skuCount = skuList.getLength();
                for (int j = 0; j < skuCount; j++)
                {
                    Node node = skuList.item(j);
                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("sku"))
                    {
                        Element skuElement = (Element) node;
                        // Several matching sku elements, even under different skus elements, are
                        // all read, and their images merge into the same RoomXmlData.
                        if (skuElement.getAttribute("guid").equals(sku.skuGUID))
                        {
                            NodeList imagesList = skuElement.getChildNodes();
                            final int imageCount = imagesList.getLength();
                            for (int k = 0; k < imageCount; k++)
                            {
                                Node node2 = imagesList.item(k);
                                if (node2.getNodeName().equals("image"))
                                {
                                    Element image = (Element) node2;
                                    String imageType = image.getAttribute("name");
                                    switch (imageType)
                                    {
                                        case "menu_popup_n":
                                            roomData.menuPopupImage = resolvePath(rootPath, image.getAttribute("path"));
                                            break;
                                        case "sku_thumbnail":
                                            roomData.skuThumbnail = resolvePath(rootPath, image.getAttribute("path"));
                                            break;
                                        case "menu":
                                            roomData.menuImage = resolvePath(rootPath, image.getAttribute("path"));
                                            break;
                                        case "item_thumbnail":
                                            // DOM getAttribute returns an empty string for a
                                            // missing attribute, so an item_thumbnail without
                                            // item_guid is stored under the key "" and a later one
                                            // replaces it.
                                            String itemGuid = image.getAttribute("item_guid");
                                            String itemThumbnailPath = resolvePath(rootPath, image.getAttribute("path"));
                                            roomData.itemThumbnails.put(itemGuid, itemThumbnailPath);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // Any failure, including a missing file or malformed XML, is logged and rethrown, so a
            // partly filled RoomXmlData is never returned.
            Log.e("RoomXmlParer", "parseFeatureRoomXml failed", e);
            throw Unchecked.of(e);
        }
        finally
        {
            // Runs on success and failure alike; inputStream is still null here if opening the
            // file failed.
            IO.closeNoThrow(inputStream);
        }
        return roomData;
    }

    private static String resolvePath(String rootPath, String relativePath)
    {
        // Joins the prefix IO.makeDirPrefix builds from rootPath with the relative path; room.xml
        // and every image path are resolved this way.
        return IO.makeDirPrefix(rootPath) + relativePath;
    }

    public final String getMenuImage()
    {
        return roomData.menuImage;
    }

    public final String getItemThumbnail(String itemGuid)
    {
        // Gives "" rather than null for a guid with no item_thumbnail entry, in line with the
        // empty defaults of the other getters.
        return roomData.itemThumbnails.containsKey(itemGuid)
               ? roomData.itemThumbnails.get(itemGuid)
               : "";
    }

    public final String getMenuPopupImage()
    {
        return roomData.menuPopupImage;
    }

    public final String getSkuThumbnail()
    {
        return roomData.skuThumbnail;
    }

    static final class RoomXmlData
    {
        private String menuImage = "";
        private String menuPopupImage = "";
        private String skuThumbnail = "";
        private final Map<String, String> itemThumbnails = new HashMap<>();
    }
}
