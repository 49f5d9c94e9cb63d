/*
 * Keeps the panel list and an optional favorites view of it, applies REST answers to Panel and
 * Cell objects, and turns device tilt into stepped value posts for one held cell. The panel list
 * comes from a stored copy in resources or from the server. Polling runs on a self-rescheduling
 * Handler that alternates between a fast and a slow interval. Server answers arrive through
 * restOperationResult and update the shared panel lists, the current panel and the held cell.
 * setResources must be called before loadPanels, and polling starts only after resume.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import eu.evlavan.homer.listener.PanelListener;
import eu.evlavan.homer.listener.RestClientListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelManager implements RestClientListener {

	private final RefreshHandler refreshHandler = new RefreshHandler();
	private final ArrayList<Panel> allPanels = new ArrayList<Panel>();
	private final ArrayList<Panel> favPanels = new ArrayList<Panel>();
	private final RestClient restClient;
	private final ConnectionManager connectionManager;
	private Panel currentPanel;
	private PanelListener panelListener;
	private boolean panelsLoadFailed;
	/**
	 * Polling interval in milliseconds in fast mode; the slow interval is kept at ten times it,
	 * 20000 by default.
	 */
	private long fastRefreshTime = 2000;
	private long slowRefreshTime = fastRefreshTime * 10;
	/**
	 * Starts true, so no polling happens until resume is called.
	 */
	private boolean isPaused = true;
	private boolean slowRefreshDisabled;
	private boolean isFastRefreshMode;
	/**
	 * A post result leads to a status re-read only while this is zero.
	 */
	private int pendingPostEvents;
	/**
	 * Fast ticks left before autoRefresh falls back to the slow interval.
	 */
	private long fastRefreshCounter;
	/**
	 * When set, the next tick only clears this flag, which skips one reload or status poll.
	 */
	private boolean ignorePanelsLoadFailed;
	private Resources resources;
	private boolean workingWithFavorites;
	/**
	 * Cell held for tilt control, with destCellValue the value it is being driven towards.
	 */
	private Cell currentCell;
	private double destCellValue;
	/**
	 * Tilt angle in degrees at which the last step was taken; later tilt is measured relative to
	 * it.
	 */
	double postedAngle;
	public PanelManager(Activity context, RestClient restClient, ConnectionManager connectionManager) {
		this.restClient = restClient;
		this.connectionManager = connectionManager;
	}

	public void clearPanels() {
		currentPanel = null;
		allPanels.clear();
		favPanels.clear();
	}

	public void setRefreshTime(long refreshTime) {
		this.fastRefreshTime = refreshTime;
		this.slowRefreshTime = refreshTime * 10;
	}

	public void setResources(Resources resources) {
		this.resources = resources;
	}

	public void ignorePanelsLoadFailed() {
		this.ignorePanelsLoadFailed = true;
	}

	/**
	 * Returns the list field itself, not a copy, so callers see later reloads.
	 */
	public ArrayList<Panel> getPanels() {
		return workingWithFavorites ? favPanels : allPanels;
	}

	public void setWorkingWithFavorites(boolean workingWithFavorites) {
		// The favorites list is rebuilt only when switching on, so it reflects the isFav flags at
		// that moment.
		if (!this.workingWithFavorites && workingWithFavorites) {
			populateFavorites();
		}
		this.workingWithFavorites = workingWithFavorites;
	}

	public void updateWorkingWithFavorites() {
		Connection currentConnection = connectionManager.getCurrentConnection();
		setWorkingWithFavorites(currentConnection.workWithFavorites);
	}

	public boolean isWorkingWithFavorites() {
		return workingWithFavorites;
	}

	/**
	 * Searches the visible list (favorites or all), whereas findPanelById searches all panels, so
	 * REST results still update panels hidden by the favorites view.
	 */
	public Panel findByPanelId(String pID) {
		List<Panel> panels = getPanels();
		for (Panel panel : panels) {
			if (panel.pID.equalsIgnoreCase(pID)) {
				return panel;
			}
		}
		return null;
	}

	private Panel findPanelById(String pID) {
		for (Panel panel : allPanels) {
			if (panel.pID.equalsIgnoreCase(pID)) {
				return panel;
			}
		}
		return null;
	}

	/**
	 * Prefers the previous panel. The next one is returned only for the first panel, and null when
	 * the panel is alone or not in the list.
	 */
	public Panel findAdjacent(Panel searchPanel) {
		List<Panel> panels = getPanels();
		for (Panel panel : panels) {
			if (panel == searchPanel) {
				int index = panels.indexOf(panel);
				if (index > 0) {
					return panels.get(index - 1);
				} else if (index < panels.size() - 1) {
					return panels.get(index + 1);
				} else {
					return null;
				}
			}
		}
		return null;
	}

	public String[] getPanelsNames() {
		ArrayList<Panel> panels = workingWithFavorites ? favPanels : allPanels;
		int i = 0;
		String[] panelsNames = new String[panels.size()];
		for (Panel panel : panels) {
			panelsNames[i++] = panel.title;
		}
		return panelsNames;
	}

	public boolean hasFavorites() {
		for (Panel panel : allPanels) {
			if (panel.isFav) {
				return true;
			}
		}
		return false;
	}

	public void cancelFavorite(Panel panel) {
		panel.isFav = false;
		populateFavorites();
	}

	public void setFavorite(Panel panel) {
		panel.isFav = true;
		populateFavorites();
	}

	/**
	 * Maps a position in the favorites list to the same panel's position in allPanels. For
	 * example, with favorites at global positions 1 and 4, a search for 1 returns 4. An index past
	 * the last favorite returns allPanels.size().
	 */
	public int getGlobalIndexOfFavPanel(int searchIndex) {
		int favIndex = 0;
		int globalIndex = 0;
		for (Panel panel : allPanels) {
			if (panel.isFav) {
				if (searchIndex == favIndex) {
					return globalIndex;
				} else {
					favIndex++;
				}
			}
			globalIndex++;
		}
		return globalIndex;
	}

	public void setPanelListener(PanelListener panelListener) {
		this.panelListener = panelListener;
	}

	/**
	 * The pending tick still fires, but autoRefresh then neither acts nor reschedules, which ends
	 * the loop.
	 */
	public void pause() {
		isPaused = true;
	}

	public void resume() {
		if (isPaused) {
			isPaused = false;
			// Runs a tick at once, which also schedules the next one.
			autoRefresh();
		}
	}

	private void populateFavorites() {
		favPanels.clear();
		for (Panel panel : allPanels) {
			if (panel.isFav) {
				favPanels.add(panel);
			}
		}
	}

	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			PanelManager.this.autoRefresh();
		}

		/**
		 * Removing the queued message first keeps at most one tick pending, so repeated calls
		 * restart the delay instead of starting a second loop.
		 */
		public void sleep(long delayMillis) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	};

	/**
	 * Locks on the cell list, as the code that rebuilds and updates cells does.
	 */
	public Cell findCellById(String cellId, Panel panel) {
		synchronized (panel.cells) {
			for (Cell cell : panel.cells) {
				if (cell.objectId.equalsIgnoreCase(cellId)) {
					return cell;
				}
			}
		}
		return null;
	}

	/**
	 * Each tick reschedules itself before doing its work, so a failed request does not stop
	 * polling. The tick then does one of three things: retry loading panels after a failure,
	 * otherwise spend a pending ignore flag, otherwise poll the current panel's status once that
	 * panel is configured.
	 */
	private void autoRefresh() {
		if (!isPaused) {
			if (isFastRefreshMode && fastRefreshCounter > 0) {
				fastRefreshCounter--;
			} else {
				// Fast mode ends when its counter runs out, unless slow refresh is disabled, in
				// which case it stays fast.
				if (isFastRefreshMode && !slowRefreshDisabled) {
					isFastRefreshMode = false;
				}
			}
			refreshHandler.sleep(isFastRefreshMode ? fastRefreshTime : slowRefreshTime);
			if (panelsLoadFailed && !ignorePanelsLoadFailed) {
				loadPanels();
			} else if (ignorePanelsLoadFailed) {
				ignorePanelsLoadFailed = false;
			} else if (currentPanel != null && currentPanel.hasConfigured) {
				restClient.panelStatus(this, currentPanel.pID);
			}
		}
	}

	public void setFastRefreshMode(boolean refreshNow) {
		isFastRefreshMode = true;
		// Fast mode lasts about 30 seconds: with 2000 ms ticks the counter is 15.
		fastRefreshCounter = 30000 / fastRefreshTime;
		if (refreshNow) {
			autoRefresh();
		}
	}

	public void setSlowRefreshDisabled(boolean disabled) {
		this.slowRefreshDisabled = disabled;
	}

	public void refreshPanel(String panelId) {
		// Only panels in the visible list are refreshed.
		Panel panel = findByPanelId(panelId);
		if (panel != null) {
			restClient.panelStatus(this, panelId, 0, true);
		}
	}

	public void cellClicked(Panel panel, Cell cell, boolean continuousMode) {
		// The cell is shown as posting until postEventResult clears the flag.
		cell.setIsPosting(true);
		String value = null;
		// Plain and click cells send a fixed code; every other preset encodes the old and new
		// display values.
		switch (cell.preset) {
		case Cell.PRESET_NONE:
		case Cell.PRESET_CLICK:
			value = "0x4001";
			break;
		default:
			value = Utils.encodeCellValue(cell.displayValue, cell.newDisplayValue, cell.preset);
		}
		restClient.postEvent(this, cell.objectId, panel.pID, value, "HEX", continuousMode);

	}

	public void loadPanels() {
		// A stored copy of the panel list is used first. Only when none exists is the server
		// asked, and its answer arrives through restOperationResult.
		JSONArray panels = resources.getAllPanels();
		if (panels != null) {
			panelsLoadFailed = false;
			allPanelsResult(panels);
			if (panelListener != null) {
				panelListener.onPanelsLoaded();
				Log.i("mhomer", "onPanelsLoaded()");
			}
			Log.i("mhomer", "Has allPanels stored");
		} else {
			restClient.allPanels(this);
			Log.i("mhomer", "AllPanels not found");
		}
	}

	public void setCurrentPanel(Panel panel) {
		// Acts only when the panel changes. A configured panel gets a status poll at once; an
		// unconfigured one has its layout loaded first.
		if (currentPanel == null || currentPanel != panel) {
			currentPanel = panel;
			if (panel != null) {
				if (panel.hasConfigured) {
					restClient.panelStatus(this, panel.pID);
				} else {
					panelConfig(panel);
				}
			}
		}
	}

	public Panel getCurrentPanel() {
		return currentPanel;
	}

	private void panelConfig(Panel panel) {
		// Marked before loading, so the neighbour chain in loadRemaingPanels never requests the
		// same panel twice.
		panel.hasConfigured = true;
		JSONObject panelConfig = resources.getPanelConfig(panel.pID);
		if (panelConfig == null) {
			restClient.panelConfig(this, panel.pID);
		} else {
			panelConfigResult(panel.pID, panelConfig);
		}
	}

	/**
	 * Configures the panels on either side in allPanels. Since each config result calls this
	 * again, configuration spreads outward from the first panel shown.
	 */
	private void loadRemaingPanels(Panel panel) {
		int index = allPanels.indexOf(panel);
		if (index > -1) {
			if (index > 0 && !allPanels.get(index - 1).hasConfigured) {
				panelConfig(allPanels.get(index - 1));
			}
			if (index < allPanels.size() - 1 && !allPanels.get(index + 1).hasConfigured) {
				panelConfig(allPanels.get(index + 1));
			}
		}
	}

	@Override
	public void restOperationFailed(RestOperation restOperation) {
		// Failures of the panel-list (1) and panel-config (4) requests fall back to loadPanels on
		// autoRefresh's next tick, as an empty list does.
		if (restOperation.getType() == RestOperationType.ALL_PANELS || restOperation.getType() == RestOperationType.PANEL_CONFIG) {
			panelsLoadFailed = true;
		}
	}

	@Override
	public void restOperationResult(int restOperationType, Object... data) {
		switch (restOperationType) {
		case RestOperationType.ALL_PANELS:
			JSONArray panelList = (JSONArray) data[0];
			// An empty list counts as a failure, so autoRefresh keeps retrying loadPanels.
			if (panelList.length() > 0) {
				panelsLoadFailed = false;
				allPanelsResult(panelList);
				if (panelListener != null) {
					panelListener.onPanelsLoaded();
				}
			} else {
				panelsLoadFailed = true;
				allPanels.clear();
				favPanels.clear();
				if (panelListener != null) {
					panelListener.onPanelsLoadFailed();
				}
			}
			break;
		case RestOperationType.PANEL_CONFIG:
			panelConfigResult((String) data[0], (JSONObject) data[1]);
			break;
		case RestOperationType.PANEL_STATUS:
			panelStatusResult((String) data[0], (JSONArray) data[1]);
			break;
		case RestOperationType.POST_EVENT:
			postEventResult((String) data[0], (String) data[1]);
			break;
		default:
			break;
		}

	}

	/**
	 * Entries lacking ObjectId or DescriptionText are skipped. Panels are sorted by title ignoring
	 * case and favorites are marked from the connection's list. The raw array is then stored for
	 * the next loadPanels.
	 */
	private void allPanelsResult(JSONArray jsonArray) {
		allPanels.clear();
		Connection connection = connectionManager.getCurrentConnection();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject panelObject = jsonArray.getJSONObject(i);
				Panel panel = new Panel();
				panel.pID = panelObject.getString("ObjectId");
				panel.title = panelObject.getString("DescriptionText");
				if (connection != null && connection.hasFavPanel(panel.pID)) {
					panel.isFav = true;
				}
				allPanels.add(panel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Collections.sort(allPanels, new Comparator<Panel>() {
			@Override
			public int compare(Panel panel1, Panel panel2) {
				return panel1.title.compareToIgnoreCase(panel2.title);
			}
		});
		populateFavorites();
		resources.storeAllPanels(jsonArray);
	}

	private void panelConfigResult(String panelId, JSONObject panelStatusObject) {
		Panel panel = findPanelById(panelId);
		if (panel != null) {
			panel.rowCount = panelStatusObject.optInt("RowCount");
			panel.columnCount = panelStatusObject.optInt("ColumnCount");
			JSONArray cellArray = panelStatusObject.optJSONArray("Cells");
			if (cellArray != null) {
				// Cells are rebuilt under the list lock. A cell missing a required field is
				// dropped and the rest are kept, then all are ordered by CellIndex.
				synchronized (panel.cells) {
					panel.cells.clear();
					for (int i = 0; i < cellArray.length(); i++) {
						try {
							JSONObject cellObject = cellArray.getJSONObject(i);
							Cell cell = new Cell();
							// Reset so the first status result after this config can rescale
							// temperature limits.
							cell.valueFixed = false;
							cell.objectId = cellObject.getString("ObjectId");
							cell.typeNumer = cellObject.getString("TypeNumber");
							cell.preset = cellObject.getInt("Preset");
							cell.style = cellObject.getInt("Style");
							cell.cellDescription = cellObject.optString("CellDescription");
							cell.cellIndex = cellObject.getLong("CellIndex");
							cell.valMin = Utils.getDoubleValue(cellObject.optString("Minimum"));
							cell.valMax = Utils.getDoubleValue(cellObject.optString("Maximum"));
							cell.valStep = Utils.getDoubleValue(cellObject.optString("Step"));
							cell.cellColumn = cellObject.getInt("CellColumn");
							cell.cellRow = cellObject.getInt("CellRow");
							cell.iconIndex = "0";
							panel.cells.add(cell);
						} catch (JSONException e) {
							Log.e("homer", e.getMessage());
						}
					}
					Collections.sort(panel.cells, new Comparator<Cell>() {
						@Override
						public int compare(Cell cell1, Cell cell2) {
							return Long.valueOf(cell1.cellIndex).compareTo(Long.valueOf(cell2.cellIndex));
						}
					});
				}
			}
			// Runs even when the config has no Cells array.
			loadRemaingPanels(panel);
			resources.storePanelConfig(panelId, panelStatusObject);
		}
	}

	private void panelStatusResult(String panelId, JSONArray panelStatusArray) {
		Panel panel = findPanelById(panelId);
		// Status is ignored until the panel's cells have been built from its config.
		if (panel != null && panel.cells.size() != 0) {
			for (int i = 0; i < panelStatusArray.length(); i++) {
				try {
					JSONObject panelObject = panelStatusArray.getJSONObject(i);
					String objectId = panelObject.getString("VeObjectId");
					synchronized (panel.cells) {
						for (Cell cell : panel.cells) {
							if (cell.objectId.equalsIgnoreCase(objectId)) {
								// A post that got no answer stops dimming the cell after POSTING_TIMEOUT;
								// the held cell keeps its flag until stopHoldingCell.
								if (cell != currentCell)
									cell.refresh();
								cell.iconIndex = panelObject.getString("IconIndex");
								cell.displayValue = Integer.decode(panelObject.getString("DisplayValue")); // String number to decimal number
								cell.displayValueString = panelObject.getString("DisplayValueString");
								cell.displayValueType = panelObject.getString("DisplayType");
								// Temperature limits are divided by ten once per config load, so a
								// Maximum of 300 becomes 30.0; valueFixed stops a second division
								// on later polls.
								if (!cell.valueFixed && Utils.getValueType(cell.displayValue) == Utils.HT_TEMP) {
									cell.valMax /= 10.0;
									cell.valMin /= 10.0;
									cell.valStep /= 10.0;
									cell.valueFixed = true;
								}
							}
						}
					}
				} catch (JSONException e) {
					Log.e("homer", e.getMessage());
				}
			}
			panel.statusRead = true;
		}
	}

	private void postEventResult(String panelId, String cellId) {
		Panel panel = findPanelById(panelId);
		if (panel != null) {
			Cell cell = findCellById(cellId, panel);
			if (cell != null) {
				if (cell != currentCell) {
					cell.setIsPosting(false);
				}
				if (panelListener != null) {
					panelListener.onEventSent(cell);
				}
			}
		}
		// After a post on the shown panel, its status is requested again, here with 100 as the
		// extra argument.
		if (currentPanel != null && panelId.equalsIgnoreCase(currentPanel.pID) && pendingPostEvents == 0) {
			restClient.panelStatus(this, panelId, 100);
		}
	}

	@Override
	public void systemStatusResult(HomerInfo homerInfo) {
	}

	/**
	 * Holding works only on a LAN address. The cell stays marked as posting, and the tilt target
	 * starts from its current display value.
	 */
	public void holdCurrentCell(Cell cell) {
		if (currentCell != null) {
			stopHoldingCell();
		}
		if (connectionManager.getAddressType() == AddressType.LAN && cell != null) {
			currentCell = cell;
			currentCell.setIsPosting(true);
			destCellValue = Utils.getDoubleValueOld(currentCell.displayValue);
		}
	}

	public void stopHoldingCell() {
		if (currentCell != null) {
			currentCell.setIsPosting(false);
			// If newDisplayValue has drifted from the target, the target is sent once more as a
			// final, non-continuous post.
			if (Math.abs(currentCell.newDisplayValue - destCellValue) > Configuration.EPSILON) {
				currentCell.newDisplayValue = destCellValue;
				String value = Utils.encodeCellValue(currentCell.displayValue, currentCell.newDisplayValue, currentCell.preset);
				restClient.postEvent(this, currentCell.objectId, currentPanel.pID, value, "HEX", false);
			}
		}
		currentCell = null;
	}

	public void onAcceleration(float normVectZ, float lastSign) {
		// The arc cosine of the normalised Z component gives the tilt in degrees, signed by
		// lastSign; for example, z 0.5 with sign -1 gives -60.
		double angle = Math.acos(normVectZ) / Math.PI * 180.0 * (lastSign);
		double moveAngle = angle % 360.0 - (postedAngle % 360.0);
		double range = 80.0;
		// Without a held cell, the reference angle simply follows the device, so holding starts
		// from zero movement.
		if (currentCell == null) {
			postedAngle = angle;
		} else {
			if (currentCell.preset == Cell.PRESET_SLIDER || currentCell.preset == Cell.PRESET_PLUSMINUS) {
				// The full value range maps onto 80 degrees of tilt. For example, min 15, max 25
				// and step 0.5 give 20 steps of 4 degrees. A move of 9 degrees is then 2 steps, so
				// the reference advances 8 degrees and the target rises by 1.0.
				double cellRange = currentCell.valMax - currentCell.valMin;
				int numSteps = (int) (cellRange / currentCell.valStep);
				double angleStep = range / (double) numSteps;
				int moveSteps = (int) (moveAngle / angleStep);
				if (moveSteps != 0) {
					postedAngle += moveSteps * angleStep;
					double oldDestCellValue = destCellValue;
					destCellValue += moveSteps * currentCell.valStep;
					// The target is clamped to the cell limits. A post is sent only when the
					// target actually changed after clamping and the connection is LAN.
					if (destCellValue > currentCell.valMax) {
						destCellValue = currentCell.valMax;
					}
					if (destCellValue < currentCell.valMin) {
						destCellValue = currentCell.valMin;
					}
					if (!(Math.abs(destCellValue - oldDestCellValue) < Configuration.EPSILON) && connectionManager.getAddressType() == AddressType.LAN) {
						switch (currentCell.preset) {
						case Cell.PRESET_PLUSMINUS:
						case Cell.PRESET_SLIDER:
							currentCell.newDisplayValue = destCellValue;
							if (currentCell.newDisplayValue > currentCell.valMax) {
								currentCell.newDisplayValue = currentCell.valMax;
							}
							if (currentCell.newDisplayValue < currentCell.valMin) {
								currentCell.newDisplayValue = currentCell.valMin;
							}
							String value = Utils.encodeCellValue(currentCell.displayValue, currentCell.newDisplayValue, currentCell.preset);
							restClient.postEvent(this, currentCell.objectId, currentPanel.pID, value, "HEX", true);
							break;
						}
					}
				}
			}
		}
	}

}
