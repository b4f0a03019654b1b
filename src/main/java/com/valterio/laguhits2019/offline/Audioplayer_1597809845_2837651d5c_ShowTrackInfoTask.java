/*
 * A Runnable that fills the outer object's info fields for one AudioItem using only its title and
 * path, then removes dialog 3 and shows dialog 2.
 */
package com.valterio.laguhits2019.offline;

final class Audioplayer_1597809845_2837651d5c_ShowTrackInfoTask
implements Runnable
{
    final Audioplayer_1597809845_2837651d5c outer;
    final AudioItem item;

    Audioplayer_1597809845_2837651d5c_ShowTrackInfoTask(Audioplayer_1597809845_2837651d5c instance, AudioItem i)
    {
        outer = instance;
        item = i;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1597809845_2837651d5c.access$4500(outer);
        Audioplayer_1597809845_2837651d5c.access$4700(outer);
        // No metadata is available on this path, so artist, album, year and comment are set to
        // empty strings instead of keeping values from an earlier track.
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1597809845_2837651d5c.access$4300(outer);
        // The flag is set before showDialog so it already reads true while dialog 2 is being
        // shown.
        outer.infoDialogShown = true;
        outer.showDialog(2);
    }
}
