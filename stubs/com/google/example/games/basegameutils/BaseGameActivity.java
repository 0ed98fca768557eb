// Stand-in for Play Games services' BaseGameActivity. There is no games server here:
// a user-initiated sign-in signs a local player in at once.
package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.games.GamesClient;

public abstract class BaseGameActivity extends Activity {

    private final GamesClient m_gamesClient = new GamesClient();
    private boolean m_signedIn = false;

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    /**
     * Never calls onSignInFailed, unlike real sign-in.
     */
    public void beginUserInitiatedSignIn() {
        m_signedIn = true;
        onSignInSucceeded();
    }

    public boolean isSignedIn() {
        return m_signedIn;
    }

    public GamesClient getGamesClient() {
        return m_gamesClient;
    }
}
