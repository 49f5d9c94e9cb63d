package eu.evlavan.homer.listener;

/**
 * Cancel reports only a connection index, never the typed password.
 */
public interface PasswordDialogListener {

    public void passwordEntered(String password, boolean remember);

    public void dialogCanceled(int connectionIndex);
}
