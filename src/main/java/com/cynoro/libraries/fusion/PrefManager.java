/*
 * Remembers in private SharedPreferences whether the app is on its first launch. The constructor
 * opens the preferences and creates one editor that every later write reuses.
 */
package com.cynoro.libraries.fusion;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context _context;
    /**
     * The mode the preferences file is opened in.
     */
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    private static final String PREF_NAME = "fusion-welcome";
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";

    public PrefManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void setFirstTimeLaunch(boolean isFirstTime)
    {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        // commit writes synchronously and its boolean result is ignored, so a failed write goes
        // unnoticed.
        editor.commit();
    }

    public boolean isFirstTimeLaunch()
    //luego simplemente solo validamos el booleano.
    {
        // Defaults to true while the key has never been written, so a fresh install reads true
        // until setFirstTimeLaunch(false) runs.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }
}
