package com.ralvavan.utils.zave;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.tasks.GlobalProgress;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerNotifView;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.web.DownloadUrlTask;
import com.ralvavan.zip.UnzipTask;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The download manager for issues. This manager will download all the issue.
 * 
 */
public class ZaveDownloadManager
{

    private static final String LOG_TAG = "ZaveDownloadManager";

    /**
     * Add this folder to for every zave to separate logically first part of the zave from the rest.
     */
    public static final String ZAVE_PART_FOLDER = ".zavePart";

    /** Former name of the part folder, renamed to {@link #ZAVE_PART_FOLDER} by {@link #createZavePartFolder(String)}. */
    public static final String ZAVE_PART_FOLDER_OLD = ".zavepart";

    /**
     * The type of the zave that will be download.
     */
    public enum ZaveType
    {
        /**
         * SINGLEPART ends with a ".downloaded" marker. MULTIPART hands over to ZavePartBuilderTask
         * after the first part.
         */
        SINGLEPART, MULTIPART
    }

    private static ZaveDownloadManager _instance;

    private Context _context;
    /**
     * Maps each issue id to the head task of that issue's running chain. getBindedIssues also
     * reads its keys.
     */
    private HashMap<String, Task<?, ?, ?>> _issueIDToFirstLinkedTasksRunning;

    private List<ZaveDownloadListener> _listeners;
    private TasksManagerProxy _taskManagerProxy;

    /**
     * Keys of the HashMap tag carried by the head task of each chain.
     */
    private static final String TAG_KEY_TASK_INFO = TaskInfo.class.getName();
    private static final String TAG_KEY_GLOBAL_PROGRESS_ID = "KeyGlobalProgressID";
    private static final String TAG_KEY_FIRST_PART_PROGRESS_ID = "KeyFirstPartProgressID";
    private static final String TAG_KEY_IS_READABLE = "KeyIsReadable";
    private static final String TAG_KEY_ISSUE_ID = "KeyIssueID";

    private SimpleEvent _cancelListener = new SimpleEvent()
    {
        @Override
        public void performed(Object sender)
        {
            Task<?, ?, ?> task = (Task<?, ?, ?>) sender;
            // gettin the root task
            @SuppressWarnings("unchecked")
            HashMap<String, Object> tag = (HashMap<String, Object>) task.head().getTag();
            final String issueID = (String) tag.get(TAG_KEY_ISSUE_ID);
            // The entry is removed before listeners are notified. A listener calling getZave from
            // onCanceled therefore starts a new chain instead of reprioritizing the canceled one.
            _issueIDToFirstLinkedTasksRunning.remove(issueID);
            performCanceled(issueID);
        }
    };

    private GenericEvent<Exception> _exceptionListener = new GenericEvent<Exception>()
    {
        @Override
        public void performed(Object sender, EventArgs<Exception> exception)
        {
            Task<?, ?, ?> task = (Task<?, ?, ?>) sender;
            // gettin the root task
            @SuppressWarnings("unchecked")
            HashMap<String, Object> tag = (HashMap<String, Object>) task.head().getTag();
            final String issueID = (String) tag.get(TAG_KEY_ISSUE_ID);
            _issueIDToFirstLinkedTasksRunning.remove(issueID);
            performException(issueID, exception.getValue1());
        }
    };

    GenericEvent<GlobalProgress> _globalProgressListener = new GenericEvent<GlobalProgress>()
    {
        @Override
        public void performed(Object sender, EventArgs<GlobalProgress> args)
        {
            GlobalProgress globalProgress = args.getValue1();
            Task<?, ?, ?> task = (Task<?, ?, ?>) sender;
            int globalProgressInt = getGlobalProgress(task, globalProgress);
            int firstPartProgress = getFirstPartProgress(task, globalProgress);

            // -1 means the task is canceled or its progress is not a SimpleProgress, and no event
            // is sent then.
            if (globalProgressInt != -1)
            {
                Task<?, ?, ?> rootTask = task.head();
                // Only this listener tolerates a head without a tag; the others cast and read it
                // directly.
                if (rootTask.getTag() != null)
                {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> tag = (HashMap<String, Object>) rootTask.getTag();
                    final String issueID = (String) tag.get(TAG_KEY_ISSUE_ID);
                    // Stored so getGlobalProgress(String) and getFirstPartProgress(String) can
                    // answer while the chain runs.
                    tag.put(TAG_KEY_GLOBAL_PROGRESS_ID, globalProgressInt);
                    tag.put(TAG_KEY_FIRST_PART_PROGRESS_ID, firstPartProgress);
                    performProgress(issueID, globalProgressInt, firstPartProgress);
                }
            }
        }
    };

    SimpleEvent _allTasksCompletedListener = new SimpleEvent()
    {
        @Override
        public void performed(Object sender)
        {
            Task<?, ?, ?> task = (Task<?, ?, ?>) sender;
            // getting the root task
            @SuppressWarnings("unchecked")
            HashMap<String, Object> tag = (HashMap<String, Object>) task.head().getTag();
            final String issueID = (String) tag.get(TAG_KEY_ISSUE_ID);
            _issueIDToFirstLinkedTasksRunning.remove(issueID);
            performCompleted(issueID);
        }
    };

    GenericEvent<String> _firstPartCompleteEvent = new GenericEvent<String>()
    {
        @Override
        public void performed(Object sender, EventArgs<String> args)
        {
            Task<?, ?, ?> task = (Task<?, ?, ?>) sender;
            // getting the root task
            @SuppressWarnings("unchecked")
            HashMap<String, Object> tag = (HashMap<String, Object>) task.head().getTag();
            final String issueID = (String) tag.get(TAG_KEY_ISSUE_ID);
            tag.put(TAG_KEY_IS_READABLE, true);

            // More parts follow when the builder has a task linked after it.
            boolean hasMultiplePart = task.getLinkedTask() != null;
            performFirstPartCompleted(issueID, hasMultiplePart);
        }
    };

    private ZaveDestinationPathBuilder _pathBuilder;

    /**
     * Generate a specific path to unzip the zave on it.
     */
    public interface ZaveDestinationPathBuilder
    {
        /**
         * Build the unzip destination path for the zave with the issue Id generated.
         * 
         * @param context
         *            , context to be called.
         * @param idIssue
         *            , issue Id of the zave.
         * @return Absolute file path of the destination zave
         */
        public String buildPathFromId(Context context, String idIssue);
    }

    /**
     * Get the instance.
     * 
     * @param context
     *            , the context used
     * @return Instance of the singleton.
     */
    public static ZaveDownloadManager getInstance(Context context)
    {
        if (_instance == null)
        {
            _instance = new ZaveDownloadManager(context, new ZaveDestinationPathBuilder()
            {
                @Override
                public String buildPathFromId(Context context, String idIssue)
                {
                    // An empty path means no external cache dir, and isDownloaded treats it as not
                    // downloaded.
                    return context.getApplicationContext().getExternalCacheDir() != null // utiliser
                                                                                         // FileUtils.getExternalCacheDir
                            ? (context.getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/" + idIssue)
                            : "";
                }
            });
        }
        return _instance;
    }

    private ZaveDownloadManager(Context context, ZaveDestinationPathBuilder pathBuilder)
    {
        // The application context is kept so the singleton does not hold on to an Activity.
        _context = context.getApplicationContext();
        _issueIDToFirstLinkedTasksRunning = new HashMap<>();
        // Copy-on-write lets a listener add or remove listeners from inside a callback without
        // disturbing the loop that is notifying it.
        _listeners = new CopyOnWriteArrayList<>();
        _taskManagerProxy = TasksManagerProxy.getInstance(context);
        _pathBuilder = pathBuilder;
    }

    /**
     * Set the zave path builder. This one will determine where all the Zaves will be unzipped.
     * 
     * @param pathBuilder
     *            , the builder to be used.
     */
    public void setZaveDestinationPathBuilder(ZaveDestinationPathBuilder pathBuilder)
    {
        _pathBuilder = pathBuilder;
    }

    /**
     * Set the implementation of the {@link TasksManagerNotifView} to show the progress of download and unzipping task.
     * You may also create your implementation of the notification system in extending {@link TasksManagerNotifView}.
     * This way you can have total control over the visual representation of download notifications.
     * 
     * @param notifView
     */
    public void setTasksManagerNotifView(TasksManagerNotifView notifView)
    {
        _taskManagerProxy.setNotifView(notifView);
    }

    /**
     * Add a listener for the download.
     * 
     * @param listener
     *            , The listener to be added.
     */
    public void addListener(ZaveDownloadListener listener)
    {
        // A listener already registered is not added twice.
        if (!_listeners.contains(listener))
        {
            _listeners.add(listener);
        }
    }

    /**
     * Remove a current listener on the download manager.
     * 
     * @param listener
     *            , listener to be removed.
     */
    public void removeListener(ZaveDownloadListener listener)
    {
        if (_listeners.contains(listener))
        {
            _listeners.remove(listener);
        }
    }

    /**
     * Writes the summed size into each given part as its zave size, then returns that sum.
     */
    private long computeZaveMultiPartSize(List<ZavePart> parts)
    {
        final long size = getTotalSize(parts);
        for (ZavePart part : parts)
        {
            part.setZaveSize(size);
        }
        return size;
    }

    private long getTotalSize(List<ZavePart> parts)
    {
        long size = 0;
        for (ZavePart part : parts)
        {
            size += part.getZavePartSize();
        }

        return size;
    }

    private void
            createNewTask(Context c, final String issueId, String url, final TaskInfo taskInfo,
                          final ZaveType zaveType, String partName, Task<?, ?, ?> endTask, List<ZavePart> parts)
    {
        // The downloaded archive is written next to the destination as "<path>.zave" and unzipped
        // into the destination. With the default builder the path is empty when there is no
        // external cache dir.
        String finalDestPath = _pathBuilder.buildPathFromId(_context, issueId);
        String tmpZipPath = finalDestPath + ".zave";

        try
        {
            // endTask is only chained in the single-part branch.
            Task<String[], ?, ?> taskToAdded = null;
            if (endTask != null)
                taskToAdded = (Task<String[], ?, ?>) endTask;

            File destPath = new File(finalDestPath);
            // An existing destination folder counts as an unzipped first part, so no download is
            // started for it.
            if (!destPath.exists())
            {
                DownloadUrlTask downloadTask = new DownloadUrlTask(c, url, tmpZipPath);
                // Listeners read the issue id from the head task's tag, so the first task of every
                // chain must carry a HashMap with TAG_KEY_ISSUE_ID.
                downloadTask.setTag(new HashMap<String, Object>()
                {
                    private static final long serialVersionUID = 8011043291339396960L;

                    {
                        put(TAG_KEY_TASK_INFO, taskInfo);
                        put(TAG_KEY_ISSUE_ID, issueId);
                    }
                });

                UnzipTask unzipTask = new UnzipTask(c, tmpZipPath, finalDestPath, true);
                unzipTask.setTag(new HashMap<String, Object>()
                {
                    private static final long serialVersionUID = -8965387981918259705L;

                    {
                        put(TAG_KEY_ISSUE_ID, issueId);
                    }
                });

                downloadTask.linkedTo(unzipTask, true);

                if (zaveType.equals(ZaveType.MULTIPART))
                {
                    ZavePartBuilderTask zavePartBuilder = new ZavePartBuilderTask(c, finalDestPath, url);
                    if (!TextUtils.isEmpty(partName))
                    {
                        zavePartBuilder.setFirstDownloadedPart(partName);
                    }

                    unzipTask.linkedTo(zavePartBuilder, true);

                    // When the builder completes, the first part is marked readable and listeners
                    // are told whether more parts follow.
                    zavePartBuilder.addWeakCompleteListener(_firstPartCompleteEvent);

                    // With a parts list, the first part's weight is its share of the total size in
                    // percent, e.g. 1 GB of 10 GB gives 10. The list is copied before its head is
                    // removed, so the caller's list keeps all parts. An empty list makes remove(0)
                    // throw, which ends in performException. computeZaveMultiPartSize also writes
                    // the total into every part, and getGlobalProgress(String) later reads it back
                    // from the first part.
                    if (parts != null)
                    {
                        // Create a new array of of parts
                        List<ZavePart> partsWithoutFirstPart = new ArrayList<>(parts);

                        // Remove the first part
                        ZavePart firstPart = partsWithoutFirstPart.remove(0);

                        // Compute the totalSize of the Zave
                        long totalSize = computeZaveMultiPartSize(parts);

                        // Calculate relatively the size of the first part in the global Zave (ie : 1Go/10Go * 100 = 10%)
                        double firstPartWeight = firstPart.getZavePartSize() * 100 / (1.0f * totalSize);

                        // set the application parts to the parts local persistor.
                        zavePartBuilder.setParts(partsWithoutFirstPart);

                        // The first part's weight is split 90/9/1 between download, unzip and part
                        // building. With a weight of 10 that is 9, 0.9 and 0.1, and the builder is
                        // then given the remaining 100 - 10 = 90 for the other parts.
                        downloadTask.setProgressWeight(firstPartWeight * 0.90); // 90%
                        unzipTask.setProgressWeight(firstPartWeight * 0.09); // 9%
                        zavePartBuilder.setProgressWeight(firstPartWeight * 0.01); // 1%

                        zavePartBuilder.setTotalProgress((int) (100 - firstPartWeight));
                    }
                    else
                    {
                        // Without a parts list the first part counts as a fixed 15% and the
                        // remaining 85% is left to the part builder. getGlobalProgress(String)
                        // uses the same 15/85 split.
                        downloadTask.setProgressWeight(13d); // first part: 13 + 1 + 1 = 15%
                        unzipTask.setProgressWeight(1d);
                        zavePartBuilder.setProgressWeight(1d);

                        zavePartBuilder.setTotalProgress(85);
                    }
                }
                else
                {
                    // A single-part zave is weighted 70 for the download and 30 for the unzip. It
                    // ends with a 0.1-weighted task that writes the ".downloaded" marker.
                    downloadTask.setProgressWeight(70d);
                    unzipTask.setProgressWeight(30d);

                    Task<String, SimpleProgress, String[]> taskCompleted =
                        new Task<String, SimpleProgress, String[]>()
                    {
                        @Override
                        protected String[] process(String params) throws Exception
                        {
                            // isDownloaded checks for this marker before looking at any part list.
                            File downloadedCheck =
                                new File(finalDestPath + File.separator + ".downloaded");
                            if (!downloadedCheck.exists())
                            {
                                downloadedCheck.createNewFile();
                            }

                            return null;
                        }
                    };

                    taskCompleted.setProgressWeight(0.1d);

                    // The caller's end task is chained after the marker task, so it starts only
                    // once the marker exists.
                    if (endTask != null)
                    {
                        taskCompleted.linkedTo(taskToAdded, true);
                    }

                    unzipTask.linkedTo(taskCompleted, true);
                }

                // A size of 100 makes the task weights read as percentages in
                // getGlobalProgress(Task, GlobalProgress).
                downloadTask.getGlobalProgress().setSize(100);
                // Listeners are attached to the head before the chain is posted, so its first
                // progress, cancel and exception events are reported.
                bindTask(downloadTask);
                // getZave uses this entry to avoid starting a second chain for the same issue. The
                // cancel, exception and all-complete listeners remove it.
                _issueIDToFirstLinkedTasksRunning.put(issueId, downloadTask);
                // Posting and then calling putFirst places the new chain ahead of tasks already
                // queued.
                _taskManagerProxy.postSerial(downloadTask);
                _taskManagerProxy.putFirst(downloadTask);
            }
            else
            {
                // The zave has been unziped already, check if the first part of the multi part zave has been downloaded

                if (zaveType.equals(ZaveType.MULTIPART))
                {
                    // The folder is already there, so only the part builder runs. Its progress
                    // starts at the first part's weight, and onFirstPartCompleted is fired at once
                    // with hasMultiplePart true.
                    ZavePartBuilderTask zavePartBuilder = new ZavePartBuilderTask(c, finalDestPath, url);
                    zavePartBuilder.getGlobalProgress().setSize(100);

                    if (parts != null)
                    {
                        // Create a new array of of parts
                        List<ZavePart> partsWithoutFirstPart = new ArrayList<>(parts);

                        // Remove the first part
                        ZavePart firstPart = partsWithoutFirstPart.remove(0);

                        // Compute the totalSize of the Zave
                        long totalSize = computeZaveMultiPartSize(parts);

                        // Calculate relatively the size of the first part in the global Zave (ie : 1Go/10Go * 100 = 10%)
                        double firstPartWeight = firstPart.getZavePartSize() * 100 / (1.0f * totalSize);

                        // set the application parts to the parts local persistor.
                        zavePartBuilder.setParts(partsWithoutFirstPart);

                        // Credits the first part as already done, using the same size-based weight
                        // as a fresh download.
                        zavePartBuilder.getGlobalProgress().addGlobalProgress(firstPartWeight); // First part
                    }
                    else
                    {
                        zavePartBuilder.setTotalProgress(85);
                        zavePartBuilder.getGlobalProgress().addGlobalProgress(15d); // First part
                    }

                    bindTask(zavePartBuilder);

                    // The tag is set after bindTask. This works because listeners read the tag
                    // only when an event fires.
                    zavePartBuilder.setTag(new HashMap<String, Object>()
                    {
                        private static final long serialVersionUID = 8011043291339396960L;

                        {
                            put(TAG_KEY_TASK_INFO, taskInfo);
                            put(TAG_KEY_ISSUE_ID, issueId);
                        }
                    });

                    if (!TextUtils.isEmpty(partName))
                    {
                        zavePartBuilder.setFirstDownloadedPart(partName);
                    }

                    _issueIDToFirstLinkedTasksRunning.put(issueId, zavePartBuilder);
                    _taskManagerProxy.postSerial(zavePartBuilder);
                    _taskManagerProxy.putFirst(zavePartBuilder);

                    performFirstPartCompleted(issueId, true);
                }
                else
                {
                    // Completion is reported before the marker is written. If creating the marker
                    // throws, listeners also get onExceptionOccurred for the same issue.
                    performCompleted(issueId);

                    File downloadedCheck =
                        new File(finalDestPath + File.separator + ".downloaded");
                    if (!downloadedCheck.exists())
                    {
                        downloadedCheck.createNewFile();
                    }
                }
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            performException(issueId, e);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            performException(issueId, e);
        }
    }

    
    /**
     * Return a list of issueId (according to the zave folder and its content)
     * 
     * @param dirPath
     * @return
     */
    public List<String> getDownloadedZaves(String dirPath) {
        List<String> zavesDownloaded = new ArrayList<>();
        if(!TextUtils.isEmpty(dirPath)) {

            
            File zaveDir = new File(dirPath);
            if(zaveDir.exists()) {

                // Entry names are passed to isDownloaded as issue ids, and it resolves them
                // through the path builder rather than dirPath. Both must point at the same folder
                // for a match.
                List<String> zaves = new ArrayList<>(Arrays.asList(zaveDir.list()));
                for (String zaveFileName: zaves) {
                    if(!TextUtils.isEmpty(zaveFileName)) {

                        // on vérifie si le zave dans son état actuel est correct. il doit avoir un documentInfo
                        File f = new File(dirPath + File.separator + zaveFileName + File.separator + "documentInfo.proj");
                        // A zave folder counts only if it holds documentInfo.proj or, failing
                        // that, documentInfo.xml.
                        if(!f.exists()) {
                            f = new File(dirPath + File.separator + zaveFileName + File.separator + "documentInfo.xml");
                        }
                        
                        if(f.exists() && isDownloaded(zaveFileName)) {
                            zavesDownloaded.add(zaveFileName);
                        }
                    }
                }
            
            }
        }
            
        
        return zavesDownloaded;
        
    }
    
    
    /**
     * Return the size of the zave
     */
    public long getSize(String issueId) {

        String issuePath = _pathBuilder.buildPathFromId(_context, issueId);
        File file = new File(issuePath);
       return FileUtils.dirSize(file);

    }
    
    
    /**
     * Return true if the zave is downloaded.
     * 
     * @param issueId
     * @return
     */
    public boolean isDownloaded(String issueId)
    {
        boolean res = false;
        if (!TextUtils.isEmpty(issueId))
        {
            //TODO : Voir si pathbuilder ici est forcément identique à celui qui a été utilisé pour le download
            String finalDestPath = _pathBuilder.buildPathFromId(_context, issueId);

            if (TextUtils.isEmpty(finalDestPath))
            {
                res = false;
            }
            else
            {
                File downloadedFile = new File(finalDestPath + File.separator + ".downloaded");
                if (downloadedFile.exists())
                {
                    res = true;
                }
                else
                {
                    // Without the ".downloaded" marker, the persisted part list decides. Null
                    // means not downloaded. An empty list with an existing folder means
                    // downloaded. Otherwise every part id must be a folder name under
                    // ZAVE_PART_FOLDER.
                    List<ZavePart> parts = ZavePartPersistor.getParts(finalDestPath);
                    if (parts != null)
                    {
                        File destPath = new File(finalDestPath);
                        if (destPath.exists())
                        {
                            if (parts.size() == 0)
                            {
                                res = true;
                            }
                            else
                            {
                                File partsDir = new File(finalDestPath + File.separator + ZAVE_PART_FOLDER + File.separator);
                                if (partsDir.exists())
                                {
                                    // on récupère les index des parts
                                    List<String> partFolder = new ArrayList<>(Arrays.asList(partsDir.list()));

                                    // On doit controler que les part existent
                                    Collections.reverse(parts);

                                    res = true;
                                    for (ZavePart part : parts)
                                    {
                                        if (!partFolder.contains(part.getId()))
                                        {
                                            res = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Writing the marker lets later calls return at the first check. A failure to
                    // write it is only logged.
                    if (res)
                    {
                        try
                        {
                            downloadedFile.createNewFile();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Return true if the first part of a zave is downloaded. This method is quite unsecured as long as a more secured method has not been found
     * which make sure an hypothetic zave parser module will be able to "read promptly" the zave at opening without flaw.
     * 
     * @param issueId
     * @return
     */
    public boolean isFirstPartDownloaded(String issueId)
    {
        boolean res = false;
        String finalDestPath = _pathBuilder.buildPathFromId(_context, issueId);

        File destPath = new File(finalDestPath);
        // Only the folder's existence is checked, not its content.
        if (destPath.exists())
            res = true;
        return res;
    }

    /**
     * Get the final destination path of the zave for the issueId.
     * 
     * @param issueId
     *            , issueId of the zave.
     * @return Absolute path of the zave
     */
    public String getFinalDestPath(String issueId)
    {
        return _pathBuilder.buildPathFromId(_context, issueId);
    }

    /**
     * Start the download of the zave, or move its pending task to the front of the queue.
     * 
     * @param c
     * @param issueId
     * @param url
     * @param taskInfo
     * @param zaveType
     * @param startBlockId
     * @param endTask
     * @param parts
     */
    public void getZave(Context c, String issueId, String url, TaskInfo taskInfo,
                        ZaveType zaveType, String startBlockId, Task<?, ?, ?> endTask, List<ZavePart> parts)
    {
        // When a chain is already running for this issue, it is only moved to the front and the
        // other arguments are ignored.
        Task<?, ?, ?> pendingTask = _issueIDToFirstLinkedTasksRunning.get(issueId);

        if (pendingTask == null)
        {
            createNewTask(c, issueId, url, taskInfo, zaveType, startBlockId, endTask, parts);
        }
        else
        {
            _taskManagerProxy.putFirst(pendingTask);
        }
    }

    /**
     * Get the id of the first task started for the issue.
     * 
     * @param issueID
     *            , issueID of the zave.
     * @return The task's id, -1 if it doesn't exist.
     */
    public long getDownloadTaskIDForIssueID(String issueID)
    {
        long taskID = -1;

        Task<?, ?, ?> t = _issueIDToFirstLinkedTasksRunning.get(issueID);
        if (t != null)
        {
            taskID = t.getId();
        }
        return taskID;
    }

    private int getGlobalProgress(Task<?, ?, ?> task, GlobalProgress globalProgress)
    {
        int taskProgress = -1;

        if (!task.isCancelled())
        {
            if (globalProgress.getProgress() instanceof SimpleProgress)
            {
                // Maps one task's own 0-100 progress onto the whole chain. The task's share is its
                // progress times its weight divided by the chain size. That is added to what
                // earlier tasks already contributed, plus 0.5 to round, and capped at 100. With
                // the size of 100 set in createNewTask, a download weighted 70 at 50% adds 50 * 70
                // / 100 = 35 on top of the completed share.
                taskProgress =
                    (int) Math.min(100, ((SimpleProgress) globalProgress.getProgress()).getProgress().intValue()
                            * task.getProgressWeight() / globalProgress.size()
                                           + (globalProgress.getGlobalProgress() * (100 / globalProgress.size()))
                                           + 0.5f);
            }
        }
        return taskProgress;
    }

    private int getFirstPartProgress(Task<?, ?, ?> task, GlobalProgress globalProgress)
    {
        int taskProgress = -1;

        if (!task.isCancelled())
        {
            if (globalProgress.getProgress() instanceof SimpleProgress)
            {
                SimpleProgress simple = (SimpleProgress) globalProgress.getProgress();
                // Positions are shifted by one so that position 1 is the first task.
                int taskPosition = task.getPosition() - 1;

                if (taskPosition == 0)
                {
                    // The first-part bar spans the first two tasks of a chain. The task at
                    // position 1 fills 0 to 75: 40% gives 40 * 1.5 / 2 + 0.5 = 30. The task at
                    // position 2 fills 75 to 100: 40% gives 10 + 75 = 85. Any later task reports
                    // 100.
                    taskProgress = (int) (((simple.getProgress().intValue() * 1.5) / 2) + 0.5f);
                }
                else if (taskPosition == 1)
                {
                    taskProgress = (int) (((simple.getProgress().intValue() * 0.5) / 2) + 0.5f) + 75;
                }
                else
                {
                    taskProgress = 100;
                }
                taskProgress = Math.min(100, taskProgress);
            }
        }
        return taskProgress;
    }

    /**
     * Get the binded issues
     * 
     * @return List of the bind issues
     */
    public List<String> getBindedIssues()
    {
        final List<String> res = new ArrayList<String>();
        res.addAll(_issueIDToFirstLinkedTasksRunning.keySet());

        return res;
    }

    /**
     * Get the first task started for that issue.
     * 
     * @param issueId
     * @return the first task of the issue's task chain, or null.
     */
    public Task<?, ?, ?> getTaskFromIssueId(String issueId)
    {
        return _issueIDToFirstLinkedTasksRunning.get(issueId);
    }

    /**
     * Get an iterator of all the tasks that the TasksManager handles.
     * 
     * @return iterator of the current tasks
     */
    public Iterator<Task<?, ?, ?>> getTasks()
    {
        return _taskManagerProxy.getTasks();
    }

    /**
     * Bind a task to the download Manager.
     * 
     * @param task
     *            , task to bind.
     */
    public void bindTask(Task<?, ?, ?> task)
    {
        Task<?, ?, ?> rootTask = task.head();

        // Removing before adding keeps a chain that is bound twice from notifying each listener
        // twice. Listeners go on the head, so binding any task of a chain binds its root.
        rootTask.removeWeakCancelListener(_cancelListener);
        rootTask.removeWeakExceptionListener(_exceptionListener);
        rootTask.removeWeakGlobalProgressListener(_globalProgressListener);
        rootTask.removeWeakAllTasksCompleteListener(_allTasksCompletedListener);

        rootTask.addWeakCancelListener(_cancelListener);
        rootTask.addWeakExceptionListener(_exceptionListener);
        rootTask.addWeakGlobalProgressListener(_globalProgressListener);
        rootTask.addWeakAllTasksCompleteListener(_allTasksCompletedListener);
    }

    private void performException(String issueID, Exception e)
    {
        for (ZaveDownloadListener l : _listeners)
            l.onExceptionOccurred(issueID, e);
    }

    private void performCanceled(String issueID)
    {
        for (ZaveDownloadListener l : _listeners)
            l.onCanceled(issueID);
    }

    private void performProgress(String issueID, int globalProgress, int firstPartProgress)
    {
        for (ZaveDownloadListener l : _listeners)
            l.onProgressChanged(issueID, globalProgress, firstPartProgress);
    }

    private void performFirstPartCompleted(String issueID, boolean hasMultiplePart)
    {
        for (ZaveDownloadListener l : _listeners)
            l.onFirstPartCompleted(issueID, hasMultiplePart);
    }

    private void performCompleted(String issueID)
    {
        for (ZaveDownloadListener l : _listeners)
            l.onCompleted(issueID);
    }

    /**
     * Used with issueId. Return the global download progress of the zave.
     * 
     * @param issueId
     *            , issueId of the zave.
     * @return Percentage of the whole zave.
     */
    public int getGlobalProgress(String issueId)
    {
        // While a chain runs, this is the last value stored by the progress listener, 0 before the
        // first event. With no chain and no folder it stays 0.
        int progress = 0;
        Task<?, ?, ?> task = _issueIDToFirstLinkedTasksRunning.get(issueId);
        if (task != null)
        {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> tag = (HashMap<String, Object>) task.head().getTag();
            if (tag != null)
            {
                Integer progressInteger = (Integer) tag.get(TAG_KEY_GLOBAL_PROGRESS_ID);
                if (progressInteger != null)
                    progress = progressInteger;
            }
        }
        else
        {
            String finalDestPath = _pathBuilder.buildPathFromId(_context, issueId);

            File destPath = new File(finalDestPath);
            if (destPath.exists())
            {
                double firstPartProgress, partsTotalProgress;

                List<ZavePart> parts = ZavePartPersistor.getParts(finalDestPath);
                if (parts == null || parts.size() == 0)
                {
                    firstPartProgress = 15d;
                    partsTotalProgress = 85d;
                }
                else
                {
                    long partsSize = getTotalSize(parts);
                    // Remaining parts' share of the whole zave size, e.g. 9 GB of parts in a 10 GB
                    // zave gives 90, leaving 10 for the first part.
                    partsTotalProgress = 100 * partsSize / (1.0f * parts.get(0).getZaveSize());

                    firstPartProgress = 100 - partsTotalProgress;
                }

                // The builder is created only to read its completion percent for the given share
                // of the parts.
                ZavePartBuilderTask zavePartBuilder = new ZavePartBuilderTask(null, finalDestPath, "");
                zavePartBuilder.setTotalProgress((int) partsTotalProgress);

                // Adds 0.5 to round to the nearest percent.
                progress = (int) (zavePartBuilder.getCompletionPercent() + firstPartProgress + 0.5);
            }
        }

        return progress;
    }

    /**
     * Used with issueId. Return the download progress of the first part. If no task is running, return 100% when the
     * zave folder exists.
     * 
     * @param issueId
     *            , issueId of the zave.
     * @return Percentage of the first part.
     */
    public int getFirstPartProgress(String issueId)
    {
        int progress = 0;
        Task<?, ?, ?> task = _issueIDToFirstLinkedTasksRunning.get(issueId);
        if (task != null)
        {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> tag = (HashMap<String, Object>) task.head().getTag();
            if (tag != null)
            {
                Integer progressInteger = (Integer) tag.get(TAG_KEY_FIRST_PART_PROGRESS_ID);
                if (progressInteger != null)
                    progress = progressInteger;
            }
        }
        else
        {
            String finalDestPath = _pathBuilder.buildPathFromId(_context, issueId);

            File destPath = new File(finalDestPath);
            // With no task running, an existing folder means the first part is complete.
            if (destPath.exists())
            {
                progress = 100;
            }
        }

        return progress;
    }

    /**
     * Return the new absolute path of the "ZAVE_PART_FOLDER" folder.<br>
     * This folder will be renamed previously if it were named the "ZAVE_PART_FOLDER_OLD" and recreated if doesn't exist.
     * 
     * @param sourceDir
     *            - The source directory
     * @return The absolute path of the folder ZAVE_PART_FOLDER in the "sourceDir" parameter.
     */
    public static String createZavePartFolder(String sourceDir)
    {
        File oldDir = new File(sourceDir + File.separator + ZAVE_PART_FOLDER_OLD + File.separator);
        File newDir = new File(sourceDir + File.separator + ZAVE_PART_FOLDER + File.separator);

        // On "migre" le répertoire au ZAVE_PART_FOLDER si l'ancien existe avant de créer le ZAVE_FOLDER_PART
        if (oldDir.exists())
        {
            // The old folder is renamed only when the new one does not exist; if both exist, the
            // old one is left as is. The path is returned whether or not the rename or mkdir
            // succeeded.
            if (!newDir.exists())
            {
                oldDir.renameTo(newDir);
            }
        }

        if (!newDir.exists())
        {
            newDir.mkdir();
        }

        return newDir.getAbsolutePath();
    }

    public interface TasksListener
    {
        public void onAllTasksBinded(List<String> arrayIssueID);
    }

    /**
     * Progress values are percentages from 0 to 100; -1 is never delivered.
     */
    public interface ZaveDownloadListener
    {
        public void onProgressChanged(String issueID, int globalProgress, int firstPartProgress);

        public void onFirstPartCompleted(String issueID, boolean hasMultiplePart);

        public void onExceptionOccurred(String issueID, Exception e);

        public void onCompleted(String issueID);

        public void onCanceled(String issueID);
    }
}
