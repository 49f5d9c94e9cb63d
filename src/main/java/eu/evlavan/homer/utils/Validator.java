/*
 * Accepts a string only when it is non-null and matches Android's EMAIL_ADDRESS pattern in full.
 */
package eu.evlavan.homer.utils;

import android.util.Patterns;

public class Validator {

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
