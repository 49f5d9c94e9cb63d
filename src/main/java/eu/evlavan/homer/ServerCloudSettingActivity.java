/*
 * Lets the user sign in to a cloud account for one stored connection and link that connection's
 * device to it. The activity reads a connection id from its intent and shows a fixed eight-row
 * list built from its own fields. On start, a worker thread checks whether the device is
 * registered. Email and password are edited in dialogs, while login and password reset run on
 * worker threads and post all UI work back. Configuration outcomes arrive in the
 * ProxyConfigurationListener methods, which close the spinner and store or delete the connection's
 * proxy setting. The result stays RESULT_CANCELED until configuration finishes or an already
 * registered server is confirmed.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.fif.fhomeradio.R;

import eu.evlavan.homer.listener.ProxyConfigurationListener;
import eu.evlavan.homer.utils.Validator;
import eu.evlavan.homer.whproxy.WHProxyManager;

/**
 * Acts as the click listener for every clickable row and as the proxy manager's listener. Email,
 * password and the registration flags live in fields so the adapter can rebuild every row from
 * them.
 */
public class ServerCloudSettingActivity extends Activity implements View.OnClickListener, ProxyConfigurationListener {

	// index 0 - nagłówek trybu dostępu zdalnego
	private static final int INDEX_REMOTE_ACCESS_MODE = 0;
	// index 1 - informacja o statusie serwera Homera
	private static final int INDEX_REMOTE_ACCESS_INFO = 1;
	// index 2 - nagłówek chmury
	private static final int INDEX_REMOTE_ACCESS_NAME = 2;

	// index 3 -  email dostępowy
	private static final int INDEX_REMOTE_EMAIL = 3;
	// index 4 - hasło dostępowe
	private static final int INDEX_REMOTE_PASSWORD = 4;

	// index 5 - loguj dostępowy
	private static final int INDEX_REMOTE_LOGIN = 5;

	// index 6 - zakładanie konta w chmurze
	private static final int INDEX_REMOTE_CREATE = 6;

	// przypomnienie hasłą z chmury
	private static final int INDEX_REMOTE_RESET = 7;

	/**
	 * Request code for the account-creation screen; onActivityResult reacts only to this code
	 * combined with RESULT_OK.
	 */
	private static final int REQUEST_CODE_CREATE = 1000;

	/**
	 * Holds the most recently shown dialog. Each new dialog replaces the reference, and onDestroy
	 * dismisses whichever one it holds if it is still showing.
	 */
	private AlertDialog popup;

	private ConnectionManager connectionManager;

	private Connection connection;

	private ListAdapter listAdapter;

	/**
	 * One slot shared by the login, reset, configuration and activation-resend spinners.
	 * hideProgressDialog and the listener methods set it to null after dismissing.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Credentials typed by the user. The email is prefilled from the proxy preferences and the
	 * password starts empty; both feed the list rows and the login call.
	 */
	private String email = "";
	private String password = "";
	private WHProxyManager proxyManager;
	/**
	 * serverIsRegistered only means something once hasRegisteredData is true. Until then the info
	 * row shows the checking text and the login button reads as register.
	 */
	private boolean serverIsRegistered = false;
	private boolean hasRegisteredData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserSettings settings = UserSettings.getInstance(this);
		// When the stored systemBar setting is true, the window is made fullscreen before the
		// layout is set.
		boolean isFullScreen = settings.getBoolean("systemBar");
		if (isFullScreen) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.server_configuration);

		connectionManager = new ConnectionManager(this);
		// Any negative id, including the -1 default when the extra is absent, aborts creation with
		// a RuntimeException.
		long connectionId = getIntent().getLongExtra("connectionId", -1);
		if (connectionId < 0) {
			throw new RuntimeException("Error in server configuration - no valid connection id");
		}

		connection = connectionManager.getConnection(connectionId);
		if (connection == null) {
			throw new RuntimeException("Error in server configuration - no valid connection");
		}

		// Only the email is read from the proxy preferences; onLoggedIn removes any password
		// stored there.
		SharedPreferences settings2 = getSharedPreferences("proxy", Context.MODE_PRIVATE);
		email = settings2.getString("email", "");

		proxyManager = new WHProxyManager(this);
		proxyManager.setProxyConfigurationListener(this);

		setHeaderName(connection.name);		

		ListView listView = (ListView)findViewById(R.id.serverConfigurationItems);
		listAdapter = new ListAdapter(this, R.layout.server_configuration_item);
		listView.setAdapter(listAdapter);

		// Runs after the email is read from preferences, so a value restored from the bundle takes
		// precedence over it.
		loadInstanceState(savedInstanceState);

		// Default result. Only configuration completion and the server-registered dialog switch it
		// to RESULT_OK.
		setResult(RESULT_CANCELED);

		// When the restored bundle carried the check's outcome, the network check is not repeated.
		if (hasRegisteredData == false) {
			getServerRegistered();
		}
	}

	/**
	 * Dismisses any still-visible dialog so none outlives the activity window. Only the dialogs
	 * currently referenced by popup and progressDialog are covered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (popup != null && popup.isShowing()) {
			popup.dismiss();
			popup = null;
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		outState.putString("email", email);
		outState.putString("password", password);
		// "registered" is stored only once the check has finished. loadInstanceState uses the
		// key's presence to restore hasRegisteredData, so a recreation during the check simply runs
		// the check again.
		if (hasRegisteredData) {
			outState.putBoolean("registered", serverIsRegistered);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Restores the edited credentials. The registration flags change only when the key exists;
	 * otherwise the defaults stay and onCreate starts a fresh check.
	 */
	private void loadInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			email = savedInstanceState.getString("email");
			password = savedInstanceState.getString("password");

			if (savedInstanceState.containsKey("registered")) {
				hasRegisteredData = true;
				serverIsRegistered = savedInstanceState.getBoolean("registered");
			}
		}
	}

	/**
	 * Handles only a successful return from account creation. The email is reread from the proxy
	 * preferences and the rows are redrawn, while the password field keeps its current value.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_CREATE && resultCode == RESULT_OK) {
			SharedPreferences settings = getSharedPreferences("proxy", Context.MODE_PRIVATE);
			email = settings.getString("email", "");
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adapter with no backing items: getCount fixes eight rows, one per INDEX_ constant, and
	 * getView builds each row from the activity's fields. This makes notifyDataSetChanged the way
	 * any field change reaches the screen.
	 */
	private class ListAdapter extends ArrayAdapter<Connection> {

		public ListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() {
			return 8;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on each call, so every row starts from the layout defaults and
			// only the part picked by the switch is made visible at the end.
			View layout = inflater.inflate(R.layout.server_configuration_item, null);
			View clickView = null;
			
			switch (position) {
			// The status row gets no click listener. Its text depends on both flags: for example,
			// hasRegisteredData false gives the checking text whatever serverIsRegistered holds.
			case INDEX_REMOTE_ACCESS_INFO:
				clickView = layout.findViewById(R.id.configurationItemRow);
				TextView infoText = (TextView)layout.findViewById(R.id.itemName);
				if (hasRegisteredData) {
					if (serverIsRegistered) {
						infoText.setText(R.string.serverRegisteredInfo);
					} else {
						infoText.setText(R.string.serverNotRegisteredYetInfo);
					}
				} else {
					infoText.setText(R.string.checkingServerIsRegisteredInfo);
				}
				TextView valueText = (TextView)layout.findViewById(R.id.itemValue);
				valueText.setVisibility(View.GONE);
				break;
				
			case INDEX_REMOTE_ACCESS_NAME:
				clickView = layout.findViewById(R.id.configurationItemLabel);
				TextView labelText = (TextView)layout.findViewById(R.id.labelText);
				labelText.setText(R.string.configurationRemoteCloudName);
				break;

			case INDEX_REMOTE_ACCESS_MODE:
				clickView = layout.findViewById(R.id.configurationItemLabel);
				labelText = (TextView)layout.findViewById(R.id.labelText);
				labelText.setText(R.string.configurationRemoteAccessLabel);
				break;

			case INDEX_REMOTE_EMAIL:
				clickView = layout.findViewById(R.id.configurationItemRow);
				clickView.setOnClickListener(ServerCloudSettingActivity.this);
				TextView nameText = (TextView)layout.findViewById(R.id.itemName);
				nameText.setText(R.string.email);
				valueText = (TextView)layout.findViewById(R.id.itemValue);
				// An empty email shows the none placeholder instead of a blank value.
				if (email.equals("")) {
					valueText.setText(R.string.noneValue);
				} else {
					valueText.setText(email);
				}
				break;
			case INDEX_REMOTE_PASSWORD:
				clickView = layout.findViewById(R.id.configurationItemRow);
				clickView.setOnClickListener(ServerCloudSettingActivity.this);
				nameText = (TextView)layout.findViewById(R.id.itemName);
				nameText.setText(R.string.password);
				valueText = (TextView)layout.findViewById(R.id.itemValue);
				// The password is never displayed; any non-empty value appears as five asterisks.
				if (password.equals("")) {
					valueText.setText(R.string.noneValue);
				} else {
					String displayingPassword = "*****";
					valueText.setText(displayingPassword);
				}
				break;

			case INDEX_REMOTE_LOGIN:
				clickView = layout.findViewById(R.id.configurationItemButton);
				clickView.setOnClickListener(ServerCloudSettingActivity.this);
				TextView valueText2 = (TextView)layout.findViewById(R.id.buttonText);
				// The label comes from getCurrentLoginStateTextId, so it reads register until a
				// check reports a registered server.
				valueText2.setText(getCurrentLoginStateTextId());
				ImageView iconView = (ImageView)layout.findViewById(R.id.buttonIcon);
				iconView.setBackgroundResource(R.drawable.icon_edit);
				break;

			case INDEX_REMOTE_CREATE:
				clickView = layout.findViewById(R.id.configurationItemButton);
				clickView.setOnClickListener(ServerCloudSettingActivity.this);
				valueText2 = (TextView)layout.findViewById(R.id.buttonText);
				valueText2.setText(R.string.createAccount);
				iconView = (ImageView)layout.findViewById(R.id.buttonIcon);
				iconView.setBackgroundResource(R.drawable.icon_add);
				break;

			case INDEX_REMOTE_RESET:
				clickView = layout.findViewById(R.id.configurationItemButton);
				clickView.setOnClickListener(ServerCloudSettingActivity.this);
				valueText2 = (TextView)layout.findViewById(R.id.buttonText);
				valueText2.setText(R.string.resetPassword);
				iconView = (ImageView)layout.findViewById(R.id.buttonIcon);
				iconView.setBackgroundResource(R.drawable.icon_edit);
				break;

			default:
				break;
			}
			// The row position stored as the tag is what onClick switches on, so every clickable
			// view needs it. Header and info rows also get a tag but no listener.
			if (clickView != null) {
				clickView.setTag(position);
				clickView.setVisibility(View.VISIBLE);
			}
			return layout;
		}

		/**
		 * Picks the button label from serverIsRegistered alone, and that flag is false before the
		 * check finishes.
		 */
		private int getCurrentLoginStateTextId() {
			int textResourceId;
			if (!serverIsRegistered) {
				textResourceId = R.string.register;
			} else {
				textResourceId = R.string.login;
			}
			return textResourceId;
		}
	}

	/**
	 * Dispatches on the position tag set in getView; the mode header and unmatched positions do
	 * nothing.
	 */
	public void onClick(View v) {
		int index = (Integer)v.getTag();

		switch (index) {
		case INDEX_REMOTE_ACCESS_MODE:
			break;

		case INDEX_REMOTE_EMAIL:
			showEmailEditDialog();
			break;

		case INDEX_REMOTE_LOGIN:
			signUpToCloudAccount();
			break;

		case INDEX_REMOTE_CREATE:
			// open activity
			runCreateCloudAccountActivity();
			break;

		case INDEX_REMOTE_PASSWORD:
			showEditDialog(index);
			break;
			
		case INDEX_REMOTE_RESET:
			resetCloudPassword();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Runs the registration check on a new thread and posts the redraw to the UI thread, where
	 * list views are updated. hasRegisteredData is set after the result is stored, so the info row
	 * moves from the checking text to the outcome.
	 */
	private void getServerRegistered() {
		new Thread(new Runnable() {
			
			public void run() {
				serverIsRegistered = proxyManager.checkServerRegistration(connection.deviceUUID);
				hasRegisteredData = true;
				runOnUiThread(new Runnable() {
					public void run() {
						listAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	/**
	 * Callable from any thread because the dialog is built inside runOnUiThread. Only the
	 * configurationDone message gets an OK handler, which sets RESULT_OK and closes the activity;
	 * every other message just closes the dialog.
	 */
	private void showAlertInfoDialog(final int titleResId, final int messageResId) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ServerCloudSettingActivity.this);
				builder.setTitle(titleResId);
				builder.setMessage(messageResId);
				if (messageResId != R.string.configurationDone) {
					builder.setNegativeButton(R.string.ok, null);
				}
				else {
					builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_OK);
							finish();
						}
					});
				}
				popup = builder.show();
			}
		});
	}

	/**
	 * String variant for messages formatted at runtime, such as error texts containing a numeric
	 * code. Its OK button only closes the dialog.
	 */
	private void showAlertInfoDialog(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ServerCloudSettingActivity.this);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setNegativeButton(R.string.ok, null);
				popup = builder.show();
			}
		});
	}

	/**
	 * Shown when login finds the device registered and the connection already holding a proxy
	 * setting; OK reports RESULT_OK and finishes.
	 */
	private void showServerRegisteredDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ServerCloudSettingActivity.this);
				builder.setTitle(connection.name);
				builder.setMessage(R.string.serverRegistered);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK);
						finish();
					}
				});
				popup = builder.show();
			}
		});				
	}
	
	/**
	 * OK just closes the dialog. The activation-repeat button opens a non-cancelable spinner and
	 * asks the proxy manager to resend activation for the current email. onResendActivationResult
	 * is the method here that closes that spinner.
	 */
	private void showNotActivatedDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ServerCloudSettingActivity.this);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.accountNotActivated);
				builder.setPositiveButton(R.string.ok, null);
				builder.setNegativeButton(R.string.activationRepeat, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						progressDialog = new ProgressDialog(ServerCloudSettingActivity.this);
						progressDialog.setMessage(getString(R.string.activationRepeatingProgress));
						progressDialog.setCancelable(false);
						progressDialog.show();

						proxyManager.resendActivationEmail(email);
					}
				
				});
				popup = builder.show();
			}
		});				
	}

	/**
	 * Both the keyboard Done action and the OK button store the text through updateItemDate. Done
	 * also dismisses the dialog itself, since an editor action does not close it. Cancel only
	 * hides the keyboard and leaves the email unchanged.
	 */
	private void showEmailEditDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.emaildialog, null);
		final TextView field = (TextView)dialogView.findViewById(R.id.dialoganswer);
		builder.setView(dialogView);
		builder.setTitle(R.string.email);
		field.setText(email);
		field.setSelectAllOnFocus(true);
		field.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		field.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String result = ((EditText)dialogView.findViewById(R.id.dialoganswer)).getText().toString();
					updateItemDate(INDEX_REMOTE_EMAIL, result);
					hideKeyboard(dialogView);
					if (popup != null) {
						popup.dismiss();
					}
					handled = true;
				}
				return handled;
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				String result = ((EditText)dialogView.findViewById(R.id.dialoganswer)).getText().toString();
				updateItemDate(INDEX_REMOTE_EMAIL, result);
				hideKeyboard(dialogView);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard(dialogView);
			}
		});
		popup = builder.show();
		showKeyboard(dialogView);
	}

	/**
	 * Same flow as the email dialog, keyed by item index. Only the password index sets a title,
	 * the current text and password input type, so any other index shows an empty untitled field.
	 */
	private void showEditDialog(final int itemIndex) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.editdialog, null);
		EditText field = (EditText)dialogView.findViewById(R.id.dialoganswer);
		builder.setView(dialogView);
		switch (itemIndex) {
		case INDEX_REMOTE_PASSWORD:
			builder.setTitle(R.string.password);
			field.setText(password);
			field.setSelectAllOnFocus(true);
			field.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			break;

		default:
			break;
		}
		field.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String result = ((EditText)dialogView.findViewById(R.id.dialoganswer)).getText().toString();
					updateItemDate(itemIndex, result);
					hideKeyboard(dialogView);
					if (popup != null) {
						popup.dismiss();
					}
					handled = true;
				}
				return handled;
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				String result = ((EditText)dialogView.findViewById(R.id.dialoganswer)).getText().toString();
				updateItemDate(itemIndex, result);
				hideKeyboard(dialogView);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard(dialogView);
			}
		});
		popup = builder.show();
		showKeyboard(dialogView);
	}

	/**
	 * Stores edited text into the field for the given row and redraws the list. Indexes other than
	 * email and password change nothing but still trigger a redraw.
	 */
	protected void updateItemDate(int itemIndex, String data) {
		switch (itemIndex) {
		case INDEX_REMOTE_PASSWORD:
			password = data;
			break;

		case INDEX_REMOTE_EMAIL:
			email = data;
			break;

		default:
			break;
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Called right after the dialog is shown so the keyboard opens with the field; a null view
	 * does nothing.
	 */
	protected void showKeyboard(View v) {
		if (v != null) {
			InputMethodManager mgr = 
				(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
					InputMethodManager.HIDE_IMPLICIT_ONLY);
			mgr.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * Hides the keyboard through the dialog view's window token; a null view does nothing.
	 */
	protected void hideKeyboard(View v) {
		if (v != null) {
			InputMethodManager mgr = 
				(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * An empty email stops with an error before any network call. Otherwise the spinner is shown,
	 * the request runs on a worker thread, and the result code selects the message. STATUS_OK
	 * gives the check-your-email text, 23 the account-not-found text, and any other value, such as
	 * 500, is formatted into the generic server error. The spinner is hidden after the message is
	 * posted.
	 */
	private void resetCloudPassword() {
		if (email.equals("")) {
			showAlertInfoDialog(R.string.error, R.string.noEmailMessage);
 
		}
		else {
			showPasswordResetProgress();
			new Thread(new Runnable() {
				
				public void run() {
					int resultCode = proxyManager.requestResetPassword(email);
					switch (resultCode) {
					case WHProxyManager.STATUS_OK:
						showAlertInfoDialog(R.string.passwordChange, R.string.resetPasswordCheckEmail);
						break;

					case 23:
						showAlertInfoDialog(R.string.error, R.string.accountNotFound);
						break;
					
					default:
						String errorMessage = getString(R.string.unknownServerErrorWithError, resultCode);
						showAlertInfoDialog(getString(R.string.error), errorMessage);
						break;
					}
					hideProgressDialog();
				}
			}).start();
		}
	}

	/**
	 * The checks run in order and the first failure shows its message and stops. With an empty
	 * email and an empty password, for example, only the missing-email error appears. The spinner
	 * is shown on the UI thread before the worker thread starts the login.
	 */
	private void signUpToCloudAccount() {
		if (email.equals("")) {
			showAlertInfoDialog(R.string.error, R.string.noEmailMessage);
		}
		else if (!checkEmail(email)) {
			showAlertInfoDialog(R.string.error, R.string.emailInvalidMessage);
		}
		else if (password.equals("")) {
			showAlertInfoDialog(R.string.error, R.string.noPasswordMessage);
		}
		else {
			showLoggingProgress();
			new Thread(new Runnable() {
				
				public void run() {
					runLoginProcess();
				}
			}).start();		
		}
	}
	
	/**
	 * Runs on the worker thread. hideProgressDialog is posted before any branch so the login
	 * spinner is gone before onLoggedIn may post a new configuration spinner into the same
	 * progressDialog slot; posted later, it would dismiss that new spinner instead. STATUS_OK
	 * continues to onLoggedIn, 607 offers an activation resend, and unlisted codes show the
	 * generic error with the code.
	 */
	private void runLoginProcess() {
		int resultCode = proxyManager.login(email, password);
		hideProgressDialog();
		switch (resultCode) {
		case WHProxyManager.STATUS_OK:
			onLoggedIn();
			break;

		case 602:
			showAlertInfoDialog(R.string.error, R.string.invalidEmailOrPasswordMessage);
			break;

		case 607:
			showNotActivatedDialog();
			break;

		case 605:
			showAlertInfoDialog(R.string.error, R.string.temporalyLocked);
			break;
			
		case WHProxyManager.STATUS_CONNECTION_ERROR:
			showAlertInfoDialog(R.string.error, R.string.configurationErrorNoServerFound);
			break;
			
		default:
			String errorMessage = getString(R.string.unknownServerErrorWithError, resultCode);
			showAlertInfoDialog(getString(R.string.error), errorMessage);
			break;
		}		
	}

	/**
	 * Runs on the worker thread, so all UI work is posted. The email and the activated flag are
	 * stored before any registration step, whatever that step's outcome. The password is kept only
	 * in the connection's proxy setting, so none is left in these preferences.
	 */
	private void onLoggedIn() {
		SharedPreferences settings = getSharedPreferences("proxy", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("email", email);
		editor.remove("password");
		editor.putBoolean("activated", true);
		editor.commit();
		
		// There are three outcomes: an unregistered device starts registration, and a registered
		// device whose connection has no proxy setting gets its configuration updated. Otherwise
		// the existing setting just takes the new credentials. The first two open the
		// configuration spinner that the listener methods below dismiss.
		if (!proxyManager.hasRegisteredDevice(connection.deviceUUID)) {
			showConfigurationProgress();
			proxyManager.runRegistrationProcessForCurrentConnection(connection);
		}
		else if (connection.proxySetting == null) {
			showConfigurationProgress();
			proxyManager.updateConfigForDevice(connection);
		}
		else {
			// The credentials are written into the in-memory setting and then persisted by
			// updateProxySetting on the UI thread.
			connection.proxySetting.proxyLogin = email;
			connection.proxySetting.proxyPassword = password;
			runOnUiThread(new Runnable() {
				
				public void run() {
					listAdapter.notifyDataSetChanged();
					connectionManager.updateProxySetting(connection);
					showServerRegisteredDialog();
				}
			});
		}
	}

	/**
	 * Called on the UI thread before the worker starts, so unlike showConfigurationProgress it
	 * needs no posting.
	 */
	private void showLoggingProgress() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.logging));
		progressDialog.show();
	}

	/**
	 * Posted to the UI thread because onLoggedIn calls it from the login worker thread.
	 */
	private void showConfigurationProgress() {
		runOnUiThread(new Runnable() {
			
			public void run() {
				progressDialog = new ProgressDialog(ServerCloudSettingActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.configurationInProgress));
				progressDialog.show();	
			}
		});
	}

	/**
	 * Called on the UI thread before the reset worker starts, so the spinner is visible while the
	 * request runs.
	 */
	private void showPasswordResetProgress() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.passwordResetInProgress));
		progressDialog.show();
	}

	/**
	 * Posts the dismissal, so it is callable from worker threads. A second call finds the slot
	 * null and does nothing.
	 */
	public void hideProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * The error dialog appears only when a spinner is open. Status 33 and
	 * STATUS_DOWNLOADTEST_FAILED have their own messages, and other values are formatted into the
	 * configuration-failed text. The connection's proxy setting is deleted in every case.
	 */
	public void onConfigurationFailed(Connection currentConnection, final int status) {
		if (progressDialog != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					progressDialog.dismiss();
					progressDialog = null;
					switch (status) {
					case 33:
						showAlertInfoDialog(R.string.error, R.string.serverRegistrationFailedBadAccount);
						break;
						
					case WHProxyManager.STATUS_DOWNLOADTEST_FAILED:
						showAlertInfoDialog(R.string.error, R.string.serverNoInternetConnection);
						break;
						
					default:
						String errorMessage = getString(R.string.configurationFailedWithError, status);
						showAlertInfoDialog(getString(R.string.configurationRemoteCloudName), errorMessage);
						break;
					}
				}
			});
		}
		connectionManager.deleteProxySetting(currentConnection);
	}

	/**
	 * Replaces the held connection with the configured one. When that connection carries a proxy
	 * setting, the typed email and password are filled in before createProxySetting persists it.
	 * The done dialog appears only if a spinner was open, and its OK finishes the activity.
	 */
	public void onConfigurationDone(Connection configuratedConnection) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			runOnUiThread(new Runnable() {
				
				public void run() {
					showAlertInfoDialog(R.string.configurationRemoteCloudName, R.string.configurationDone);
					setResult(RESULT_OK);					
				}
			});
		}
		connection = configuratedConnection;
		if (connection.proxySetting != null) {
			connection.proxySetting.proxyLogin = email;
			connection.proxySetting.proxyPassword = password;
			connectionManager.createProxySetting(connection);
		}
	}

	/**
	 * Closes the resend spinner if present. STATUS_OK shows the account-created message; any other
	 * result shows the generic error text containing the code.
	 */
	public void onResendActivationResult(final int result) {
		runOnUiThread(new Runnable() {
			
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (result == WHProxyManager.STATUS_OK) {
					showAlertInfoDialog(R.string.configurationRemoteCloudName, R.string.cloudAccountCreated);
				}
				else {
					String errorMessage = getString(R.string.unknownServerErrorWithError, result);
					showAlertInfoDialog(getString(R.string.error), errorMessage);
				}
			}
		});
	}

	/**
	 * Hands the current id and credentials to the creation screen; its successful return is
	 * handled in onActivityResult.
	 */
	private void runCreateCloudAccountActivity() {
		Intent intent = new Intent(this, ServerCloudCreateActivity.class);
		intent.putExtra("connectionId", connection.id);
		intent.putExtra("email", email);
		intent.putExtra("password", password);
		startActivityForResult(intent, REQUEST_CODE_CREATE);
	}

	private void setHeaderName(String homerName) {
		TextView header = (TextView)findViewById(R.id.serverConfigurationHeader);
		header.setText(homerName);
	}

	/**
	 * Format check delegated to Validator; signUpToCloudAccount calls it only after the
	 * empty-email check has passed.
	 */
	private boolean checkEmail(String email) {
		return Validator.isValidEmail(email);
	}
}
