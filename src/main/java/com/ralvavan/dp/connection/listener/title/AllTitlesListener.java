package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

/**
 * Told when the application's titles have been retrieved.
 */
public interface AllTitlesListener
{
    /**
     * @param allTitles the titles (empty on error)
     * @param error NoError on success, else the reason of the failure
     */
    void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error);
}
