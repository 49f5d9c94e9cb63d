/*
 * Shows a fixed five-row list for one stored connection, chosen by the "connectionId" intent
 * extra, where the user enters a new password and its repeat and then taps a change button. Each
 * row view carries its row index as a tag, and onClick uses it to open an edit dialog or run
 * changePassword. Dialog input goes through updateItemDate into newPassword or repeatedPassword,
 * and the list is then redrawn so the masked values update. Both strings survive activity
 * recreation through onSaveInstanceState and loadInstanceState.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

import com.fif.fhomeradio.R;

public class ServerLanPasswordChangeActivity extends Activity implements View.OnClickListener {

	/**
	 * Row positions in the list; getView and onClick both switch on these values, and they must
	 * cover the 0..4 range that getCount returns.
	 */
	private static final int INDEX_LAN_ACCESS_LABEL = 0;
	private static final int INDEX_PASSWORD_CHANGE_LABEL = 1;
	private static final int INDEX_NEW_PASSWORD = 2;
	private static final int INDEX_NEW_PASSWORD_REPEAT = 3;
	private static final int INDEX_CHANGE_PASSWORD = 4;
	
	private ListAdapter listAdapter;
	private ConnectionManager connectionManager;
	private Connection connection;
	
	/**
	 * Start as empty strings so getView's equals("") check shows the none label on first display.
	 */
	private String newPassword = "";
	private String repeatedPassword = "";
	
	/**
	 * Most recently shown edit dialog; kept so the keyboard Done listener, which has no dialog
	 * reference of its own, can dismiss it.
	 */
	private AlertDialog popup = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar when the user setting "systemBar" is true.
        if(UserSettings.getInstance(this).getBoolean("systemBar"))
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.server_configuration);

        connectionManager = new ConnectionManager(this);
        
        // A missing extra yields -1, and any negative id ends the activity with an exception
        // before anything is shown.
        long id = this.getIntent().getLongExtra("connectionId", -1);
        if(id < 0)
        	throw new RuntimeException("Error in server configuration - no valid connection id");
        
        connection = connectionManager.getConnection(id);
        
        if(connection == null)
        	throw new RuntimeException("Error in server configuration - no valid connection");
        
        setHeaderName(connection.name);
        
        ListView listOfItems = (ListView) findViewById(R.id.serverConfigurationItems);
        listAdapter = new ListAdapter(this, R.layout.server_configuration_item);
        listOfItems.setAdapter(listAdapter);
        // Overwrites the empty defaults with values saved before recreation; rows are built later
        // during layout, so they show the restored values.
        loadInstanceState(savedInstanceState);
        
        // No method here sets another result, so the caller always receives RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putString("newPassword", newPassword);
    	outState.putString("repeatedPassword", repeatedPassword);
    	super.onSaveInstanceState(outState);
    }
    
	@Override
	public void onClick(View v)
	{
		// The tag is the row index that getView stored as an Integer; only rows given this
		// listener can reach here.
		int row = (Integer)v.getTag();
		
		switch(row)
		{
		case INDEX_NEW_PASSWORD:
		case INDEX_NEW_PASSWORD_REPEAT:
			showEditDialog(row);
			break;
		case INDEX_CHANGE_PASSWORD:
			changePassword();
			break;
		default:
			break;
		}
	}

	private void changePassword() {
		// Only shows a long toast with the currentlyUnavailable text; neither password field is
		// read.
		Toast.makeText(this, getString(R.string.currentlyUnavailable), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Builds a one-field dialog prefilled with the row's current value; OK and keyboard Done store
	 * the text, and every path hides the keyboard.
	 */
	private void showEditDialog(int row)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.editdialog, null);
		final EditText field = (EditText)dialogView.findViewById(R.id.dialoganswer);
        builder.setView(dialogView);
		// Final copy so the anonymous listeners below can capture the row.
		final int itemIndex = row;
		
		//wypelnij pole i ustaw tytuł
		switch(itemIndex)
		{
		case INDEX_NEW_PASSWORD:
			builder.setTitle(R.string.passwordNew);
			field.setText(newPassword);
			field.setSelectAllOnFocus(true);
			field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		case INDEX_NEW_PASSWORD_REPEAT:
			builder.setTitle(R.string.passwordRepeat);
			field.setText(repeatedPassword);
			field.setSelectAllOnFocus(true);
			field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		default:
			break;
		}
		
		//zamknij dialog i zapisz zmianę, kiedy user zatwierdzi enterem
		field.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event)
			{
				boolean handled = false;
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
                    String data = ((EditText)dialogView.findViewById(R.id.dialoganswer)).getText().toString();
                    updateItemDate(itemIndex, data);
                    hideKeyboard(dialogView);
                    // AlertDialog buttons close the dialog themselves, but the Done action does
                    // not, so it dismisses the stored popup explicitly.
                    if(popup != null)
                    	popup.dismiss();
                    // Returning true consumes only the Done action; other editor actions keep
                    // their default handling.
                    handled = true;
                }
				return handled;
			}
		});
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String data = ((EditText)dialogView.findViewById(R.id.dialoganswer)).getText().toString();
				updateItemDate(itemIndex, data);
				hideKeyboard(dialogView);
			}
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				hideKeyboard(dialogView);
			}
		});
		
		popup = builder.show();
		// Opens the keyboard as soon as the dialog appears, so the user can type without tapping
		// the field.
		showKeyboard(dialogView);
    }
	
	/**
	 * An unknown row changes no field, but the list is still redrawn; empty input is stored and
	 * shown as the none value.
	 */
	protected void updateItemDate(int row, String data)
	{
		switch(row)
		{
		case INDEX_NEW_PASSWORD:
			newPassword = data;
			break;
		case INDEX_NEW_PASSWORD_REPEAT:
			repeatedPassword = data;
			break;
		default:
			break;
		}
	
		listAdapter.notifyDataSetChanged();
	}
	
    protected void showKeyboard(View view)
    {
		if(view != null)
		{
    		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
    		// Forces the keyboard open at window level, then asks for it on the dialog view.
    		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    		mgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}  
    }
    
    protected void hideKeyboard(View view)
    {
		if(view != null)
		{
    		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
    		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
    }
	
    /**
     * Has no backing items; getCount fixes the row count and getView builds each row from the
     * activity's fields.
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
            return 5;
        }

		public View getView(int row, View view, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each call inflates a fresh row and does not reuse the recycled view, so the row
			// shows and tags only the section chosen below.
			view = inflater.inflate(R.layout.server_configuration_item, null);

			View rowImageView = null;
			switch(row)
			{
			case INDEX_LAN_ACCESS_LABEL:
				rowImageView = view.findViewById(R.id.configurationItemLabel);
				((TextView)view.findViewById(R.id.labelText)).setText(R.string.configurationLocalAccessLabel);
				break;
			case INDEX_PASSWORD_CHANGE_LABEL:
				rowImageView = view.findViewById(R.id.configurationItemLabel);
				((TextView)view.findViewById(R.id.labelText)).setText(R.string.passwordChange);
				break;
			case INDEX_NEW_PASSWORD:
				rowImageView = view.findViewById(R.id.configurationItemRow);
				rowImageView.setOnClickListener(ServerLanPasswordChangeActivity.this);
				((TextView)view.findViewById(R.id.itemName)).setText(R.string.passwordNew);
				TextView viewText = ((TextView)view.findViewById(R.id.itemValue));
				// Any non-empty password shows as five asterisks, whatever its length.
				if(newPassword.equals(""))
					viewText.setText(R.string.noneValue);
				else
					viewText.setText("*****");
				break;
			case INDEX_NEW_PASSWORD_REPEAT:
				rowImageView = view.findViewById(R.id.configurationItemRow);
				rowImageView.setOnClickListener(ServerLanPasswordChangeActivity.this);
				((TextView)view.findViewById(R.id.itemName)).setText(R.string.passwordRepeat);
				viewText = ((TextView)view.findViewById(R.id.itemValue));
				if(repeatedPassword.equals(""))
					viewText.setText(R.string.noneValue);
				else
					viewText.setText("*****");
				break;
			case INDEX_CHANGE_PASSWORD:
				rowImageView = view.findViewById(R.id.configurationItemButton);
				rowImageView.setOnClickListener(ServerLanPasswordChangeActivity.this);
				((TextView)view.findViewById(R.id.buttonText)).setText(R.string.change);
				((ImageView)view.findViewById(R.id.buttonIcon)).setBackgroundResource(R.drawable.icon_save);
				break;
			default:
				break;
			}
			if(rowImageView != null)
			{
				rowImageView.setVisibility(View.VISIBLE);
				// Lets onClick tell which row was tapped.
				rowImageView.setTag(row);
			}
			return view;
		}
	}

    /**
     * A null bundle means a fresh start, and both fields keep their "" defaults.
     */
    private void loadInstanceState(Bundle instanceState)
    {
    	if(instanceState != null)
    	{
    		newPassword = instanceState.getString("newPassword");
    		repeatedPassword = instanceState.getString("repeatedPassword");
        }
    }

	private void setHeaderName(String headerName)
	{
    	TextView header = (TextView)findViewById(R.id.serverConfigurationHeader);
    	header.setText(headerName);
	}
}
