/*
 * Holds the user-editable settings as a list of typed items, loaded from the "UserSettings"
 * preferences file when the single shared instance is built. The settings screen and other classes
 * read values by id through getBoolean, getLong and getString. Each item setter saves the whole
 * list back to the file at once. The platform check decides which items exist, and an item left
 * out of the list can be neither read nor saved.
 */
package eu.evlavan.homer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.fif.fhomeradio.R;

import java.util.ArrayList;

public class UserSettings {
	
    private final Context context;
    private static UserSettings instance;
	/**
	 * Order here is the display order on the settings screen, because the adapter is given this
	 * list directly.
	 */
	final private ArrayList<UserSettings.SettingItem> items = new ArrayList<SettingItem>();

    public static final String SETTING_PLAYINGSOUNDS = "playingSounds";
    public static final String SETTING_VIBRATING = "vibrating";
    public static final String SETTING_DENYSLEEP = "denySleep";
    public static final String SETTING_WIFIONLY = "wifiOnly";
    public static final String SETTING_REFRESHTIME = "refreshTime";
    public static final String SETTING_ASKFORPASSWORD = "askForPassword";
    public static final String SETTING_AUTOSTART = "autostart";
    public static final String SETTING_USERID = "userId";
    public static final String SETTING_SYSTEMBAR = "systemBar";

    /**
     * Set once in the constructor, before load runs, because load uses it to skip items that are
     * not offered on that platform.
     */
    private final boolean isBlackBerry;

	
    /**
     * Non-static inner class, so each setter can call the outer instance's save and persist every
     * item, not just the one that changed.
     */
    class SettingItem {
    
    	private final int type;
        public static final int TYPE_BOOLEAN = 1;
        public static final int TYPE_INT = 2;
        public static final int TYPE_STRING = 3;

        private final String id;
        private final String name;
        private final String description;
        
        private String stringValue;
        private boolean booleanValue;
        private long longValue;

        public String getId() { return id; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public int getType() { return type; }

        public boolean getBoolean() { return booleanValue; }
        public long getLong() { return longValue; }
        public String getString() { return stringValue; }

        /**
         * The value is stored as a long even for TYPE_INT, which matches the putLong in save.
         */
        public void setBoolean(boolean val) { booleanValue = val;
            save();
        }
        public void setLong(long val) { longValue = val;
            save();
        }
        public void setString(String val) { stringValue = val;
            save();
        }

        private SettingItem(String id, String name, String description, int type)
        {
            this.id = id;
            this.name = name;
            this.description = description;
            this.type = type;
        }
        
        /**
         * Each public constructor fills only the value field matching its argument and leaves the
         * other two at their Java defaults.
         */
        public SettingItem(String id, String name, String description, int type, boolean value)
        {
        	this(id,name,description, type);
        	booleanValue=value;
        }
        public SettingItem(String id, String name, String description, int type, long value)
        {
        	this(id,name,description, type);
        	longValue=value;
        }
        public SettingItem(String id, String name, String description, int type, String value)
        {
        	this(id,name,description, type);
        	stringValue=value;
        }
    	
    }
    

	private static final String PREFS_NAME = "UserSettings";
	
	public ArrayList<SettingItem> getItems() { return items; }

	/**
	 * The first caller's context is kept and used for every later file access and string lookup.
	 */
	public static UserSettings getInstance(Context context) {
		if (instance== null)
			instance = new UserSettings(context);
		return instance;
	}
	
    private UserSettings(Context context) {
    	
    	this.context = context;

        // The os.name property is matched against "blackberry" or "qnx" in lower case; either
        // match hides the sleep, autostart and system-bar items.
        isBlackBerry = System.getProperty("os.name").toLowerCase()
                .contains("blackberry")
                || System.getProperty("os.name").toLowerCase().contains("qnx");

        load();	
        
    }
    
    /**
     * Linear search by id; if no item has that id, for example autostart on BlackBerry, the result
     * is false.
     */
    public boolean getBoolean(String id)
    {
    	for(SettingItem item : items)
    	{
    		if (item.id.equals(id))
    			return item.getBoolean();
    	}
    	return false;
    }
    public long getLong(String id)
    {
    	for(SettingItem item : items)
    	{
    		if (item.id.equals(id))
    			return item.getLong();
    	}
    	// -1 signals that no item with that id exists.
    	return -1;
    }

    public String getString(String id)
    {
    	for(SettingItem item : items)
    	{
    		if (item.id.equals(id))
    			return item.getString();
    	}
    	// Returns null when no item has that id.
    	return null;
    }
    
    private void load() {
    	
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Sounds and deny-sleep default to on, and the other flags default to off when the file
        // has no entry.
        boolean playingSounds = settings.getBoolean(UserSettings.SETTING_PLAYINGSOUNDS, true);
        boolean vibrating = settings.getBoolean(UserSettings.SETTING_VIBRATING, false);
        boolean denySleep = settings.getBoolean(UserSettings.SETTING_DENYSLEEP, true);
        boolean wifiOnly = settings.getBoolean(UserSettings.SETTING_WIFIONLY, false);
        // Refresh time is kept in milliseconds; 2000 is used on the first run.
        long fastRefreshTime = settings.getLong(UserSettings.SETTING_REFRESHTIME, 2000);
        boolean askForPassword = settings.getBoolean(UserSettings.SETTING_ASKFORPASSWORD, false);
        boolean autostart = settings.getBoolean(UserSettings.SETTING_AUTOSTART, false);
        // The device model is the default name, and "WiHome" replaces it if that comes back empty.
        String userId = settings.getString(UserSettings.SETTING_USERID, android.os.Build.MODEL);
        if(userId == null || userId.length()==0)
            userId = "WiHome";
        boolean systemBar = settings.getBoolean(UserSettings.SETTING_SYSTEMBAR, false);


        // A stored value below 1 is replaced with 1000, so the slider starts from its lowest step.
        if (fastRefreshTime<1)
        	fastRefreshTime=1000;
        
    	// Clearing first lets load rebuild the list without duplicate ids.
    	items.clear();
        // save() and the list adapter switch on these types.
        items.add(new SettingItem(SETTING_PLAYINGSOUNDS, context.getString(R.string.settingPlayingSoundName), context.getString(R.string.settingPlayingSoundDesc), SettingItem.TYPE_BOOLEAN, playingSounds));
        items.add(new SettingItem(SETTING_VIBRATING, context.getString(R.string.settingVibrateName), context.getString(R.string.settingVibrateDesc), SettingItem.TYPE_BOOLEAN, vibrating));

        if (!isBlackBerry) {
           items.add(new SettingItem(SETTING_DENYSLEEP, context.getString(R.string.settingDenySleepName), context.getString(R.string.settingDenySleepDesc), SettingItem.TYPE_BOOLEAN, denySleep));
        }

        items.add(new SettingItem(SETTING_WIFIONLY, context.getString(R.string.settingWifiOnlyName), context.getString(R.string.settingWifiOnlyDesc), SettingItem.TYPE_BOOLEAN, wifiOnly));

        items.add(new SettingItem(SETTING_REFRESHTIME, context.getString(R.string.settingRefreshTimeName), context.getString(R.string.settingRefreshTimeDesc), SettingItem.TYPE_INT, fastRefreshTime));
        items.add(new SettingItem(SETTING_ASKFORPASSWORD, context.getString(R.string.settingAskForPasswordName), context.getString(R.string.settingAskForPasswordDesc), SettingItem.TYPE_BOOLEAN, askForPassword));

        if (!isBlackBerry) {
            // An empty description is passed because this item has none.
            items.add(new SettingItem(SETTING_AUTOSTART, context.getString(R.string.settingAutostartName), "", SettingItem.TYPE_BOOLEAN, autostart));
        }

        items.add(new SettingItem(SETTING_USERID, context.getString(R.string.settingUserIdName), "", SettingItem.TYPE_STRING, userId));

        if(!isBlackBerry)
            items.add(new SettingItem(SETTING_SYSTEMBAR, context.getString(R.string.settingHideSystemBarName), context.getString(R.string.settingHideSystemBarDesc), SettingItem.TYPE_BOOLEAN, systemBar));
    }

    /**
     * Writes every listed item under its id, using the put call that matches its type; items not
     * in the list keep whatever the file already held.
     */
    private void save()
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        for(SettingItem item : items)
        {
            switch (item.getType()) {
                case SettingItem.TYPE_BOOLEAN:
                    editor.putBoolean(item.getId(), item.getBoolean());
                    break;
                case SettingItem.TYPE_INT:
                    editor.putLong(item.getId(), item.getLong());
                    break;
                case SettingItem.TYPE_STRING:
                    editor.putString(item.getId(), item.getString());
                    break;
            }
        }

        editor.commit();
    }

}
