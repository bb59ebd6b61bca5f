// Local stand-in for the Play Games service base activity (sign-in is not rebuilt): signing in
// is a local flag with no account, and it hands out the local GamesClient.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.games.GamesClient;

public abstract class BaseGameActivity extends Activity {
    // Static so the signed-in state survives a recreated activity within the process.
    private static boolean signedIn = false;

    private GamesClient gamesClient;

    public abstract void onSignInSucceeded();

    public abstract void onSignInFailed();

    public boolean isSignedIn() {
        return signedIn;
    }

    /** Signs in locally with no account, then calls onSignInSucceeded(). */
    public void beginUserInitiatedSignIn() {
        signedIn = true;
        onSignInSucceeded();
    }

    public void signOut() {
        signedIn = false;
    }

    public GamesClient getGamesClient() {
        if (gamesClient == null) {
            gamesClient = new GamesClient(this);
        }
        return gamesClient;
    }

    public void showAlert(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }
}
