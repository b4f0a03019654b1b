/*
 * A metadata callback for one AudioItem: it removes dialog 3, fills the outer object's info fields
 * from the TrackInfo it receives, and shows dialog 2. When no TrackInfo arrives, the fields are
 * blanked.
 */
package com.valterio.laguhits2019.offline;

final class Audioplayer_1597809845_2837651d5c_TrackInfoListener
implements MetadataCallback
{
    final Audioplayer_1597809845_2837651d5c outer;
    final AudioItem item;

    Audioplayer_1597809845_2837651d5c_TrackInfoListener(Audioplayer_1597809845_2837651d5c instance, AudioItem i)
    {
        outer = instance;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1597809845_2837651d5c.access$4500(outer);
        outer.infoTitle = item.title;
        // A null TrackInfo leaves only the title and path filled. Artist, album and year are set
        // to empty strings so no values from an earlier track remain.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The comment field stays empty on both branches, because TrackInfo is not used for it
        // here.
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1597809845_2837651d5c.access$4300(outer);
        // The flag is set before showDialog so it already reads true while dialog 2 is being
        // shown.
        outer.infoDialogShown = true;
        Audioplayer_1597809845_2837651d5c.access$4700(outer);
        outer.showDialog(2);
    }
}
