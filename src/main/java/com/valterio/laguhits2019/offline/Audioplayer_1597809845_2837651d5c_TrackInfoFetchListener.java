/*
 * A download listener for one AudioItem: on completion it passes the item and the result to the
 * outer object, and on status -3 or -1 it stores the message as the outer object's errorMessage.
 */
package com.valterio.laguhits2019.offline;

final class Audioplayer_1597809845_2837651d5c_TrackInfoFetchListener
implements Downloader.DownloadListener
{
    final Audioplayer_1597809845_2837651d5c outer;
    final AudioItem item;

    Audioplayer_1597809845_2837651d5c_TrackInfoFetchListener(Audioplayer_1597809845_2837651d5c instance, AudioItem i)
    {
        outer = instance;
        item = i;
    }

    @Override
    public final void onComplete(DownloadResult result)
    {
        Audioplayer_1597809845_2837651d5c.access$2900(outer, item, result);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Any other status code is ignored, and its message is not kept.
        if(i == -3 || i == -1)
        {
            outer.errorMessage = s;
            return;
        } else
        {
            return;
        }
    }
}
