/*
 * Holds one part's id and size, plus a whole-zave size that only setZaveSize fills in.
 */
package com.ralvavan.utils.zave;

/**
 * A part of a multi-part zave: its id and size, and the size of the whole zave.
 */
public class ZavePart
{
    private String _id;
    private long _zavePartSize;
    private long _zaveSize;

    /**
     * @param id
     *            , the part's id, as in the zave's documentInfo.xml.
     * @param zavePartSize
     *            , the part's size in bytes.
     */
    public ZavePart(String id, long zavePartSize)
    {
        _id = id;
        // ZavePartBuilderTask treats a size of 0 as unknown: when every size is 0, the parts share
        // progress equally.
        _zavePartSize = zavePartSize;
    }

    public String getId()
    {
        return _id;
    }

    public long getZavePartSize()
    {
        return _zavePartSize;
    }

    /**
     * @return the size in bytes of the whole zave, all parts together.
     */
    public long getZaveSize()
    {
        return _zaveSize;
    }

    public void setZaveSize(long zaveSize)
    {
        _zaveSize = zaveSize;
    }
}
