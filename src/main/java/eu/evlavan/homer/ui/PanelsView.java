/*
 * Shows a horizontal strip of home-control panels on a SurfaceView, one page at a time, and turns
 * touches into page swipes, vertical scrolling, cell taps and long holds. update advances two
 * TweenManagers, one for panel offsets and one for the label and header animation value, then
 * draws the current page and its neighbours. onTouchEvent runs a Timer for long presses and then
 * feeds the GestureDetector, whose onScroll and onFling move renderer offsets or call
 * scrollToPage. A tapped cell goes to cellClicked, which opens the camera activity, shows a toast,
 * sends the event at once, or opens a dialog whose callbacks send it later. The drawing and touch
 * paths dereference the resources, sound player, panel manager and connection manager, so their
 * setters must run before those paths are reached.
 */
package eu.evlavan.homer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquation;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;
import aurelienribon.tweenengine.equations.Quad;
import aurelienribon.tweenengine.equations.Sine;

import com.fif.fhomeradio.R;

import eu.evlavan.homer.AddressType;
import eu.evlavan.homer.CameraPreviewActivity;
import eu.evlavan.homer.Cell;
import eu.evlavan.homer.Connection;
import eu.evlavan.homer.ConnectionColor;
import eu.evlavan.homer.ConnectionManager;
import eu.evlavan.homer.ConnectionStatus;
import eu.evlavan.homer.DialogCreator;
import eu.evlavan.homer.Panel;
import eu.evlavan.homer.PanelManager;
import eu.evlavan.homer.Resources;
import eu.evlavan.homer.Settings;
import eu.evlavan.homer.SoundPlayer;
import eu.evlavan.homer.UserSettings;
import eu.evlavan.homer.listener.CellDialogListener;
import eu.evlavan.homer.listener.PanelListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One object serves as surface callback, gesture listener, dialog listener and tween callback, so
 * all these events read and write the same fields below.
 */
public class PanelsView extends SurfaceView implements PanelListener, SurfaceHolder.Callback, GestureDetector.OnGestureListener, CellDialogListener, TweenCallback {

	/**
	 * Largest per-event scroll distance, in pixels, that still leaves the gesture eligible as a
	 * tap or press.
	 */
	private final static int MAXIMUM_TAP_DISTANCE = 5;
	
	/**
	 * Fling thresholds for a page swipe: more than 120 pixels across, at most 250 pixels of
	 * vertical drift, and an X speed above 200 pixels per second.
	 */
	private final static int SWIPE_MIN_DISTANCE = 120;
	private final static int SWIPE_MAX_OFF_PATH = 250;
	private final static int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Unscaled header height; the constructor multiplies it by scaledDensity, so 18 at a density
	 * of 2.0 gives 36 pixels.
	 */
	public final static int HEADER_HEIGHT = 18;
	
	/**
	 * Axis fixed by the first non-zero onScroll of a gesture and reset on ACTION_DOWN.
	 */
	private final int DIRECTION_UNKNOW = 0;
	private final int DIRECTION_VERTICAL = 1;
	private final int DIRECTION_HORIZONTAL = 2;
		
	/**
	 * One renderer per panel, in the order of panelManager.getPanels(), each created at x offset
	 * surfaceWidth * index.
	 */
	private final ArrayList<PanelRenderer> panelsView = new ArrayList<PanelRenderer>();
	/**
	 * Renderer of currentPage; null after clear or until a page is chosen, and the scroll, fling,
	 * long press and hit-test paths do nothing while it is null.
	 */
	private PanelRenderer currentPanelView;
	private final Paint backgroundPaint = new Paint();
	private final Paint headerPaint = new Paint();
	private RenderThread renderThread;
	private GestureDetector gestureDetector;
	public float cx;
	public float cy;
	public int draw1;
	public int draw2;
	public int draw3;
	
	int currentDirection = DIRECTION_UNKNOW;
	boolean isTouching = true;
	boolean isLongPress = false;
	/**
	 * True from the start of a page or fling tween until a tween completes, and it keeps the
	 * release handler from starting a bounce-back tween on top.
	 */
	private boolean isAnimating = false;

	public Paint paint1 = new Paint();
	public Paint paint2 = new Paint();
	public Paint paint3 = new Paint();
	
	private int headerHeight;
	
	/**
	 * Milliseconds the finger must stay down, with no scroll cancelling the timer, before
	 * onLongPress runs on the Timer thread.
	 */
	private int longPressDelay = 200;
	Timer longPressTimer;
	
	PageControl pageControl;
	
	private TweenManager tweenManager;
	private TweenManager labelTweenManager;
	
	/**
	 * Label and header visibility from 0 (hidden) to 100 (shown); header height and panel drawing
	 * scale by value / 100.
	 */
	private float labelAnimationValue = 0;
	private boolean labelsAreHidden;
	
	private Context context;
	private Resources resources;
	private SoundPlayer soundPlayer;
	private PanelManager panelManager;
	private ConnectionManager connectionManager;
	
	private int currentPage;
	private Rect fullRect;
	
	/**
	 * Set by clear so the next draw posts only the background and skips every panel.
	 */
	private boolean clear;
	
	/**
	 * Make each neighbour panel refresh at most once per drag; both reset on release.
	 */
	boolean updatedLeft = false;
	boolean updatedRight = false;
	
	/**
	 * Set once the gesture moves past the tap distance or becomes a long press, so the release is
	 * not handled as a tap.
	 */
	boolean ignoreTap;
	boolean ignorePress;
	
	private int surfaceWidth;
	private int surfaceHeight;
	
	float scaledDensity;
	
	/**
	 * True between sendCellEvent and onEventSent.
	 */
	private boolean ignorePanelStatus;
	
	SurfaceHolder holder;
	
	/**
	 * Registering both accessors lets Tween.to animate renderers and this view. The detector's own
	 * long press is disabled because long presses come from the custom Timer. The surface size
	 * starts from the display metrics and draw replaces it with the canvas size, and the label
	 * value starts at 0 or 100 from saved settings, so no animation plays at start.
	 */
	public PanelsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		holder = getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.OPAQUE);
		Tween.registerAccessor(PanelRenderer.class, new PanelRenderAccessor());
		Tween.registerAccessor(PanelsView.class, new PanelsViewAccessor());
		tweenManager = new TweenManager();
		labelTweenManager = new TweenManager();
		renderThread = new RenderThread();
		renderThread.setPanelsView(this);
		renderThread.start();
		gestureDetector = new GestureDetector(context, this);
		gestureDetector.setIsLongpressEnabled(false);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		scaledDensity = metrics.scaledDensity;
		headerHeight = (int) (HEADER_HEIGHT * scaledDensity);
		paint1.setARGB(122, 255, 255, 0);
		paint2.setARGB(255, 0, 0, 255);
		paint3.setARGB(122, 255, 0, 0);
		surfaceWidth = context.getResources().getDisplayMetrics().widthPixels;
		surfaceHeight = context.getResources().getDisplayMetrics().heightPixels;
		pageControl = new PageControl(context);
		labelsAreHidden = Settings.getInstance(context).labelsAreHidden();
		labelAnimationValue = labelsAreHidden ? 0 : 100;
	}
	
	public void setSoundPlayer(SoundPlayer soundPlayer) {
		this.soundPlayer = soundPlayer;
	}
	
	public void setResources(Resources resources) {
		this.resources = resources;
	}
	
	/**
	 * Registers this view as the panel listener, so onPanelsLoaded and onPanelsLoadFailed rebuild
	 * the renderers.
	 */
	public void setPanelManager(PanelManager panelManager) {
		this.panelManager = panelManager;
		panelManager.setPanelListener(this);
	}
	
	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
	
	/**
	 * Drops every renderer and flags a background-only frame; when the render thread is not
	 * running, that frame is drawn at once so stale panels do not stay on screen.
	 */
	public void clear() {
		currentPanelView = null;
		panelsView.clear();
		clear = true;
		if (renderThread.state != RenderThread.RUNNING) {
			draw();
		}
	}
	
	public float getLabelAnimationValue() {
		return labelAnimationValue;
	}
	
	public void setLabelAnimationValue(float value) {
		labelAnimationValue = value;
	}
	
	public void showPanel(int panelNumber) {
		scrollToPage(panelNumber, true);
	}
	
	/**
	 * Flips the flag on every renderer, saves it, then tweens labelAnimationValue to 0 or 100 over
	 * 0.2 s on the label manager, so page tweens are left alone.
	 */
	public void switchLabelsVisibility() {
		if (panelsView != null) {
			labelsAreHidden = !labelsAreHidden;
			for (PanelRenderer panelView : panelsView) {
				panelView.setLabelHidden(labelsAreHidden);
			}
			Settings.getInstance(context).setLabelsAreHidden(labelsAreHidden);
			renderThread.setFastFps();
			// Killing an unfinished label tween keeps quick toggles from running two tweens
			// against each other.
			labelTweenManager.killAll();
			Tween.to(this, PanelsViewAccessor.LABEL_ANIMATION, 0.2f)
					.target(labelsAreHidden ? 0 : 100)
					.ease(Quad.OUT)
					.setCallback(this)
					.start(labelTweenManager);
		}
	}
	
	public boolean hasLabelsVisible() {
		return !labelsAreHidden;
	}
	
	/**
	 * Rebuilds one renderer per panel and picks the page to show: the given panel, else the
	 * connection's lastPanelID, else the first panel, and then jumps to it without animation. With
	 * no current connection the list stays empty.
	 */
	public void fillPanels(Panel nextCurrentPanel) {
		panelsView.clear();
		List<Panel> panels = panelManager.getPanels();
		Connection connection = connectionManager.getCurrentConnection();
		if (connection != null) {
			headerPaint.setColor(ConnectionColor.Colors[connection.color]);
			for (int i = 0; i < panels.size(); i++) {
				Panel panel = panels.get(i);
				PanelRenderer panelView = new PanelRenderer(context, panel, resources, surfaceWidth * i);
				panelView.setLabelHidden(labelsAreHidden);
				panelsView.add(panelView);
			}
			// An empty lastPanelID, or an ID that findByPanelId cannot match, falls through to the
			// first panel.
			if (nextCurrentPanel == null && connection.lastPanelID.length() > 0) {
				nextCurrentPanel = panelManager.findByPanelId(connection.lastPanelID);
			}
			if (nextCurrentPanel == null && panels.size() > 0) {
				nextCurrentPanel = panels.get(0);
			}
			if (nextCurrentPanel != null) {
				panelManager.setCurrentPanel(nextCurrentPanel);
				connection.lastPanelID = nextCurrentPanel.pID;
				// If a given panel is not in the list, indexOf returns -1 and scrollToPage ignores
				// it.
				scrollToPage(panels.indexOf(nextCurrentPanel), false);
			}
		}
	}
	
	/**
	 * A cell of type "770" while connected or connecting opens CameraPreviewActivity with the
	 * connection, panel and camera ids and then finishes the host, so context must be an Activity.
	 * When not connected only a toast is shown. Otherwise optional vibration and sound play, plain
	 * and click presets send at once, and dialog presets open a dialog and start timing it.
	 */
	private void cellClicked(Cell cell) {
		if (cell.typeNumer.equals("770") && (connectionManager.getStatus() == ConnectionStatus.CONNECTED
				|| connectionManager.getStatus() == ConnectionStatus.CONNECTING)) {
			Connection connection = connectionManager.getCurrentConnection();
			Intent cameraIntent = new Intent(context, CameraPreviewActivity.class);
			cameraIntent.putExtra("connectionId", connection.id);
			cameraIntent.putExtra("panelId", panelManager.getCurrentPanel().pID);
			cameraIntent.putExtra("cameraId", cell.objectId);
			cameraIntent.putExtra("lastAddressType", connection.lastAddressType);
			cameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(cameraIntent);
			if (!((Activity)context).isFinishing()) {
				((Activity)context).finish();
			}
		} else if (connectionManager.getStatus() != ConnectionStatus.CONNECTED
				&& connectionManager.getStatus() != ConnectionStatus.CONNECTING) {
			Toast.makeText(context, R.string.toastNotConnected, Toast.LENGTH_SHORT).show();
		} else if (cell != null) {
			if (UserSettings.getInstance(context).getBoolean("vibrating")) {
				((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
			}
			if (UserSettings.getInstance(context).getBoolean("playingSounds")) {
				soundPlayer.playForCell(cell);
			}
			switch (cell.preset) {
			case Cell.PRESET_NONE:
			case Cell.PRESET_CLICK:
				sendCellEvent(cell, false);
				break;
			case Cell.PRESET_YESNO:
				DialogCreator.showYesNoDialog(context, cell, this);
				observeDialog();
				break;
			case Cell.PRESET_PLUSMINUS:
				DialogCreator.showPlusMinusDialog(context, cell, this);
				observeDialog();
				break;
			case Cell.PRESET_SLIDER:
				DialogCreator.showSliderDialog(context, cell, this);
				observeDialog();
				break;
			}
		}
	}
	
	/**
	 * Forwards the click for the current panel; continuous mode is used for live dialog value
	 * changes, single mode for clicks and closed dialogs.
	 */
	private void sendCellEvent(Cell cell, boolean continuosMode) {
		ignorePanelStatus = true;
		panelManager.cellClicked(panelManager.getCurrentPanel(), cell, continuosMode);
	}
	
	@Override
	public void onEventSent(Cell cell) {
		ignorePanelStatus = false;
	}
	
	@Override
	public void onPanelsLoaded() {
		panelManager.updateWorkingWithFavorites();
		fillPanels(null);
	}
	
	@Override
	public void onPanelsLoadFailed() {
		fillPanels(null);
	}
	
	/**
	 * Paints the background bitmap stretched to the surface, or a fill below the header, then
	 * posts either that background alone after clear, or the current page, header bar, title, both
	 * neighbours and the page dots.
	 */
	private void draw() {
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			surfaceWidth = canvas.getWidth();
			surfaceHeight = canvas.getHeight();
			Bitmap background = resources.getBackgroundBitmap();
			if (background != null) {
				// fullRect comes from the first canvas size and is not rebuilt when the size
				// changes later.
				if (fullRect == null) {
					fullRect = new Rect(0, 0, surfaceWidth, surfaceHeight);
				}
				canvas.drawBitmap(background, null, fullRect, null);
				
			} else {
				canvas.drawRect(0, labelsAreHidden ? 0 : headerHeight, surfaceWidth, surfaceHeight, backgroundPaint);
			}
			
			if (clear) {
				clear = false;
				holder.unlockCanvasAndPost(canvas);
			} else {
				PanelRenderer panel = null;
				if (panelsView.size() > currentPage) {
					panel = panelsView.get(currentPage);
					panel.draw(canvas, labelAnimationValue);
					// The header bar height follows the label value, e.g. a 36 pixel header at
					// value 50 is drawn 18 pixels high.
					canvas.drawRect(0, 0, surfaceWidth, headerHeight * labelAnimationValue / 100, headerPaint);
					panel.drawPanelTitle(canvas, labelAnimationValue);
				}
				// Neighbours are drawn because during a drag they are partly on screen at their
				// own x offsets.
				if (panelsView.size() > currentPage + 1) {
					PanelRenderer nextPanel = panelsView.get(currentPage + 1);
					nextPanel.draw(canvas, labelAnimationValue);
				}
				if (currentPage > 0 && panelsView.size() > currentPage - 1) {
					PanelRenderer prevPanel = panelsView.get(currentPage - 1);
					prevPanel.draw(canvas, labelAnimationValue);
				}
				pageControl.setVisibility(labelAnimationValue);
				pageControl.setPanelsCount(panelsView.size());
				pageControl.setCurrentPanel(currentPage);
				pageControl.draw(canvas);
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}
	
	/**
	 * Tween managers take seconds, so 16 ms of elapsed time advances them by 0.016, and one frame
	 * is drawn after the new values are applied.
	 */
	public void update(long elapsedMilis) {
		tweenManager.update((float)elapsedMilis / 1000f);
		labelTweenManager.update((float)elapsedMilis / 1000f);
		draw();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	
	/**
	 * Stops rendering and dismisses the dialog DialogCreator reports as current, if it is showing.
	 */
	public void pause() {
		renderThread.pauseThread();
		AlertDialog dialog = DialogCreator.currentDialog;
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	public void resume() {
		renderThread.resumeThread();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// Resets the per-gesture flags and starts a Timer that calls onLongPress after
		// longPressDelay. The event is copied with obtain because the original may be recycled
		// after dispatch, and any older timer is cancelled so only one can fire.
		case MotionEvent.ACTION_DOWN: {
			isTouching = true;
			ignoreTap = false;
			ignorePress = false;
			currentDirection = DIRECTION_UNKNOW;
			MotionEvent me = MotionEvent.obtain(event);
			renderThread.setFastFps();
			panelManager.setFastRefreshMode(false);
			
			cx = event.getX();
			cy = event.getY();
			draw3 = 6;
			if (longPressTimer != null) {
				longPressTimer.cancel();
			}
			isLongPress = false;
			longPressTimer = new Timer();
			longPressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					PanelsView.this.onLongPress(me);
				}
			}, longPressDelay);
			break;
		}
		// On release a long press ends the hold and an unmoved touch becomes a tap. Otherwise a
		// horizontal drag snaps back to the current page, and a vertical overscroll tweens back to
		// the nearest limit. A cancel ends the same way, but is never a tap.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			updatedLeft = false;
			updatedRight = false;
			isTouching = false;
			// Cancelling here keeps a late timer from starting a hold after the finger is up.
			if (longPressTimer != null) {
				longPressTimer.cancel();
			}
			longPressTimer = null;
			if (isLongPress) {
				onLongPressEnd(event);
			} else if (!ignoreTap && event.getAction() == MotionEvent.ACTION_UP) {
				onTap(event);
			} else {
				if (currentDirection == DIRECTION_HORIZONTAL) {
					// A horizontal drag snaps back to currentPage; if the detector then reports a
					// fling, scrollToPage kills this tween and starts the page turn instead.
					scrollToPage(currentPage, true);
				}
				// bounce back when the panel was scrolled past its limits
				if (!isAnimating && currentPanelView != null && currentPanelView.isScrollable()
						&& currentPanelView.getOffsetY() < currentPanelView.getMinOffsetY()) {
					Tween.to(currentPanelView, PanelRenderAccessor.POSITION_Y, 0.5f)
							.target(currentPanelView.getMinOffsetY())
							.ease(Quad.OUT)
							.setCallback(this)
							.start(tweenManager);
				} else if (!isAnimating && currentPanelView != null && currentPanelView.isScrollable()
						&& currentPanelView.getOffsetY() > currentPanelView.getMaxOffsetY()) {
					Tween.to(currentPanelView, PanelRenderAccessor.POSITION_Y, 0.5f)
							.target(currentPanelView.getMaxOffsetY())
							.ease(Quad.OUT)
							.setCallback(this)
							.start(tweenManager);
				} else if (!isAnimating) {
					renderThread.setDefaultFps();
				}
			}
			break;
		}
		}
		// The detector runs after the custom handling, so onScroll and onFling see the flags set
		// above.
		gestureDetector.onTouchEvent(event);
		draw1 = 5;
		// Returning true claims the gesture, so later move and up events keep arriving.
		return true;
	}

	public void touchHandler() { }
	
	/**
	 * Moves every renderer to x = -page * surfaceWidth, e.g. -1080 for page 1 on a 1080 pixel
	 * surface, either tweened over 0.5 s or set at once, then stores the page as current in the
	 * panel manager and connection. A page outside the renderer or panel range changes nothing,
	 * but a differing number still turns on fast refresh.
	 */
	private void scrollToPage(int pageNumber, boolean animated) {
		boolean isPanelChange = currentPage != pageNumber;
		if (pageNumber >= 0 && pageNumber < panelsView.size() && pageNumber < panelManager.getPanels().size()) {
			float pixelPosition = -pageNumber * surfaceWidth;
			if (tweenManager != null) {
				tweenManager.killAll();
			}
			if (animated) {
				isAnimating = true;
				// All renderers get the same target, so their spacing of surfaceWidth stays
				// intact.
				for (PanelRenderer panelView : panelsView) {
					Tween.to(panelView, PanelRenderAccessor.POSITION_X, 0.5f)
							.target(pixelPosition)
							.ease(Quad.OUT)
							.setCallback(this)
							.start(tweenManager);
				}
				renderThread.setFastFps();
			} else {
				for (PanelRenderer panelView : panelsView) {
					panelView.setOffsetX(pixelPosition);
				}
			}
			currentPage = pageNumber;
			Panel panel = panelManager.getPanels().get(currentPage);
			panelManager.setCurrentPanel(panel);
			Log.d("homer", "set current to " + panel.pID);
			Connection connection = connectionManager.getCurrentConnection();
			connection.lastPanelID = panel.pID;
			if (panelsView.size() > currentPage) {
				currentPanelView = panelsView.get(currentPage);
			}
		}
		if (isPanelChange || !animated) {
			panelManager.setFastRefreshMode(true);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Runs on the Timer thread; marks the gesture as a hold so the release ends it instead of
	 * tapping, and asks the panel manager to hold the cell under the finger, which can be null.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		ignoreTap = true;
		isLongPress = true;
		if (currentPanelView != null) {
			Cell cell = currentPanelView.getCellAtPosition(e.getX(), e.getY());
			panelManager.holdCurrentCell(cell);
		}
	}
	
	public void onLongPressEnd(MotionEvent e) {
		panelManager.stopHoldingCell();
	}
	
	/**
	 * Any scroll cancels the pending long press. The first non-zero movement fixes the axis:
	 * mostly sideways drags pages, otherwise vertical only if the panel can scroll, else the axis
	 * stays unknown and the next event decides again. Distances are deltas since the previous
	 * scroll, so offsets add up.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (longPressTimer != null) {
			longPressTimer.cancel();
		}
		longPressTimer = null;
		if (currentPanelView != null && !isLongPress) {
			tweenManager.killAll();
			renderThread.setFastFps();
			if (currentDirection == DIRECTION_UNKNOW && (distanceX != 0 || distanceY != 0)) {
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					currentDirection = DIRECTION_HORIZONTAL;
				} else if (currentPanelView.isScrollable()) {
					currentDirection = DIRECTION_VERTICAL;
				}
				// Only the movement seen while the axis is being decided can rule out a tap.
				if (Math.max(Math.abs(distanceX), Math.abs(distanceY)) > MAXIMUM_TAP_DISTANCE) {
					ignorePress = true;
					ignoreTap = true;
				}
			}
			if (currentDirection == DIRECTION_HORIZONTAL) {
				for (PanelRenderer panelView : panelsView) {
					panelView.changeOffsetXBy(-distanceX);
				}
				// refresh the neighbouring panel that is scrolled into view
				if (distanceX > 0) {
					if (currentPage < panelManager.getPanels().size() - 1 && !updatedRight) {
						Panel tmpPanel = panelManager.getPanels().get(currentPage + 1);
						panelManager.refreshPanel(tmpPanel.pID);
						updatedRight = true;
					}
				} else {
					if (currentPage > 0 && !updatedLeft) {
						Panel tmpPanel = panelManager.getPanels().get(currentPage - 1);
						panelManager.refreshPanel(tmpPanel.pID);
						updatedLeft = true;
					}
				}
			} else if (currentDirection == DIRECTION_VERTICAL) {
				currentPanelView.changeOffsetYBy(-distanceY);
			}
		}
		return false;
	}
	
	/**
	 * A vertical gesture gets a 0.8 s tween whose distance is velocity times a speed factor,
	 * clamped to the panel limits with an overshooting Back ease when clamped. Separately, a swipe
	 * more than 120 pixels sideways with little vertical drift turns the page, leftward going to
	 * the next page.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (!isLongPress && currentPanelView != null) {
			if (currentDirection == DIRECTION_VERTICAL) {
				isAnimating = true;
				renderThread.setFastFps();
				tweenManager.killAll();
				// At 3000 px/s the factor is about 0.707, so the target moves about 2121 pixels
				// from the current offset.
				float tmpVelocityY = calculateVelocityFactor(velocityY, -6000f, 6000f);
				float targetOffsetY = currentPanelView.getOffsetY() + velocityY * tmpVelocityY;
				TweenEquation equation = Sine.OUT;
				if (targetOffsetY < currentPanelView.getMinOffsetY()) {
					targetOffsetY = currentPanelView.getMinOffsetY();
					equation = Back.OUT;
				}
				if (targetOffsetY > currentPanelView.getMaxOffsetY()) {
					targetOffsetY = currentPanelView.getMaxOffsetY();
					equation = Back.OUT;
				}
				Tween.to(currentPanelView, PanelRenderAccessor.POSITION_Y, 0.8f)
						.target(targetOffsetY)
						.ease(equation)
						.setCallback(this)
						.start(tweenManager);
			}
			if (Math.abs(e1.getY() - e2.getY()) <= SWIPE_MAX_OFF_PATH) {
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					scrollToPage(currentPage + 1, true);
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					scrollToPage(currentPage - 1, true);
				}
			}
		}
		return false;
	}
	
	
	// maps the velocity from [min, max] onto |cos(pi * percent)|
	private float calculateVelocityFactor(float velocityY, float min, float max) {
		// Velocity 0 gives percent 0.5 and factor 0, while ±6000 give factor 1; beyond that range
		// the factor falls again, e.g. 9000 gives about 0.707.
		double percent = (velocityY - min) / (max - min);
		double factor = -Math.cos(Math.PI * percent);
		return (float)Math.abs(factor);
	}


	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}
	
	/**
	 * A tap on the page control turns the page by side; elsewhere it hits a cell, and a tap on
	 * empty space toggles labels only while no page tween is running.
	 */
	public void onTap(MotionEvent e) {
		if (ignoreTap) {
			return;
		}
		if (pageControl.clickedOnPageControl(e)) {
			if (pageControl.isMovingLeft(e)) {
				scrollToPage(currentPage - 1, true);
			} else if (pageControl.isMovingRight(e)) {
				scrollToPage(currentPage + 1, true);
			}
		} else if (onTouch(e) == null) {
			if (tweenManager.getRunningTweensCount() == 0) {
				switchLabelsVisibility();
			}
		}
	}

	/**
	 * Returns the cell hit, so onTap can tell a tap on empty space.
	 */
	private Cell onTouch(MotionEvent e) {
		Cell cell = null;
		if (currentPanelView != null && panelsView.size() > currentPage) {
			cell = currentPanelView.getCellAtPosition(e.getX(), e.getY());
			if (cell != null) {
				cellClicked(cell);
			}
		}
		return cell;
	}

	/**
	 * Every tween here shares this callback, including one per renderer in scrollToPage, so it
	 * fires several times per page turn and each time resets the frame rate.
	 */
	@Override
	public void onEvent(int type, BaseTween<?> source) {
		if (type == TweenCallback.COMPLETE) {
			renderThread.setDefaultFps();
			isAnimating = false;
		}
	}
	
	// closes the current dialog after 5 seconds without any dialog action
	private void observeDialog() {
		// Only on LAN connections. When time since the last dialog action is short of
		// maxDialogTime, a new Timer waits the remainder and checks again, e.g. with 5000 ms and
		// an action 2000 ms ago it waits 3000 ms.
		if (connectionManager.getAddressType() == AddressType.LAN) {
			long now = System.currentTimeMillis();
			long diff = now - DialogCreator.lastDialogActionTime;
			if (diff >= DialogCreator.maxDialogTime) {
				DialogCreator.currentDialog.dismiss();
			} else {
				Timer observer = new Timer();
				observer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Each Timer cancels itself after its one run, so its thread ends before
						// the next check creates another.
						observer.cancel();
						observeDialog();
					}
				}, DialogCreator.maxDialogTime - diff);
			}
		}
	}

	@Override
	public void onDialogValueChanged(Cell cell) {
		// Live values are sent in continuous mode only on LAN; over other address types only the
		// final value from onDialogClosed goes out.
		if (connectionManager.getAddressType() == AddressType.LAN) {
			sendCellEvent(cell, true);
		}
	}

	@Override
	public void onDialogClosed(Cell cell) {
		sendCellEvent(cell, false);
	}
}
