/*
 * Callbacks for the end of a download: the received bytes, the last exception on timeout, or
 * cancellation.
 */
package ru.p5277.controller.base.network.download;

public abstract class DownloadHandler
{
    public abstract void done(byte[] l_data);
    public abstract void timeout(Exception l_last_exception);
    public abstract void cancelled();
}
