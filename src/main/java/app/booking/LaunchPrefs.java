package app.booking;

import android.content.Context;
import android.content.SharedPreferences;

//Class that will check either the app is launched for first time or not
public class LaunchPrefs
{
    /**
     * Reads and writes the first-launch flag in the "splash-welcome" preferences file.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public Context context;
    public int mode = Context.MODE_PRIVATE;

    public LaunchPrefs(Context context)
    {
        this.context = context;
        prefs = context.getSharedPreferences("splash-welcome", mode);
        editor = prefs.edit();
    }

    //this will check if it's first time to launch the app or not
    public boolean isFirstTimeLaunch()
    {
        // Defaults to true, so a fresh install counts as a first launch until
        // setFirstTimeLaunch(false) is called.
        return prefs.getBoolean("IsFirstTimeLaunch", true);
    }

    //Change the status
    public void setFirstTimeLaunch(boolean mode)
    {
        editor.putBoolean("IsFirstTimeLaunch", mode);
        // commit writes synchronously and blocks the caller until the flag is on disk.
        editor.commit();
    }
}
