package com.ralrovan.nuogameentry.google;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Play Games services for the game: started once Play services are there. Its requests return
 * through NuoGooglePlayApi with GAMES_API_REQUEST.
 */
public class NuoGoogleGamesServicesApi
{
    private static Activity mActivity = null;

    public static void onCreate(Activity activity)
    {
        mActivity = activity;

        // Sign in, unless the player turned Google Play off in the settings.
        NuoGooglePlayApi.connect();
    }

    /**
     * Shows Play Games' replay overlay; its dismissal reaches the engine through VideoReplay. Does
     * nothing until the client is connected.
     */
    public static void showReplayOverlay()
    {
        GoogleApiClient client = NuoGooglePlayApi.getGoogleApiClient();
        if (client == null || !client.isConnected())
        {
            return;
        }

        Games.Videos.registerCaptureOverlayStateChangedListener(client, new VideoReplay());
        mActivity.startActivityForResult(Games.Videos.getCaptureOverlayIntent(client), NuoGooglePlayApi.GAMES_API_REQUEST);
    }
}
