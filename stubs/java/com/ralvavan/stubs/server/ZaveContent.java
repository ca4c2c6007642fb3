/*
 * Part of the stand-in for the publisher's server, which can't be had here: the zave of an issue, zipped on
 * request from its content folder following the README's zave format.
 */
package com.ralvavan.stubs.server;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A zave content folder: documentInfo.xml and the page files it lists, alone or grouped in parts.
 */
final class ZaveContent
{
    static final String DOCUMENT_INFO = "documentInfo.xml";

    private final File _folder;
    /** Pages by part id, in reading order; a single entry with a null id when the zave has no parts. */
    private final Map<String, List<String>> _parts = new LinkedHashMap<String, List<String>>();

    ZaveContent(File folder) throws IOException
    {
        _folder = folder;
        try
        {
            Element document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(folder, DOCUMENT_INFO)).getDocumentElement();
            NodeList parts = document.getElementsByTagName("part");
            for (int i = 0; i < parts.getLength(); i++)
            {
                Element part = (Element) parts.item(i);
                _parts.put(part.getAttribute("id"), pages(part));
            }
            if (_parts.isEmpty())
                _parts.put(null, pages(document));
        }
        catch (Exception e)
        {
            throw new IOException("unreadable " + DOCUMENT_INFO + " in " + folder, e);
        }
    }

    boolean isMultiPart()
    {
        return !_parts.containsKey(null);
    }

    List<String> getPartIds()
    {
        return new ArrayList<String>(_parts.keySet());
    }

    /**
     * @param multiPart true for documentInfo.xml and the first part's pages, false for documentInfo.xml and every page
     */
    byte[] zipFirst(boolean multiPart) throws IOException
    {
        List<String> files = new ArrayList<String>();
        files.add(DOCUMENT_INFO);
        for (List<String> pages : _parts.values())
        {
            files.addAll(pages);
            if (multiPart)
                break;
        }
        return zip(files);
    }

    /**
     * @return the zip of the part's pages, or null when the zave has no such part
     */
    byte[] zipPart(String partId) throws IOException
    {
        List<String> pages = partId != null ? _parts.get(partId) : null;
        return pages != null ? zip(pages) : null;
    }

    private byte[] zip(List<String> files) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String file : files)
        {
            ZipEntry entry = new ZipEntry(file);
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write(Files.readAllBytes(new File(_folder, file).toPath()));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static List<String> pages(Element parent)
    {
        List<String> pages = new ArrayList<String>();
        NodeList nodes = parent.getElementsByTagName("page");
        for (int i = 0; i < nodes.getLength(); i++)
            pages.add(((Element) nodes.item(i)).getAttribute("src"));
        return pages;
    }
}
