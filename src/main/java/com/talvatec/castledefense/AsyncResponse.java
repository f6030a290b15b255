package com.talvatec.castledefense;

/**
 * Callback that DownloadFileFromURL hands its finish to.
 */
public interface AsyncResponse {
    void processFinish(boolean output);
}
