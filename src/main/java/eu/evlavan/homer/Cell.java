/*
 * Holds the state of one panel cell, including its value range and display fields, plus a posting
 * flag that expires by itself. setIsPosting(true) stamps the current time in whole seconds, and
 * each later refresh() call clears the flag once that stamp is more than POSTING_TIMEOUT seconds
 * old.
 */
package eu.evlavan.homer;

public class Cell {
    public int preset = 0;
    public static final int PRESET_NONE = 0;
    public static final int PRESET_CLICK = 1;
    public static final int PRESET_YESNO = 2;
    public static final int PRESET_PLUSMINUS = 3;
    public static final int PRESET_SLIDER = 4;

    public long cellIndex;
    public String objectId;

    public int style;
    public String typeNumer;
    public String iconIndex;
    public String cellDescription;
    public int displayValue;
    public double newDisplayValue;
    public double previousDisplayValue;
    public String displayValueString;
    public String displayValueType;
    public double valMax;
    public double valMin;
    public double valStep;
    public boolean valueFixed;

    public int cellRow;
    public int cellColumn;

    private boolean isPosting;
    private long postTimestamp;
    private boolean isEditing;

    /**
     * In seconds, to match the whole-second stamps compared in refresh().
     */
    private static final int POSTING_TIMEOUT = 4;

    public boolean isPosting() {
        return isPosting;
    }

    public boolean isEditing() {
        return isEditing;
    }
    
    public void setIsPosting(boolean value) {
        // Only raising the flag stamps the time, and clearing it keeps the old stamp.
        if (value)
            postTimestamp = System.currentTimeMillis() / 1000;
        isPosting = value;
    }

    public void setIsEditing(boolean value) {
        isEditing = value;
    }

    public void refresh() {
        long now = System.currentTimeMillis() / 1000;
        // The comparison is strict. For a post at t=100, now=104 gives 100 < 100, which is false,
        // so the flag stays set until now reaches 105.
        if (postTimestamp < (now - POSTING_TIMEOUT))
            setIsPosting(false);
    }
}
