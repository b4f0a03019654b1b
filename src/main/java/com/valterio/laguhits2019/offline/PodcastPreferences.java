package com.valterio.laguhits2019.offline;

import android.content.Context;

// The user's preferred player implementation; there is one.
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
