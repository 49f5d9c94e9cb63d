/*
 * Shows the stored connections in a list with extra rows for adding a connection, searching the
 * local network and opening settings, and lets the user connect to, configure or remove an entry.
 * A search runs through HomerSearcher only on Wi-Fi; when it finishes, known entries get their LAN
 * address refreshed and the found devices are offered in a dialog. Picking one asks for a
 * password, sets the connection on the manager and calls RestClient.allPanels; on a result the
 * connection is stored or updated and PanelsActivity is opened. The activity, its adapter and the
 * REST client share one ConnectionManager, and the list adapter is rebuilt from it after every
 * change.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fif.fhomeradio.R;

import eu.evlavan.homer.listener.PasswordDialogListener;
import eu.evlavan.homer.listener.RestClientListener;
import eu.evlavan.homer.search.HomerSearchListener;
import eu.evlavan.homer.search.HomerSearcher;

import java.util.ArrayList;

public class ConnectionListActivity extends Activity implements HomerSearchListener
{
	/**
	 * Shared with restClient in onCreate, so connections stored, updated or connected here are the
	 * ones the client is handed.
	 */
	private ConnectionManager connectionManager;
	private RestClient restClient;
	/**
	 * Set in onCreate from the JVM "os.name" property; addNewConnection uses it to skip the choice
	 * dialog.
	 */
	private boolean isBlackBerry;

	/**
	 * Only the dialog path of addNewConnection starts activities for a result, so only those
	 * returns can trigger the automatic connect in onActivityResult.
	 */
	private static final int REQUEST_ADD = 1001;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the display awake and turns it on while this list is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		// When the stored "systemBar" setting is true the window goes fullscreen; this must happen
		// before setContentView.
		if (UserSettings.getInstance(this).getBoolean("systemBar"))
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.connections);

		String osName = System.getProperty("os.name").toLowerCase();
		isBlackBerry = osName.contains("blackberry") || osName.contains("qnx");

		connectionManager = new ConnectionManager(this);
		restClient = new RestClient(this);
		// The client must get the manager before checkPasswordAndStore calls allPanels on it.
		restClient.setConnectionManager(connectionManager);

		try
		{
			// Package info is read twice, once per field. With versionName "1.2" and versionCode
			// 34 the footer reads "v1.2 (build 34)".
			String app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			int code_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

			TextView footer = (TextView) findViewById(R.id.footerText);
			footer.setText("v" + app_ver + " (build " + code_ver + ")");
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
	}

	@Override
	protected void onPause()
	{
		// Open dialogs are dismissed so none stays attached to a window that is going away, and
		// any running search is cancelled. The found-devices dialog is also cleared so
		// showFoundConnectionsList starts from nothing.
		super.onPause();
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		if (connectionListDialog != null && connectionListDialog.isShowing())
		{
			connectionListDialog.dismiss();
			connectionListDialog = null;
		}

		HomerSearcher.INSTANCE.cancelSearch();
	}

	@Override
	public void onResume()
	{
		// Connections are reloaded each time the activity returns, so edits made in the editor,
		// configuration or cloud list screens show up. If the manager returns null, the previous
		// adapter stays in place.
		super.onResume();

		connectionManager.reload();

		ListView lv = (ListView) findViewById(R.id.connectionList2);
		ArrayList<Connection> connections = connectionManager.getConnections();

		if (connections != null)
		{
			listAdapter = new ListAdapter(this, R.layout.connection_item, connections);
			lv.setAdapter(listAdapter);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Reloading first lets getConnection find a connection that the returning activity has
		// just saved.
		connectionManager.reload();
		if (requestCode == REQUEST_ADD && resultCode == Activity.RESULT_OK)
		{
			// A missing extra gives -1, in which case nothing is opened.
			long connectionId = data.getLongExtra("connectionId", -1);
			if (connectionId != -1)
			{
				Connection connection = connectionManager.getConnection(connectionId);
				connectTo(connection);
			}
		}
	}

	/**
	 * On BlackBerry the editor opens directly and without a result. Elsewhere, menu item 1 opens
	 * the cloud server list and any other item opens the editor, both with REQUEST_ADD so the new
	 * connection is opened on return.
	 */
	public void addNewConnection()
	{
		if (isBlackBerry)
		{
			Intent intent = new Intent(ConnectionListActivity.this, ConnectionEditActivity.class);
			startActivity(intent);
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.addNewConnection);
			builder.setItems(R.array.addNewServerModes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent;
					if (which == 1)
					{
						intent = new Intent(ConnectionListActivity.this, ServerCloudListActivity.class);
					}
					else
					{
						intent = new Intent(ConnectionListActivity.this, ConnectionEditActivity.class);
					}
					startActivityForResult(intent, REQUEST_ADD);
				}
			});
			builder.show();
		}
	}

	/**
	 * Menu item 0 connects, 1 opens the server configuration for this connection's id, and 2 asks
	 * for confirmation before removing it. After a removal the adapter is rebuilt because it holds
	 * the list it was created with.
	 */
	public void onConnectionClick(final Connection connection)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(connection.name);
		builder.setItems(R.array.connectionMenu, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case 0:
						connectTo(connection);
						break;
					case 1:
						Intent intent = new Intent(ConnectionListActivity.this, ServerConfigurationActivity.class);
						intent.putExtra("connectionId", connection.id);
						startActivity(intent);
						break;
					case 2:
						AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionListActivity.this);
						builder.setTitle(R.string.questionRemoveConnection);
						builder.setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								connectionManager.remove(connection);
								ArrayList<Connection> connections = connectionManager.getConnections();
								listAdapter = new ListAdapter(ConnectionListActivity.this, R.layout.connection_item, connections);
								ListView lv = (ListView) findViewById(R.id.connectionList2);
								lv.setAdapter(listAdapter);
								Toast.makeText(ConnectionListActivity.this, R.string.connectionRemoved, Toast.LENGTH_SHORT).show();
							}
						});
						builder.setNegativeButton(R.string.buttonNo, null);
						builder.show();
						break;
				}
			}
		});
		builder.show();
	}

	private void connectTo(Connection connection)
	{
		// A connection built from search results can still have id 0; in that case the stored copy
		// is looked up by deviceUUID so PanelsActivity gets a real database id.
		Connection storedConnection = connection.id == 0 ? connectionManager.getConnection(connection.deviceUUID) : connection;
		Intent intent = new Intent(ConnectionListActivity.this, PanelsActivity.class);
		intent.putExtra("connectionId", storedConnection.id);
		// CLEAR_TOP reuses an existing PanelsActivity and drops activities above it instead of
		// stacking another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void upnpSearch()
	{
		// The search runs only on Wi-Fi; otherwise an alert explains that Wi-Fi is not available.
		if (connectionManager.isWifiConnected())
		{
			// The dialog runs from 0 to 100 and is passed to the searcher, which can move its
			// progress; cancelling it with Back stops the search.
			progressDialog = new HomerProgressDialog(this, View.VISIBLE, View.GONE);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getString(R.string.searchingHomer));
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					HomerSearcher.INSTANCE.cancelSearch();
				}
			});
			progressDialog.show();

			HomerSearcher.INSTANCE.searchForHomer(this, this, progressDialog);
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionListActivity.this);
					builder.setMessage(R.string.wifiNotAvailable);
					builder.setPositiveButton(R.string.ok, null);
					builder.show();
				}
			});
		}
	}

	/**
	 * Called by the searcher when it ends; all UI work is posted with runOnUiThread because the
	 * callback may come from another thread.
	 */
	public void onSearchFinished(final ArrayList<Connection> connections)
	{
		Log.e("IPSCAN", "onSearchFinished " + connections.size());
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				progressDialog.dismiss();

				// Found devices are matched to stored connections by deviceUUID, and only the LAN
				// address is copied over and saved. Devices with no stored match are left to the
				// selection dialog.
				for (Connection connection : connections)
				{
					Connection existingConnection = connectionManager.getConnection(connection.deviceUUID);
					if (existingConnection != null)
					{
						existingConnection.lanAddress = connection.lanAddress;
						connectionManager.update(existingConnection);
					}
				}

				refreshConnectionsList();

				// An empty result shows a failure toast; otherwise every found device, known or
				// new, is offered in the dialog.
				if (connections.size() == 0)
				{
					Toast.makeText(ConnectionListActivity.this, R.string.toastUPnPFailed, Toast.LENGTH_SHORT).show();
				}
				else
				{
					showFoundConnectionsList(connections);
				}
			}
		});
	}

	/**
	 * Builds a fresh adapter from the manager's current list and puts it on the ListView.
	 */
	private void refreshConnectionsList()
	{
		ArrayList<Connection> connections = connectionManager.getConnections();
		listAdapter = new ListAdapter(this, R.layout.connection_item, connections);
		ListView lv = (ListView) findViewById(R.id.connectionList2);
		lv.setAdapter(listAdapter);
	}

	private void showFoundConnectionsList(final ArrayList<Connection> connections)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		String title = getString(R.string.selectWiHome);
		b.setTitle(title);
		int length = connections.size();
		// Names are stored at the same index as their connections, so the clicked index selects
		// the matching connection.
		String[] types = new String[length];
		for (int i = 0; i < length; i++)
		{
			types[i] = connections.get(i).name;
		}
		b.setItems(types, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				checkPasswordAndStore(connections.get(which));
			}
		});
		// Any earlier found-devices dialog is dismissed first so only one is tracked and onPause
		// can close it.
		if (connectionListDialog != null && connectionListDialog.isShowing())
		{
			connectionListDialog.dismiss();
			connectionListDialog = null;
		}
		connectionListDialog = b.show();
	}

	/**
	 * Shows the password dialog and, on entry, checks the password by loading all panels. A
	 * failure or a null system status shows the dialog again, so it repeats until the user
	 * cancels, which does nothing.
	 */
	private void checkPasswordAndStore(final Connection connection)
	{
		PasswordDialogListener listener = new PasswordDialogListener()
		{
			@Override
			public void passwordEntered(final String password, boolean savePassword)
			{
				// A saved password goes into password and clears temporaryPassword; otherwise only
				// temporaryPassword is set for this session.
				if (savePassword)
				{
					connection.temporaryPassword = "";
					connection.password = password;
				}
				else
				{
					connection.temporaryPassword = password;
				}

				connectionManager.connect(connection);
				restClient.allPanels(new RestClientListener()
				{
					@Override
					public void restOperationResult(int restOperationType, Object... data)
					{
						// If a connection with the same deviceUUID is already stored, it is
						// updated and a non-cancelable message must be confirmed before
						// connecting. Otherwise the connection is added and opened right away.
						boolean hasSimilarConnection = connectionManager.hasSimilarConnection(connection.deviceUUID);
						if (hasSimilarConnection)
						{
							connectionManager.updateConnection(connection);
							refreshConnectionsList();
							AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionListActivity.this);
							builder.setMessage(getString(R.string.connectionUpdated, connection.name));
							builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									connectTo(connection);
								}
							});
							builder.setCancelable(false);
							builder.show();
						}
						else
						{
							connectionManager.addConnection(connection, true);
							refreshConnectionsList();
							connectTo(connection);
						}
					}

					@Override
					public void systemStatusResult(HomerInfo homerInfo)
					{
						if (homerInfo == null)
						{
							checkPasswordAndStore(connection);
						}
					}

					@Override
					public void restOperationFailed(RestOperation restOperation)
					{
						Log.e("mhomer", "failed " + restOperation.getResult().result);
						Toast.makeText(ConnectionListActivity.this, getString(R.string.badPassword), Toast.LENGTH_SHORT).show();
						checkPasswordAndStore(connection);
					}
				});
			}

			@Override
			public void dialogCanceled(int dialogType)
			{
			}
		};

		DialogCreator.showPasswordDialog(ConnectionListActivity.this, listener);
	}

	/**
	 * The found-devices dialog, kept so it can be replaced or dismissed in onPause.
	 */
	private AlertDialog connectionListDialog;
	private ListAdapter listAdapter;
	/**
	 * Created anew by each upnpSearch and dismissed by onSearchFinished and onPause.
	 */
	private ProgressDialog progressDialog;

	// Row 0 is the list header, followed by the connections, a separator, "add", "search",
	// another separator and the settings row.
	private class ListAdapter extends ArrayAdapter<Connection>
	{
		/**
		 * The same list handed to the ArrayAdapter; positions are computed from its size.
		 */
		private final ArrayList<Connection> items;

		public ListAdapter(ConnectionListActivity context, int textViewResourceId, ArrayList<Connection> items)
		{
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/**
		 * Five fixed rows surround the connections. With 3 connections the count is 8: position 0
		 * header, 1 to 3 connections, 4 add, 5 search, 6 separator label, 7 settings.
		 */
		public int getCount()
		{
			return items.size() + 5;
		}

		/**
		 * convertView is ignored and a row is inflated on every call, since the fixed rows use
		 * different layouts from the connection rows.
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			// The last position, size + 4; with 3 connections this is 7.
			final int settingsPosition = items.size() + 4;

			if (position == items.size() + 1)
			{
				v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.addconnection_item, null);
			}
			else if (position == items.size() + 2)
			{
				v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.findconnection_item, null);
			}
			else if (position == settingsPosition)
			{
				v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gotosettings_item, null);
			}
			else if (position == 0)
			{
				v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.server_configuration_item, null);
				View labelItem = v.findViewById(R.id.configurationItemLabel);
				labelItem.setVisibility(View.VISIBLE);
				TextView labelText = (TextView) labelItem.findViewById(R.id.labelText);
				labelText.setText(R.string.connectionList);
			}
			else if (position == items.size() + 3)
			{
				// The separator row shows the label view without setting any text.
				v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.server_configuration_item, null);
				View labelItem = v.findViewById(R.id.configurationItemLabel);
				labelItem.setVisibility(View.VISIBLE);
			}
			else
			{
				v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.connection_item, null);
			}
			// A second pass over the same positions attaches click handlers; the header and
			// separator rows get none.
			if (position == items.size() + 1)
			{
				View placeRow = v.findViewById(R.id.connectionRow);
				placeRow.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						addNewConnection();
					}
				});
			}
			else if (position == items.size() + 2)
			{
				View placeRow = v.findViewById(R.id.connectionRow);
				placeRow.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						upnpSearch();
					}
				});
			}
			else if (position == settingsPosition)
			{
				View placeRow = v.findViewById(R.id.connectionRow);
				placeRow.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						Intent intent = new Intent(ConnectionListActivity.this, UserSettingsActivity.class);
						startActivity(intent);
					}
				});
			}
			else if (position != 0 && position != items.size() + 3)
			{
				// Position minus one skips the header, so position 1 maps to items[0].
				final Connection connection = items.get(position - 1);
				if (connection != null)
				{
					View placeRow = v.findViewById(R.id.connectionRow);
					placeRow.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							onConnectionClick(connection);
						}
					});

					placeRow.setTag(connection);
					View connectionColor = v.findViewById(R.id.connectionColor);
					if (connectionColor != null)
					{
						// The connection's color value is used as an index into
						// ConnectionColor.Colors.
						connectionColor.setBackgroundColor(ConnectionColor.Colors[connection.color]);
						TextView tt = (TextView) v.findViewById(R.id.connectionName);
						tt.setText(connection.name);

						TextView tt1 = (TextView) v.findViewById(R.id.connectionDescription);
						// The slash appears only when both addresses are set: "A" and "B" give "A
						// / B", "A" and "" give "A". When both are empty and a proxy setting
						// exists, the proxy login is shown instead.
						tt1.setText(connection.lanAddress + (connection.lanAddress.length() > 0 && connection.wanAddress.length() > 0 ? " / " : "")
								+ connection.wanAddress
								+ (connection.lanAddress.length() == 0 && connection.wanAddress.length() == 0 && connection.proxySetting != null ? connection.proxySetting.proxyLogin : ""));
					}
				}
			}

			return v;
		}
	}
}
