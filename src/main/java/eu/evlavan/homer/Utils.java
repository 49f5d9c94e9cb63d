/*
 * Converts cell display values between their packed int form and numbers or text. The top three
 * bits, selected by HT_MASK 0xE000, hold the value type, and the low bits hold the value. Strings
 * carry the packed int as hex after a two-character prefix, and encodeCellValue produces that form
 * with a "0x" prefix.
 */
package eu.evlavan.homer;

public class Utils {

    /**
     * In hex these type tags are 0x2000 BIT, 0x4000 BYTE, 0x6000 PROC, 0x8000 LIGHT, 0xA000 TEMP
     * and 0xC000 LUX.
     */
    public static final int HT_PROC = 24576;
    public static final int HT_BIT = 8192;
    public static final int HT_TEMP = 40960;
    public static final int HT_LIGHT = 32768;
    public static final int HT_MASK = 57344;
    public static final int HT_BYTE = 16384;
    public static final int HT_LUX = 49152;

    public static int getValueType(int displayValue)
    {
        // For 0xA0E7 the result is 0xA000, which is HT_TEMP.
        int valueType = (displayValue & HT_MASK);
        return valueType;
    }

    public static double getDoubleValue(String str)
    {
        // Parses the hex string first and then unpacks it, so malformed text gives 0.
        return getDoubleValue(getIntegerValue(str));
    }

    public static int getIntegerValue(String str)
    {
        try {
            // The first two characters are dropped unread, so "0xa0e7" parses as a0e7. A string
            // shorter than two characters throws, because only NumberFormatException is caught and
            // turned into 0.
            int displayValue = Integer.parseInt(str.substring(2), 16);
            return displayValue;
        } catch (NumberFormatException nfe) {}

        return 0;
    }

    public static double getDoubleValue(int displayValue)
    {
        double fval = 0;
        switch (displayValue & HT_MASK) {
            case HT_TEMP:
                // Returns the raw temperature magnitude in tenths: 0xA0E7 gives 231, and bit
                // 0x1000 makes it negative. LIGHT, LUX, BIT and unknown types give 0.
                fval = (displayValue & 0xFFF);
                if ((displayValue & 0x1000) != 0)
                    fval = -fval;
                break;
            case HT_BYTE:
                fval = (displayValue & 0xFF);
                break;
            case HT_PROC:
                fval = (displayValue & 0xFF);
                break;
        }

        return fval;
    }

    public static double getDoubleValueOld(int displayValue)
    {
        double fval = 0;
        switch (displayValue & HT_MASK) {
            case HT_TEMP:
                // Scales to degrees: 0xA0E7 gives 23.1.
                fval = (displayValue & 0xFFF) / 10.0;
                if ((displayValue & 0x1000) != 0)
                    fval = -fval;
                break;
            case HT_BYTE:
                fval = (displayValue & 0xFF);
                break;
            case HT_PROC:
                fval = (displayValue & 0xFF);
                break;
        }

        return fval;
    }

    public static String decodeCellValue(int displayValue)
    {
        String cellValue = null;

        float fval = 0;
        switch (displayValue & HT_MASK) {
            case HT_TEMP:
                // 0xA0E7 becomes "23.1°C", and 0xB0E7 becomes "-23.1°C".
                fval = (displayValue & 0xFFF) / 10.0f;
                if ((displayValue & 0x1000) != 0)
                    fval = -fval;
                cellValue = String.valueOf(fval) + "°C";
                break;
            case HT_BYTE:
                cellValue = String.valueOf(displayValue & 0xFF);
                break;
            case HT_PROC:
                cellValue = String.valueOf(displayValue & 0xFF) + "%";
                break;
        }

        // Types with no case here, such as BIT and LIGHT, show as an empty string.
        if (cellValue == null)
            cellValue = "";

        return cellValue;
    }

    public static String encodeCellValue(int currentDisplayValue, double newValueDouble, int preset)
    {
        int newDisplayValue = 0;

        switch (currentDisplayValue & HT_MASK) {

            case HT_TEMP:
                // Preset 2 re-tags the value as a plain byte, dropping the fraction and keeping
                // only the low eight bits.
                if(preset == 2)
                    newDisplayValue = (int) newValueDouble & 0xFF | HT_BYTE;
                else
                {
                    // Stores tenths as a 12-bit magnitude plus a sign bit: 23.1 becomes 231 (0xE7)
                    // and then 0xA0E7, while -5.5 becomes 55 and then 0xB037. Magnitudes above
                    // 4095 tenths wrap within the mask.
                    newDisplayValue = Math.abs((int) (newValueDouble * 10)) & 0x0FFF | HT_TEMP;

                    if (newValueDouble < 0)
                        newDisplayValue |= 0x1000;
                }
                    break;
            case HT_PROC:
                if(preset==2)
                    newDisplayValue = (int) newValueDouble & 0xFF | HT_BYTE;
                else
                    newDisplayValue = (int) newValueDouble & 0xFF | HT_PROC;
                break;
            case HT_BYTE:
                // The cast binds before the bitwise operators, so 300 becomes 300 & 0xFF, which is
                // 44, and then 0x402C.
                newDisplayValue = (int) newValueDouble & 0xFF | HT_BYTE;
                break;
            case HT_BIT:
                if(preset==2)
                    newDisplayValue = (int) newValueDouble & 0xFF | HT_BYTE;
                else
                    newDisplayValue = (int) newValueDouble & 0xFF | HT_BIT;
                break;
        }
        // toHexString gives lower case with no padding, and types with no case return "0x0".
        return "0x" + Integer.toHexString(newDisplayValue);
    }

    /**
     * Rates a password by length band and by which kinds of characters it uses. An empty string
     * throws at charAt(0).
     */
    public static boolean checkPassword(String password) {
        boolean small = false;        //Small
        boolean big = false;        //Big
        boolean digits = false;        //Digits
        boolean special = false;    //Special character
        char oneChar = password.charAt(0);
        boolean differs = false;    //To determine if all charactes are the same
        int typesNum;

        for (char ch : password.toCharArray()) {
            if (Character.isLowerCase(ch))
                small = true;
            else if (Character.isUpperCase(ch))
                big = true;
            else if (Character.isDigit(ch))
                digits = true;
            else if ((ch >= 33 && ch <= 47) || (ch >= 58 && ch <= 64) || (ch >= 91 && ch <= 96) || (ch >= 123 && ch <= 126))
                special = true;
            if (ch != oneChar)    //Sprawdzmy czy każdy znak jest inny niż pierwszy
                differs = true;
        }
        typesNum = 0;
        boolean[] arr = {small, big, digits, special};

        // Starting at index 1 counts only upper case, digits and special characters, so typesNum
        // ranges 0 to 3 and lower case is checked separately.
        for (int i = 1; i < arr.length; i++)    //Sprawdzamy ile jest użytych rodzajów znaków (podstawowo)
            if (arr[i] == true)
                typesNum++;

        // Under 6 characters a password needs lower case plus all three other kinds, as in "aB1!".
        if (password.length() < 6) {    //Mniej niż sześć znaków to
            if (!small || typesNum < 3)    //musi mieć przynajmniej małe i trzy inne rodzaje żanków
                return false;
        } else if (password.length() >= 6     //mnie niż 9 znaków to
                && password.length() < 9) {
            // For 6 to 8 characters it needs lower case and two other kinds, as in "abc12!".
            if (!small || typesNum < 2)    //musi mieć przynajmniej małe i jeszcze jeden rodzaj znaków
                return false;
        } else if (password.length() >= 9     //mniej niż 12 znaków to
                && password.length() < 12) {
            // For 9 to 11 characters it needs lower case and at least one other kind.
            if (!small || typesNum < 1)
                return false;    //musi mieć przynajmniej małe
        } else if (!differs)
            return false;

        return true;
    }

}
