package eu.evlavan.homer.listener;

/**
 * Cancel reports only the dialog type, never the typed password.
 */
public interface PasswordDialogListener {

    public void passwordEntered(String password, boolean remember);

    public void dialogCanceled(int dialogType);
}
