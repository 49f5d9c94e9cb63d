/*
 * Shows the user settings as a list with one row per item, built by an inner adapter over the
 * shared UserSettings list. Boolean rows toggle in place and save on each tap. Number rows open a
 * five-step slider, and string rows open a text field. After a dialog saves, a new adapter is set
 * on the list so the rows show the new value.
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
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fif.fhomeradio.R;

import java.util.ArrayList;

public class UserSettingsActivity extends Activity {
	
	ListAdapter listAdapter; 
	ListView settingsList;

 	UserSettings settings;

 	private AlertDialog popup = null;
 	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When the system-bar setting is on, the screen uses the fullscreen window flag; it must
        // be set before setContentView.
        if(UserSettings.getInstance(this).getBoolean(UserSettings.SETTING_SYSTEMBAR))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.settings);

        settings = UserSettings.getInstance(this);

        settingsList = (ListView) findViewById(R.id.settingsList);

		// The adapter wraps the same list that UserSettings holds, so items changed through it are
		// the stored items.
		listAdapter = new ListAdapter(this, 0, settings.getItems());

		settingsList.setAdapter(listAdapter);
		
    }

    @Override public void onResume(){
    	super.onResume();
 	
    }
    
    /**
     * value is the stored milliseconds divided by 1000, so 2000 arrives as 2.
     */
    private void showSliderDialog(long value, UserSettings.SettingItem setting)
    {
    	
        // inflate the slider dialog view
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater li = LayoutInflater.from(this);
        View sliderView = li.inflate(R.layout.sliderdialog, null);       
        
		final TextView textView = (TextView) sliderView.findViewById(R.id.cellValue);
		// Each step is shown as ten times its number of seconds: value 2 shows "20 s".
		textView.setText(String.valueOf(value*10) + " s");
		
		final SeekBar seekBar = (SeekBar) sliderView.findViewById(R.id.seekBar);
		
		// Progress 0 to 4 maps to stored values 1000 to 5000.
		seekBar.setMax(4);
		// Value 2 puts the thumb at progress 1; SeekBar clamps any value outside 1 to 5 to the
		// ends of its range.
		seekBar.setProgress((int) value-1);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				textView.setText(String.valueOf((progress+1)*10) + " s");
				
			}
		});
                 
		 builder.setTitle(R.string.cellSetNewValue);
		 
        builder.setView(sliderView);
      
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    	
                    	// Progress 3 stores 4000, and the list row then shows 4000/100, which is
                    	// "40 s", the same label the slider showed.
                    	setting.setLong((seekBar.getProgress()+1)*1000);
                    	
                    	// Setting a new adapter redraws every row from the updated items.
                    	listAdapter = new ListAdapter(UserSettingsActivity.this, 0, settings.getItems());
                 		settingsList.setAdapter(listAdapter);
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
      
    }
    
   /**
    * Edits a string setting; an empty entry is never saved, whether it comes from the keyboard's
    * Done action or from the OK button.
    */
   private void showTextDialog(String value, UserSettings.SettingItem setting) {
    	
        // inflate the edit dialog view
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater li = LayoutInflater.from(this);
        View sliderView = li.inflate(R.layout.editdialog, null);       
                		 
        builder.setView(sliderView);

        builder.setTitle(R.string.connectionName);        
        
        final EditText field = (EditText) sliderView.findViewById(R.id.dialoganswer);
        field.setText(value);
        
        // TYPE_CLASS_TEXT with sentence capitalisation makes the keyboard capitalise the first
        // letter of the name.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Other editor actions fall through and return false, so the default handling
		        // applies.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {

		        	String text = field.getText().toString();
		        	// Non-empty text is saved, the list is refreshed and the dialog is closed;
		        	// returning true marks the action as handled.
		        	if (text!=null && text.length() != 0)
		        	{
		        		setting.setString(text);
		        		listAdapter = new ListAdapter(UserSettingsActivity.this, 0, settings.getItems());
		                settingsList.setAdapter(listAdapter);	   
		        		if (popup != null)
		        			popup.dismiss();
		        		return true;
		        	}	
		        	// Empty text closes the dialog without saving anything.
		        	if (popup != null)
	        			popup.dismiss();
		        }
		        return false;
        	}
		});    
               
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    	String text = field.getText().toString();
                    	// Empty text leaves the setting unchanged, though the dialog still closes
                    	// as AlertDialog buttons do by default.
                    	if (text==null || text.length() == 0)
			        		return;
                    	
                    	setting.setString(text);

                    	listAdapter = new ListAdapter(UserSettingsActivity.this, 0, settings.getItems());
                 		settingsList.setAdapter(listAdapter);
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        // The shown dialog is kept so the editor action listener above can dismiss it.
        popup = builder.show();
        
      
    }
    
    
/**
 * Builds one row per setting and picks the layout and click handler from the item's type.
 */
private class ListAdapter extends ArrayAdapter<UserSettings.SettingItem> {

    	
        private final ArrayList<UserSettings.SettingItem> items;

        public ListAdapter(Activity context, int textViewResourceId, ArrayList<UserSettings.SettingItem> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
		public int getCount() {
		        return items.size();
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

                final UserSettings.SettingItem item = items.get(position);
                // A fresh row is inflated on every call rather than reusing convertView.
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
                View v;
                
                // Boolean rows get the checkable layout; number rows open the slider; every other
                // type opens the text dialog.
                switch (item.getType())
                {
            		case UserSettings.SettingItem.TYPE_BOOLEAN:
		                v = vi.inflate(R.layout.settings_itembool,null);
		                v.setTag(item.getName());
		                break;
		            case UserSettings.SettingItem.TYPE_INT:
                        v = vi.inflate(R.layout.settings_item,null);
                        v.setOnClickListener(new View.OnClickListener() {
             				
		     					public void onClick(View v) {
		     						
		     						// Converts stored milliseconds to the slider's step number,
		     						// for example 3000 to 3.
		     						showSliderDialog(item.getLong()/1000, item);
		    					}
		     			});
                        v.setTag(item.getName());
                        break;
                    default:
                        v = vi.inflate(R.layout.settings_item,null);
                        v.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                showTextDialog(item.getString(), item);
                            }
                        });
                        v.setTag(item.getName());
                        break;
                }

                if (item.getType() == UserSettings.SettingItem.TYPE_BOOLEAN)
                {

                	CheckedTextView text = (CheckedTextView) v.findViewById(android.R.id.text1);
			  		text.setText(item.getName());
			  		text.setChecked(item.getBoolean());
			  		text.setOnClickListener(new View.OnClickListener() {
			     		
			 			public void onClick(View v) {

			  				CheckedTextView _v = (CheckedTextView)v;
			  		  		// The check mark is flipped first and the new state is then saved, so
			  		  		// the item and the view agree.
			  		  		_v.setChecked(!_v.isChecked());			  		  		
			  		  		item.setBoolean(_v.isChecked());			  		
			 			}
			 		});
                }
                    
                if (item.getType() == UserSettings.SettingItem.TYPE_INT)
                {
			        TextView text = (TextView) v.findViewById(R.id.itemName);
			        text.setText(item.getName());
			        
			        TextView text2 = (TextView) v.findViewById(R.id.itemValue);
			        if (text2!=null)
			        	text2.setText(String.valueOf(item.getLong()/100) + " s");
                }

                if (item.getType() == UserSettings.SettingItem.TYPE_STRING)
                {
                    TextView text = (TextView) v.findViewById(R.id.itemName);
                    text.setText(item.getName());

                    TextView text2 = (TextView) v.findViewById(R.id.itemValue);
                    if (text2!=null)
                        text2.setText(item.getString());
                }

                return v;
        }

	}

}
