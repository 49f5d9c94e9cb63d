/*
 * Builds the modal edit dialogs for a cell (plus/minus, slider, yes/no) and a server password
 * prompt. Each cell dialog changes newDisplayValue as the user acts, reports every effective
 * change through onDialogValueChanged and reports OK through onDialogClosed. The plus/minus and
 * slider dialogs first load the cell's current value into previousDisplayValue and
 * newDisplayValue. Each cell dialog is stored in the shared static currentDialog and marks the
 * cell as editing until it is dismissed. lastDialogActionTime is stamped when a dialog opens and
 * on user actions.
 */
package eu.evlavan.homer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fif.fhomeradio.R;

import eu.evlavan.homer.listener.CellDialogListener;
import eu.evlavan.homer.listener.PasswordDialogListener;

public class DialogCreator {
	/**
	 * Dialog kind codes; of these, only DIALOG_PASSWORD is passed on here, to dialogCanceled.
	 */
	public final static int DIALOG_PASSWORD = 1;
	public final static int DIALOG_PLUSMINUS = 2;
	public final static int DIALOG_YESNO = 3;
	public final static int DIALOG_SLIDER = 4;

	/**
	 * Time in milliseconds of the latest dialog opening or user action; it is shared by all
	 * dialogs because it is static.
	 */
	public static long lastDialogActionTime = 0;
	public static final long maxDialogTime=5000;
	/**
	 * Holds the cell dialog shown last; the password dialog is not stored here.
	 */
	public static AlertDialog currentDialog=null;
	
	
	/**
	 * Steps newDisplayValue by valStep within valMin and valMax, and shows the value after
	 * encoding it back into the cell's display format.
	 */
	public static void showPlusMinusDialog(Context context, Cell cell, CellDialogListener dialogListener) {
		cell.previousDisplayValue = Utils.getDoubleValueOld(cell.displayValue);
		cell.newDisplayValue = Utils.getDoubleValueOld(cell.displayValue);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflate the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View dialogView = inflater.inflate(R.layout.plusminusdialog, null);
		final TextView textView = (TextView) dialogView.findViewById(R.id.cellValue);
		textView.setText(Utils.decodeCellValue(cell.displayValue));

		final View buttonMinus = dialogView.findViewById(R.id.buttonMinus);
		buttonMinus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A press acts only while the value is strictly above the minimum, and the result
				// is clamped: with valMin 10 and valStep 0.5, a value of 10.2 gives 9.7 and then
				// 10; a further press at 10 changes nothing but still stamps lastDialogActionTime.
				if (cell.newDisplayValue > cell.valMin)
				{
					cell.newDisplayValue = cell.newDisplayValue - cell.valStep;
					if (cell.newDisplayValue < cell.valMin) {
						cell.newDisplayValue = cell.valMin;
					}

					// The new value is encoded against the original displayValue and preset, then
					// decoded again, so the label uses the same text format as the cell.
					final String encodedValue = Utils.encodeCellValue(
							cell.displayValue, cell.newDisplayValue,cell.preset);
					textView.setText(Utils.decodeCellValue(Integer
							.decode(encodedValue).intValue()));
					dialogListener.onDialogValueChanged(cell);
				}
				lastDialogActionTime = System.currentTimeMillis();
			}
		});

		final View buttonPlus = dialogView.findViewById(R.id.buttonPlus);
		buttonPlus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("homer", "" + cell.newDisplayValue + " vs " + cell.valMax);
				// Mirrors the minus button: it acts only below valMax and clamps the sum to
				// valMax.
				if (cell.newDisplayValue < cell.valMax)
				{
					cell.newDisplayValue = cell.newDisplayValue + cell.valStep;
					if (cell.newDisplayValue > cell.valMax) {
						cell.newDisplayValue = cell.valMax;
					}
					final String encodedValue = Utils.encodeCellValue(
							cell.displayValue, cell.newDisplayValue,cell.preset);
					textView.setText(Utils.decodeCellValue(Integer
							.decode(encodedValue).intValue()));
					dialogListener.onDialogValueChanged(cell);
				}
				lastDialogActionTime = System.currentTimeMillis();
			}
		});

		if (cell.cellDescription.length() > 0)
			builder.setTitle(cell.cellDescription);
		else
			builder.setTitle(R.string.cellSetNewValue);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialogListener.onDialogClosed(cell);
					}
				});

		lastDialogActionTime = System.currentTimeMillis();
		// The dismiss listener is attached right after show, so setIsEditing(false) runs whichever
		// way the dialog closes.
		currentDialog=builder.show();
		cell.setIsEditing(true);
		currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				cell.setIsEditing(false);				
			}
		});

	}

	/**
	 * Static and shared by all sliders: each slider sets it at open from its own opening value.
	 */
	private static boolean isSliderInOffsetMode=false;
	/**
	 * Maps the range onto a SeekBar in tenths, with progress = (value − valMin) × 10, and snaps
	 * each move to valStep.
	 */
	public static void showSliderDialog(Context context, Cell cell, CellDialogListener dialogListener) {
		cell.previousDisplayValue = Utils.getDoubleValueOld(cell.displayValue);
		cell.newDisplayValue = Utils.getDoubleValueOld(cell.displayValue);

		Log.w("homer",""+cell.newDisplayValue);
		// Out-of-range opening values are clamped so the starting progress lies inside 0..max.
		if (cell.newDisplayValue<cell.valMin) {
			cell.newDisplayValue=cell.valMin;
		} else if (cell.newDisplayValue>cell.valMax) {
			cell.newDisplayValue=cell.valMax;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflate the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View dialogView = inflater.inflate(R.layout.sliderdialog, null);
		final TextView textView = (TextView) dialogView.findViewById(R.id.cellValue);
		textView.setText(Utils.decodeCellValue(cell.displayValue));

		final SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.seekBar);
		// For example, valMin 5, valMax 30.3 and valStep 0.5 give a max of 253 and a step of 5
		// progress units.
		seekBar.setMax((int) ((cell.valMax * 10) - (cell.valMin * 10)));
		seekBar.setProgress(0);
		seekBar.setProgress((int) ((cell.newDisplayValue * 10) - (cell.valMin * 10)));
		isSliderInOffsetMode=false;
		// Offset mode starts on when the opening value is off the step grid counted from valMin;
		// for example, with valMin 5 a value of 17.3 gives progress 123, and 123 % 5 = 3, so
		// offset mode is on.
		if (((seekBar.getProgress() % (int)(cell.valStep*10)))>0) {
			isSliderInOffsetMode=true;
		}
		Log.w("homer",cell.newDisplayValue+" min "+cell.valMin+" max "+cell.valMax +" step "+cell.valStep);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Reaching 0 switches to snapping from valMin and reaching max switches to
				// snapping from valMax, so both ends can be reached even when the range is not a
				// whole number of steps.
				if (progress==0) {
					isSliderInOffsetMode=false;
				} else if (progress==seekBar.getMax()) {
					isSliderInOffsetMode=true;
				}
				int realProgress=progress;
				if (!isSliderInOffsetMode) {
					// For example, progress 123 with a 5-unit step gives round(24.6) = 25 steps,
					// that is progress 125 and value 17.5.
					realProgress = (int) (Math
							.round(progress / (cell.valStep * 10d)) * cell.valStep * 10d);
				} else {
					// Offset mode snaps the distance from the top: with max 253 and progress 240,
					// back is 13, round(2.6) = 3 steps = 15, so realProgress is 238 and the value
					// is 28.8 = 30.3 − 1.5.
					int backProgress = seekBar.getMax()-progress;
					int backRealProgress = (int) (Math
							.round(backProgress / (cell.valStep * 10d)) * cell.valStep * 10d);
					realProgress=seekBar.getMax()-backRealProgress;
				}
				
				if (realProgress < 0) {
					realProgress=0;
				} else if (realProgress>seekBar.getMax()) {
					realProgress=seekBar.getMax();
				}

				// Setting the snapped progress calls this listener again with realProgress, which
				// snaps to the same place; the EPSILON check below then ignores the outer call's
				// repeat of that value.
				seekBar.setProgress(realProgress);
				double cellNewDisplayValue = cell.valMin + (realProgress / 10d);

				// have to check if new value different from current because
				// rounding to step
				// Sometimes changing from position 3.5 to 4 can give the same
				// difference as 2.1 to 2.9 (0.4 when using Math.Round();
				// Resulting in more dialogChanged() events...

				if (Math.abs(cellNewDisplayValue - cell.newDisplayValue) < Configuration.EPSILON) {
					// nothing changed - ignore it!
				} else {
					cell.newDisplayValue = cellNewDisplayValue;

					final String encodedValue = Utils.encodeCellValue(
							cell.displayValue, cell.newDisplayValue, cell.preset);
					textView.setText(Utils.decodeCellValue(Integer.decode(encodedValue).intValue()));
					dialogListener.onDialogValueChanged(cell);
					// Here lastDialogActionTime is stamped only when the value actually changes,
					// unlike the buttons of the other dialogs.
					lastDialogActionTime = System.currentTimeMillis();
				}
			}
		});

		if (cell.cellDescription.length() > 0)
			builder.setTitle(cell.cellDescription);
		else
			builder.setTitle(R.string.cellSetNewValue);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialogListener.onDialogClosed(cell);
					}
				});

		lastDialogActionTime = System.currentTimeMillis();
		currentDialog=builder.show();
		cell.setIsEditing(true);
		currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				cell.setIsEditing(false);				
			}
		});

	}

	public static void showYesNoDialog(Context context, Cell cell, CellDialogListener dialogListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflate the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View dialogView = inflater.inflate(R.layout.yesnodialog, null);
		final ToggleButton buttonNo = (ToggleButton) dialogView.findViewById(R.id.buttonNo);
		final ToggleButton buttonYes = (ToggleButton) dialogView.findViewById(R.id.buttonYes);
		// When valMin and valMax differ, Yes starts checked if getDoubleValue exceeds valMin × 10;
		// when they are equal, the low bit of displayValue decides instead.
		double val=Utils.getDoubleValue(cell.displayValue);
		if (cell.valMin!=cell.valMax)
		{
			if (val<=cell.valMin *10) {
				buttonYes.setChecked(false);
				buttonNo.setChecked(true);
			} else {
				buttonYes.setChecked(true);
				buttonNo.setChecked(false);
			}
		} else {
			if ((cell.displayValue&1)==1) {
				buttonYes.setChecked(true);
				buttonNo.setChecked(false);				
			} else {
				buttonYes.setChecked(false);
				buttonNo.setChecked(true);
			}
			
		}
		
		buttonNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No writes 2 and Yes writes 1 to newDisplayValue, and each press reports a change
				// even when the state is already selected.
				cell.newDisplayValue=2;
				buttonNo.setChecked(true);
				buttonYes.setChecked(false);
				dialogListener.onDialogValueChanged(cell);
				lastDialogActionTime = System.currentTimeMillis();
			}
		});

		buttonYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cell.newDisplayValue=1;
				buttonYes.setChecked(true);
				buttonNo.setChecked(false);
				dialogListener.onDialogValueChanged(cell);
				lastDialogActionTime = System.currentTimeMillis();
			}
		});

		if (cell.cellDescription.length() > 0)
			builder.setTitle(cell.cellDescription);
		else
			builder.setTitle(R.string.cellSetNewValue);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialogListener.onDialogClosed(cell);
					}
				});

		lastDialogActionTime = System.currentTimeMillis();
		currentDialog=builder.show();
		cell.setIsEditing(true);
		currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				cell.setIsEditing(false);				
			}
		});

	}	

	
	/**
	 * The prompt is not tied to a cell and is not stored in currentDialog; the layout's
	 * save-password checkbox is hidden.
	 */
	public static void showPasswordDialog(Context context, PasswordDialogListener dialogListener) {
		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(context);
		final View dialogView = inflater.inflate(R.layout.passworddialog,null);
		
		final View chkPassTrue=dialogView.findViewById(R.id.savePassword);
		
		chkPassTrue.setVisibility(View.GONE);		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(R.string.enterPasswordToServer);
		
		builder.setView(dialogView);
		
		builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialogListener.dialogCanceled(DIALOG_PASSWORD);
			}
		});
		
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String password = ((EditText) dialogView.findViewById(R.id.passwordText)).getText().toString();
						// An empty entry is replaced with Configuration.DEFAULT_PASSWORD, and
						// passwordEntered is called with true as its second argument.
						if (password == null || password.length() == 0) {
							password = Configuration.DEFAULT_PASSWORD;
						}
						dialogListener.passwordEntered(password, true);
					}
				});
		
		// Back does nothing, so the dialog ends only through OK or Cancel, each of which calls the
		// listener once.
		builder.setCancelable(false); // modal box
		builder.show();        
		
	}	
	
}
