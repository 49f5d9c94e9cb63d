/*
 * Keeps app-level preferences in the "AppSettings" preferences file through one shared instance.
 * The labels-hidden flag is read once when the instance is built and then served from a field. get
 * and set read and write any string entry directly in the same file.
 */
package eu.evlavan.homer;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

    private static final String PREFS_NAME = "AppSettings";
    private final Context context;
    private static Settings instance;

    private boolean labelsHidden;
    public boolean labelsAreHidden()
    {
        return labelsHidden;
    }
    public void setLabelsAreHidden(boolean value)
    {
        labelsHidden = value;
        // Persists immediately, so the cached field and the stored value always match after a
        // change.
        save();
    }

    private Settings(Context context)
    {
        this.context = context;
        load();
    }

    /**
     * The first call builds the instance and loads it; later calls return that same object and
     * ignore their context argument.
     */
    public static Settings getInstance(Context context) {
        if (instance== null)
            instance = new Settings(context);
        return instance;
    }

    private void load()
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        labelsHidden = settings.getBoolean("labelsHidden", false);
    }

    private void save() {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  preferences.edit();
        editor.putBoolean("labelsHidden", labelsHidden);
        // commit writes synchronously before returning, so a following load sees the new value.
        editor.commit();
    }

    public String get(String key)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A key that was never set comes back as an empty string, not null.
        return settings.getString(key, "");
    }

    public void set(String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

}
