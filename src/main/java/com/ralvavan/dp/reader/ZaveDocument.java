/*
 * Parses an unzipped zave's documentInfo.xml into a title and an ordered list of pages, each
 * remembered with the part it was listed in. load is the only way to get an instance, and it
 * throws before returning if the file is missing, unparsable or has no document element.
 * getPageCount reports what the XML lists. getAvailablePages resolves those entries against the
 * disk and keeps only files that exist, so comparing the two tells whether every page has arrived.
 */
package com.ralvavan.dp.reader;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The document of an unzipped zave, read from its documentInfo.xml: its pages in reading order,
 * grouped in parts for a multi-part zave. A page file is looked up in the zave folder, then in
 * .zavePart/&lt;partId&gt;/.
 */
public class ZaveDocument {

    public static final String DOCUMENT_INFO = "documentInfo.xml";
    private static final String PART_FOLDER = ".zavePart";

    /**
     * Zave folder that page src paths are resolved against.
     */
    private final File _folder;
    private String _title;
    /** Each page as {partId (null outside parts), src} */
    private final List<String[]> _pages = new ArrayList<String[]>();

    private ZaveDocument(File folder) {
        _folder = folder;
    }

    /**
     * Reads the documentInfo.xml of a zave folder.
     *
     * @throws IOException when the folder holds no readable documentInfo.xml
     */
    public static ZaveDocument load(String zaveFolder) throws IOException {
        ZaveDocument document = new ZaveDocument(new File(zaveFolder));
        File info = new File(zaveFolder, DOCUMENT_INFO);
        if (!info.isFile()) {
            throw new IOException("No " + DOCUMENT_INFO + " in " + zaveFolder);
        }
        try (InputStream in = new FileInputStream(info)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Part id applied to the pages read until its part element closes; null outside parts.
            String partId = null;
            boolean inDocument = false;
            // Page and part elements count wherever they appear in the XML; inDocument only
            // records that a document element was seen.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("document".equals(parser.getName())) {
                        inDocument = true;
                        document._title = parser.getAttributeValue(null, "title");
                    } else if ("part".equals(parser.getName())) {
                        partId = parser.getAttributeValue(null, "id");
                    } else if ("page".equals(parser.getName()) && parser.getAttributeValue(null, "src") != null) {
                        // A page element without a src attribute is skipped and does not count
                        // towards getPageCount.
                        document._pages.add(new String[] { partId, parser.getAttributeValue(null, "src") });
                    }
                } else if (event == XmlPullParser.END_TAG && "part".equals(parser.getName())) {
                    partId = null;
                }
            }
            if (!inDocument) {
                throw new IOException(DOCUMENT_INFO + " holds no document");
            }
        } catch (IOException e) {
            // Rethrown as is so read errors keep their own message instead of being wrapped below.
            throw e;
        } catch (Exception e) {
            // Parser failures such as malformed XML surface as IOException, so callers handle a
            // single exception type.
            throw new IOException("Unreadable " + DOCUMENT_INFO + ": " + e.getMessage(), e);
        }
        return document;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * @return the number of pages the document lists
     */
    public int getPageCount() {
        return _pages.size();
    }

    /**
     * @return the files of the listed pages that are on disk, in reading order
     */
    public List<File> getAvailablePages() {
        List<File> files = new ArrayList<File>();
        for (String[] page : _pages) {
            File file = new File(_folder, page[1]);
            // The part folder is tried only when the page belongs to a part and is not found
            // directly under the zave folder. For part "p2" and src "page3.jpg" the path becomes
            // .zavePart/p2/page3.jpg.
            if (!file.isFile() && page[0] != null) {
                file = new File(new File(new File(_folder, PART_FOLDER), page[0]), page[1]);
            }
            // Pages missing from both places are left out, so ten listed pages with three in an
            // unfetched part give seven files.
            if (file.isFile()) {
                files.add(file);
            }
        }
        return files;
    }
}
