/*
 * Runs a screen where the user fills in an email, a password and its repetition in a six-row list,
 * then creates a cloud account for an existing connection. The connection id from the launching
 * intent selects the connection, whose name becomes the header. Row clicks open edit dialogs that
 * write into the three string fields and redraw the list. The create row validates those fields,
 * shows a terms page in a WebView dialog, and on agreement calls the proxy manager on a background
 * thread and hands the status back to the UI thread. The activity result stays RESULT_CANCELED
 * unless creation succeeds, which saves the email to the "proxy" preferences and sets RESULT_OK
 * before finishing.
 */
package eu.evlavan.homer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fif.fhomeradio.R;

import eu.evlavan.homer.utils.Validator;
import eu.evlavan.homer.whproxy.WHProxyManager;

import java.util.Locale;

public class ServerCloudCreateActivity extends Activity implements View.OnClickListener {

	/**
	 * Row positions in the list: getView draws each row by its position, and the tag set on the
	 * row carries the position back to onClick. Rows 0 and 1 are labels only and get no click
	 * listener.
	 */
	private static final int INDEX_REMOTE_ACCESS_MODE     = 0;
	private static final int INDEX_REMOTE_ACCESS_NAME     = 1;

	private static final int INDEX_REMOTE_EMAIL           = 2;
	private static final int INDEX_REMOTE_PASSWORD        = 3;
	private static final int INDEX_REMOTE_PASSWORD_REPEAT = 4;

	private static final int INDEX_REMOTE_CREATE = 5;

	private ListAdapter listAdapter;
	private AlertDialog termsDialog;
	private AlertDialog popup;
	private ProgressDialog progressDialog;
	/**
	 * Set each time showTermsDialog runs; onSaveInstanceState uses it to keep the terms page
	 * across recreation.
	 */
	private WebView webView;

	private WHProxyManager proxyManager;
	private ConnectionManager connectionManager;
	private Connection connection;

	/**
	 * Form values written by the edit dialogs. They start empty, so the equals("") checks in
	 * createCloudAccount and getView need no null handling.
	 */
	private String newEmail = "";
	private String newPassword = "";
	private String repeatedPassword = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(UserSettings.getInstance(this).getBoolean("systemBar"))
		{
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		this.setContentView(R.layout.server_configuration);

		this.connectionManager = new ConnectionManager(this);

		// getLongExtra returns -1 when the extra is absent, so a missing id ends in the exception
		// below.
		long connectionId = this.getIntent().getLongExtra("connectionId", -1);

		if(connectionId < 0)
		{
			throw new RuntimeException("Error in server configuration - no valid connection id");
		}

		this.connection = this.connectionManager.getConnection(connectionId);

		if(this.connection == null)
		{
			throw new RuntimeException("Error in server configuration - no valid connection");
		}

		this.proxyManager = new WHProxyManager(this);

		this.setHeaderName(this.connection.name);

		ListView listView = (ListView) this.findViewById(R.id.serverConfigurationItems);

		this.listAdapter = new ListAdapter(this, R.layout.server_configuration_item);
		listView.setAdapter(this.listAdapter);

		// Restores the repeated password, and may reopen the terms dialog, before the email and
		// password are read from the intent extras.
		loadInstanceState(savedInstanceState);

		// Email and password come from intent extras, which onSaveInstanceState rewrites, so they
		// survive recreation through the intent rather than through the bundle.
		if(this.getIntent().hasExtra("email"))
		{
			this.newEmail = this.getIntent().getStringExtra("email");
		}

		if(this.getIntent().hasExtra("password"))
		{
			this.newPassword = this.getIntent().getStringExtra("password");
		}

		// Default result. Only showOperationSuccessDialogAndClose switches it to RESULT_OK.
		this.setResult(RESULT_CANCELED);
	}



	@Override
	protected void onPause() {
		super.onPause();

		// Dismisses the progress dialog so it does not outlive the paused window; the field itself
		// is left set.
		if(this.progressDialog != null)
		{
			if(this.progressDialog.isShowing())
			{
				this.progressDialog.dismiss();
			}
		}
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Each dialog is dismissed and cleared only while showing; a dialog that is already hidden
		// keeps its reference.
		if(this.termsDialog != null)
		{
			if(this.termsDialog.isShowing())
			{
				this.termsDialog.dismiss();
				this.termsDialog = null;
			}
		}

		if(this.popup != null)
		{
			if(this.popup.isShowing())
			{
				this.popup.dismiss();
				this.popup = null;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Email and password are put into the activity's own intent, and onCreate reads them back
		// from it. Only the repeated password goes into the bundle.
		this.getIntent().putExtra("email", this.newEmail);
		this.getIntent().putExtra("password", this.newPassword);

		outState.putString("repeatedPassword", this.repeatedPassword);

		// WebView state is saved only while the terms dialog is visible. The hasWebView flag tells
		// loadInstanceState to rebuild that dialog.
		if(this.webView != null)
		{
			if(this.termsDialog.isShowing())
			{
				this.webView.saveState(outState);
				outState.putBoolean("hasWebView", true);
				Log.e("WV", "Save");
			}
		}
		super.onSaveInstanceState(outState);
	}


	private void loadInstanceState(Bundle savedInstanceState)
	{
		if(savedInstanceState != null)
		{
			this.repeatedPassword = savedInstanceState.getString("repeatedPassword");

			// With the flag set, showTermsDialog gets the bundle, so the WebView restores its
			// saved state instead of loading the URL again.
			if(savedInstanceState.getBoolean("hasWebView", false) == true)
			{
				Log.e("WV", "Load");
				this.showTermsDialog(savedInstanceState);
			}
		}
	}


	/**
	 * The tag is the row position set in getView. Only rows 2 to 5 have this listener; an index
	 * not listed in the switch does nothing.
	 */
	public void onClick(View v) {
		int clickedItemIndex = (Integer) v.getTag();

		switch(clickedItemIndex)
		{
			case INDEX_REMOTE_EMAIL:
				this.showEmailEditDialog();
				break;

			case INDEX_REMOTE_PASSWORD:
			case INDEX_REMOTE_PASSWORD_REPEAT:
				this.showEditDialog(clickedItemIndex);
				break;

			case INDEX_REMOTE_CREATE:
				this.createCloudAccount();
				break;
		}
	}


	/**
	 * Checks run in this order, and the first failure shows its message and returns: empty email,
	 * invalid email, empty password, repeat mismatch, password equal to email, then
	 * Utils.checkPassword. For example, password "secret" with an empty repeat stops at the
	 * mismatch check, so the password rules are never reached.
	 */
	private void createCloudAccount()
	{
		if(this.newEmail.equals(""))
		{
			showAlertInfoDialog(R.string.error, R.string.noEmailMessage);
			return;
		}

		if(this.checkEmail(this.newEmail) == false)
		{
			this.showAlertInfoDialog(R.string.error, R.string.emailInvalidMessage);
			return;
		}

		if(this.newPassword.equals(""))
		{
			showAlertInfoDialog(R.string.error, R.string.noPasswordMessage);
			return;
		}

		if(this.newPassword.equals(this.repeatedPassword) == false)
		{
			showAlertInfoDialog(R.string.error, R.string.passwordMissmatchMessage);
			return;
		}

		if(this.newPassword.equals(this.newEmail) == true)
		{
			showAlertInfoDialog(R.string.error, R.string.passwordEqualsEmailMessage);
			return;
		}

		if(Utils.checkPassword(this.newPassword) == false)
		{
			showAlertInfoDialog(R.string.error, R.string.passwordInsecure);
			return;

		}

		// Passing null makes showTermsDialog load the terms page fresh instead of restoring one.
		showTermsDialog(null);
	}


	/**
	 * Builds the terms dialog but does not show it. The dialog appears from onPageFinished once
	 * the page has loaded, and a progress dialog covers the wait.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void showTermsDialog(Bundle savedState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = this.getLayoutInflater().inflate(R.layout.termsdialog, null);

		builder.setTitle(R.string.termsLabel);

		this.webView = (WebView) view.findViewById(R.id.termsText);

		WebSettings settings = this.webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Only the scheme and host of the cloud API URL are kept, and any scheme other than https
		// becomes http. The path ends with the default locale, for example /_app/#/terms/en_US for
		// locale en_US.
		String url = this.proxyManager.getCloudApiUrl();

		Uri apiUri = Uri.parse(url);
		String host = apiUri.getHost();
		String scheme = "https".equalsIgnoreCase(apiUri.getScheme()) ? "https" : "http";
		url = scheme + "://" + host + "/_app/#/terms/" + Locale.getDefault().toString();

		// A fresh open loads the URL; after recreation the saved WebView history and page are
		// restored instead.
		if(savedState == null)
		{
			this.webView.loadUrl(url);
		}
		else
		{
			this.webView.restoreState(savedState);
		}

		settings.setBuiltInZoomControls(false);

		builder.setView(view);

		// Agreeing shows the progress dialog and runs proxyManager.createCloudAccount on a new
		// thread. The int status is posted back with runOnUiThread, because handleCreateResult
		// works with dialogs, which must be touched on the UI thread.
		builder.setPositiveButton(R.string.agreeTermsButton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showActivationProgress();

						new Thread(new Runnable() {
							@Override
							public void run() {
								final int result = proxyManager.createCloudAccount(newEmail, newPassword);

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										handleCreateResult(result);
									}
								});
							}
						}).start();
					}
				});

		// The negative button has no listener: the dialog closes and the result stays
		// RESULT_CANCELED.
		builder.setNegativeButton(R.string.notAgreeTermsButton,
				null
		);

		this.termsDialog = builder.create();

		// Covers the page load. onPageFinished dismisses this progress dialog and clears the
		// field.
		this.showActivationProgress();

		this.webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView itself load links opened inside the terms page.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				termsDialog.show();
				
			  	if(progressDialog != null)
			  	{
 			  		progressDialog.dismiss();
			  		progressDialog = null;
			  	}
			}
			
			@Override
		    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.e("EEE", description);
			}
		});
	}


	
	/**
	 * Dismisses the progress dialog first, then maps the status. STATUS_OK leads to the success
	 * dialog, -1 and the listed codes show fixed messages, and any other code is formatted into
	 * unknownServerErrorWithError. For example, status 500 shows that message with 500 filled in.
	 */
	private void handleCreateResult(int result)
	{
	  	if(this.progressDialog != null)
	  	{
		  	this.progressDialog.dismiss();
		  	this.progressDialog = null;
	  	}

		switch(result)
		{
			case -1:
				this.showAlertInfoDialog(R.string.error, R.string.unknownServerError);
				break;
			case WHProxyManager.STATUS_OK:
				this.showOperationSuccessDialogAndClose();
				break;
			case 40:
				this.showAlertInfoDialog(R.string.error, R.string.emailAlreadyTakenMessage);
				break;
			case 608:
				this.showAlertInfoDialog(R.string.configurationRemoteCloudName, R.string.passwordInsecure);
				break;
			case 609:
				this.showAlertInfoDialog(R.string.configurationRemoteCloudName, R.string.createAccountLockedMessage);
				break;
			case 610:
				this.showAlertInfoDialog(R.string.error, R.string.passwordEqualsEmailMessage);
				break;

			default:
				String message = this.getString(R.string.unknownServerErrorWithError, result);
				this.showAlertInfoDialog(R.string.error, message);
				break;
		}
	}


	private void showOperationSuccessDialogAndClose()
	{
		// The email is stored under "email" in the private "proxy" preferences with a synchronous
		// commit before the dialog appears. Both the OK button and cancelling the dialog set
		// RESULT_OK and finish the activity.
		SharedPreferences prefs = this.getSharedPreferences("proxy", MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("email", this.newEmail);

		editor.commit();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.configurationRemoteCloudName);

		builder.setMessage(R.string.cloudAccountCreated);

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						setResult(RESULT_OK);

						finish();
					}
				});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();

				setResult(RESULT_OK);

				finish();
			}
		});

		this.popup = builder.show();
	}
	
	
	
	/**
	 * Replaces the progressDialog field. setCancelable(false) keeps the user from dismissing it
	 * while waiting.
	 */
	private void showActivationProgress()
	{
	  	this.progressDialog = new ProgressDialog(this);
	  	this.progressDialog.setCancelable(false);
	  	this.progressDialog.setMessage(this.getString(R.string.accountActivationInProgress));
	  	this.progressDialog.show();
		
	}


	
	/**
	 * Both overloads store the dialog in popup, so onDestroy can dismiss it and the edit dialogs'
	 * Done action dismisses whichever popup is current.
	 */
	private void showAlertInfoDialog(int titleId, int messageId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(titleId);
		
		builder.setMessage(messageId);

        builder.setNegativeButton(R.string.ok, null);

        this.popup = builder.show();
	}

	
	/**
	 * String overload for messages built at runtime, such as the formatted server status.
	 */
	private void showAlertInfoDialog(int titleId, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(titleId);
		
		builder.setMessage(message);

        builder.setNegativeButton(R.string.ok, null);

        this.popup = builder.show();
	}

	
	
	/**
	 * Edits the email only. The value is written by the OK button or by the keyboard's Done
	 * action, and Done dismisses popup itself because it bypasses the dialog buttons.
	 */
	private void showEmailEditDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.emaildialog, null);
		
		TextView field = (TextView) dialogView.findViewById(R.id.dialoganswer);
		
		builder.setView(dialogView);

		builder.setTitle(R.string.email);
		field.setText(this.newEmail);
        field.setSelectAllOnFocus(true);

	    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				
		       	// Only the IME Done action is consumed. Other actions return false, so their
		       	// default handling goes on.
		       	if(actionId == EditorInfo.IME_ACTION_DONE)
		       	{
					EditText field = (EditText) dialogView.findViewById(R.id.dialoganswer);
		   			String answer = field.getText().toString();
		   			
		   			updateItemDate(INDEX_REMOTE_EMAIL, answer);

		   			hideKeyboard(dialogView);
		   			

		   		    if(popup != null)
		       		{
		       			popup.dismiss();
		       		}

		   		    result = true;
		       	}

				return result;
			}
		});

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
    			EditText field = (EditText) dialogView.findViewById(R.id.dialoganswer);
    			String answer = field.getText().toString();
    			
    			updateItemDate(INDEX_REMOTE_EMAIL, answer);

    			hideKeyboard(dialogView);
    			
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
    			hideKeyboard(dialogView);
            }
        });
        
        // The keyboard is requested after show(), once the dialog window exists.
        this.popup = builder.show();
        
        showKeyboard(dialogView);
	}
	
	
	
	/**
	 * Same flow as the email dialog for the row given by itemIndex. The switch sets the title, the
	 * current value and the input type; the password variation masks typed characters.
	 */
	private void showEditDialog(final int itemIndex)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.editdialog, null);
		
		EditText field = (EditText) dialogView.findViewById(R.id.dialoganswer);
		
		builder.setView(dialogView);

		switch(itemIndex)
		{
			case INDEX_REMOTE_EMAIL:
				builder.setTitle(R.string.email);
				field.setText(this.newEmail);
		        field.setSelectAllOnFocus(true);
			    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;

			case INDEX_REMOTE_PASSWORD:
				builder.setTitle(R.string.password);
				field.setText(this.newPassword);
		        field.setSelectAllOnFocus(true);
			    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				break;

			case INDEX_REMOTE_PASSWORD_REPEAT:
				builder.setTitle(R.string.passwordRepeat);
				field.setText(this.repeatedPassword);
		        field.setSelectAllOnFocus(true);
			    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				break;
		}
		
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				
		       	if(actionId == EditorInfo.IME_ACTION_DONE)
		       	{
					EditText field = (EditText) dialogView.findViewById(R.id.dialoganswer);
		   			String answer = field.getText().toString();
		   			
		   			updateItemDate(itemIndex, answer);

		   			hideKeyboard(dialogView);
		   			

		   		    if(popup != null)
		       		{
		       			popup.dismiss();
		       		}

		   		    result = true;
		       	}

				return result;
			}
		});

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
    			EditText field = (EditText) dialogView.findViewById(R.id.dialoganswer);
    			String answer = field.getText().toString();
    			
    			updateItemDate(itemIndex, answer);

    			hideKeyboard(dialogView);
    			
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
    			hideKeyboard(dialogView);
            }
        });
        
        this.popup = builder.show();
        
        showKeyboard(dialogView);
	}
	

	/**
	 * Stores the text in the field for the row, then redraws the list so getView shows the new
	 * value or the placeholder. Any other index only triggers the redraw.
	 */
	protected void updateItemDate(int itemIndex, String data) 
	{
		switch(itemIndex)
		{
			case INDEX_REMOTE_EMAIL:
				this.newEmail = data;
				break;

			case INDEX_REMOTE_PASSWORD:
				this.newPassword = data;
				break;

			case INDEX_REMOTE_PASSWORD_REPEAT:
				this.repeatedPassword = data;
				break;
		}

        this.listAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Forces the soft keyboard open with a toggle followed by showSoftInput on the dialog view; a
	 * null view is ignored.
	 */
	protected void showKeyboard(View view)
	{
		if(view != null)
		{
			InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			mgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
	}
	
	
	protected void hideKeyboard(View view)
	{
		if(view != null)
		{
			InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard through the view's window token, so it works for the dialog's
			// window; flags 0 means no extra conditions.
			mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	
	private void setHeaderName(String headerName)
	{
		TextView headerText = (TextView) this.findViewById(R.id.serverConfigurationHeader);
		
		headerText.setText(headerName);
	}


	private boolean checkEmail(String email)
	{
		if(Validator.isValidEmail(email) == true)
		{
			return true;
		}
		
		return false;
	}

	
	/**
	 * The adapter holds no Connection items. getCount is fixed at 6, and getView builds each row
	 * from the activity's fields.
	 */
	private class ListAdapter extends ArrayAdapter<Connection>
	{
	    public ListAdapter(Context context, int textViewResourceId)
	    {
	        super(context, textViewResourceId);
	    }
	    
	    
		@Override
		public int getCount() 
		{
			return 6;
		}

		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A new row is inflated on every call and convertView is ignored, so every row gets
			// its listener and tag set fresh.
			View view = ((LayoutInflater)ServerCloudCreateActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
					inflate(R.layout.server_configuration_item, null);

			// Stays null for a position outside the switch, so that row gets no tag and no
			// visibility change. Otherwise only the part picked here (label, row or button) is
			// tagged and made visible.
			View targetView = null;

			switch(position)
			{
				case INDEX_REMOTE_ACCESS_MODE:
					targetView = view.findViewById(R.id.configurationItemLabel);
					
					TextView labelText = ((TextView) view.findViewById(R.id.labelText));
					labelText.setText(R.string.configurationRemoteAccessLabel);
					break;
					
				case INDEX_REMOTE_ACCESS_NAME:
					targetView = view.findViewById(R.id.configurationItemLabel);
					
					labelText = ((TextView) view.findViewById(R.id.labelText));
					labelText.setText(R.string.configurationRemoteCloudName);
					break;
					
				case INDEX_REMOTE_EMAIL:
				{
					targetView = view.findViewById(R.id.configurationItemRow);
					targetView.setOnClickListener(ServerCloudCreateActivity.this);

					TextView itemName = (TextView) view.findViewById(R.id.itemName);
					itemName.setText(R.string.email);
					
					TextView viewText = (TextView) view.findViewById(R.id.itemValue);
					
					if(newEmail.equals(""))
					{
						viewText.setText(R.string.noneValue);
					}
					else
					{
						viewText.setText(newEmail);
					}

					break;
				}
					
				case INDEX_REMOTE_PASSWORD:
				{
					targetView = view.findViewById(R.id.configurationItemRow);
					targetView.setOnClickListener(ServerCloudCreateActivity.this);

					TextView itemName = (TextView) view.findViewById(R.id.itemName);
					itemName.setText(R.string.password);
					
					TextView viewText = (TextView) view.findViewById(R.id.itemValue);
					
					if(newPassword.equals(""))
					{
						viewText.setText(R.string.noneValue);
					}
					else
					{
						// A fixed mask is shown whatever the password length, so the length is not
						// revealed; an empty value shows noneValue instead.
						viewText.setText("*****");
					}

					break;
				}
					
				case INDEX_REMOTE_PASSWORD_REPEAT:
				{
					targetView = view.findViewById(R.id.configurationItemRow);
					targetView.setOnClickListener(ServerCloudCreateActivity.this);

					TextView itemName = (TextView) view.findViewById(R.id.itemName);
					itemName.setText(R.string.passwordRepeat);
					
					TextView viewText = (TextView) view.findViewById(R.id.itemValue);
					
					if(repeatedPassword.equals(""))
					{
						viewText.setText(R.string.noneValue);
					}
					else
					{
						viewText.setText("*****");
					}

					break;
				}

				case INDEX_REMOTE_CREATE:
					targetView = view.findViewById(R.id.configurationItemButton);
					targetView.setOnClickListener(ServerCloudCreateActivity.this);

					TextView buttonText = ((TextView) view.findViewById(R.id.buttonText));
					buttonText.setText(R.string.createAccount);

					ImageView iconView = (ImageView) view.findViewById(R.id.buttonIcon);
					iconView.setBackgroundResource(R.drawable.icon_add);
					break;
				}
			
			// The tag carries the position back to onClick, which dispatches on it.
			if(targetView != null)
			{
				targetView.setTag(position);
				targetView.setVisibility(View.VISIBLE);
			}

			return view;
	    }
		
	}
	
}
