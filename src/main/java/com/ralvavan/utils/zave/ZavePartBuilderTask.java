/*
 * Runs as one Task in a chain. process finds the parts that lack a folder and credits the share of
 * those already there. It then puts a download, an unzip and a bookkeeping step for each missing
 * part between itself and the task that was linked after it. Both process and getCompletionPercent
 * take their parts from partsToFetch, unless a list is stored, and weigh them with weight(): by
 * size when any size is known, one each otherwise. The setters must be called before the task
 * runs.
 */
package com.ralvavan.utils.zave;

import android.content.Context;

import com.ralvavan.tasks.GlobalProgress;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.utils.web.DownloadUrlTask;
import com.ralvavan.zip.UnzipTask;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches the parts of a multi-part zave that its first download did not bring (see the zave format in README.md):
 * it links after itself, for each part missing from the zave's {@value ZaveDownloadManager#ZAVE_PART_FOLDER} folder,
 * a download of the zave URL with part=&lt;id&gt; and an unzip into &lt;zave&gt;/.zavePart/&lt;id&gt;/. The parts
 * are those given by {@link #setParts(List)} or else those of the zave's documentInfo.xml but the first downloaded
 * one. They share its total progress by size, or equally when their sizes are unknown. The list of parts still to
 * fetch is kept by {@link ZavePartPersistor} (when sizes are known, or once none is left).
 */
public class ZavePartBuilderTask extends Task<String, SimpleProgress, String>
{
    private final Context _context;
    private final String _zavePath;
    private final String _url;
    private String _firstDownloadedPart;
    private List<ZavePart> _parts;
    /**
     * -1 means unset: totalProgress then takes what the global progress has left beyond this
     * task's own weight.
     */
    private int _totalProgress = -1;

    /**
     * @param zavePath
     *            , the zave's folder, holding its first part.
     * @param url
     *            , the zave's URL.
     */
    public ZavePartBuilderTask(Context context, String zavePath, String url)
    {
        _context = context;
        _zavePath = zavePath;
        _url = url;
    }

    /**
     * @param partId
     *            , the part that the zave's first download brought (by default the first part of documentInfo.xml).
     */
    public void setFirstDownloadedPart(String partId)
    {
        _firstDownloadedPart = partId;
    }

    /**
     * @param parts
     *            , the parts to fetch, with their sizes.
     */
    public void setParts(List<ZavePart> parts)
    {
        _parts = parts;
    }

    /**
     * @param totalProgress
     *            , the share of the parts in the chain's {@link GlobalProgress}; by default what the chain has left.
     */
    public void setTotalProgress(int totalProgress)
    {
        _totalProgress = totalProgress;
    }

    /**
     * @return the share of the total progress that the parts already in the zave folder make.
     */
    public double getCompletionPercent()
    {
        // A stored list wins over the parts worked out from the settings or documentInfo.xml; a
        // failure to read documentInfo.xml gives 0.
        List<ZavePart> parts = ZavePartPersistor.getParts(_zavePath);
        try
        {
            if (parts == null)
                parts = partsToFetch();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
        File partsDir = new File(_zavePath, ZaveDownloadManager.ZAVE_PART_FOLDER);
        boolean bySize = totalSize(parts) > 0;
        double all = 0, done = 0;
        for (ZavePart part : parts)
        {
            all += weight(part, bySize);
            if (new File(partsDir, part.getId()).isDirectory())
                done += weight(part, bySize);
        }
        // Example: a share of 60 and parts of sizes 30, 10 and 20, with only the first folder
        // present, give 60 * 30 / 60 = 30; an empty list gives the whole share.
        return all == 0 ? totalProgress() : totalProgress() * done / all;
    }

    @Override
    protected String process(String params) throws Exception
    {
        String partsDir = ZaveDownloadManager.createZavePartFolder(_zavePath);
        List<ZavePart> parts = partsToFetch();
        final List<ZavePart> left = new ArrayList<>();
        for (ZavePart part : parts)
        {
            // A part counts as fetched only when its folder exists; UnzipTask removes a folder it
            // created when it fails or is canceled, so a part that broke off halfway is fetched
            // again.
            if (!new File(partsDir, part.getId()).isDirectory())
                left.add(part);
        }
        final boolean keepList = _parts != null;
        // Parts read from documentInfo.xml all have size 0, and nothing is stored for them until
        // no part is left; that empty list then tells getCompletionPercent that all are done.
        if (keepList || left.isEmpty())
            ZavePartPersistor.putParts(_zavePath, left);

        boolean bySize = totalSize(parts) > 0;
        double all = 0, leftWeight = 0;
        for (ZavePart part : parts)
            all += weight(part, bySize);
        for (ZavePart part : left)
            leftWeight += weight(part, bySize);
        double total = totalProgress();
        if (all > 0)
            getGlobalProgress().addGlobalProgress(total * (all - leftWeight) / all);

        Task<?, ?, String> last = this;
        // Taken before any linking, so it can be linked again after the last new step.
        Task<String, ?, ?> next = getLinkedTask();
        for (final ZavePart part : left)
        {
            // Continuing the example, the part of weight 10 gets 60 * 10 / 60 = 10, split into 9
            // for its download and 1 for its unzip.
            double partWeight = total * weight(part, bySize) / all;
            String zipPath = partsDir + File.separator + part.getId() + ".zave";
            // Appends with "&" when the URL already has a query and with "?" otherwise; the id is
            // URL-encoded as UTF-8.
            String query = (_url.indexOf('?') < 0 ? "?" : "&") + "part=" + URLEncoder.encode(part.getId(), "UTF-8");
            DownloadUrlTask download = new DownloadUrlTask(_context, _url + query, zipPath);
            download.setProgressWeight(partWeight * 0.9);
            UnzipTask unzip = new UnzipTask(_context, zipPath, partsDir + File.separator + part.getId(), true);
            unzip.setProgressWeight(partWeight * 0.1);
            Task<String, SimpleProgress, String> fetched = new Task<String, SimpleProgress, String>()
            {
                @Override
                protected String process(String params) throws Exception
                {
                    // ZavePart doesn't override equals, so this removes the very object added to
                    // left above; left is shared by every step made in this loop.
                    left.remove(part);
                    // Same storage rule as above, so the stored list shrinks after each fetched
                    // part and a later run sees what is left.
                    if (keepList || left.isEmpty())
                        ZavePartPersistor.putParts(_zavePath, left);
                    return _zavePath;
                }
            };
            fetched.setProgressWeight(0);
            last.linkedTo(download, true);
            download.linkedTo(unzip, true);
            unzip.linkedTo(fetched, true);
            last = fetched;
        }
        // When no part is left nothing was linked, and the chain stays as it was.
        if (next != null && last != this)
            last.linkedTo(next, true);
        return _zavePath;
    }

    /**
     * The parts to fetch: those set, or those of documentInfo.xml, less the first downloaded one.
     */
    private List<ZavePart> partsToFetch() throws Exception
    {
        List<ZavePart> parts = new ArrayList<>();
        String first = _firstDownloadedPart;
        if (_parts != null)
        {
            parts.addAll(_parts);
        }
        else
        {
            File documentInfo = new File(_zavePath, "documentInfo.xml");
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(documentInfo)
                    .getElementsByTagName("part");
            for (int i = 0; i < nodes.getLength(); i++)
                parts.add(new ZavePart(((Element) nodes.item(i)).getAttribute("id"), 0));
            if (first == null && !parts.isEmpty())
                first = parts.get(0).getId();
        }
        // Walks backwards so removals don't shift entries still to be checked; every part with
        // that id goes, and none goes when first is null.
        for (int i = parts.size() - 1; i >= 0; i--)
        {
            if (parts.get(i).getId().equals(first))
                parts.remove(i);
        }
        return parts;
    }

    private double totalProgress()
    {
        if (_totalProgress >= 0)
            return _totalProgress;
        GlobalProgress progress = getGlobalProgress();
        // Example: a global size of 100, progress so far of 40 and an own weight of 10 give 50;
        // the result never drops below 0.
        return Math.max(0, progress.size() - progress.getGlobalProgress() - getProgressWeight());
    }

    private static long totalSize(List<ZavePart> parts)
    {
        long size = 0;
        for (ZavePart part : parts)
            size += part.getZavePartSize();
        return size;
    }

    private static double weight(ZavePart part, boolean bySize)
    {
        return bySize ? part.getZavePartSize() : 1;
    }
}
