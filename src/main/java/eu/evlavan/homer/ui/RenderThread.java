/*
 * Runs the periodic redraw loop: while RUNNING it passes the milliseconds since the previous
 * update to PanelsView.update, then sleeps for the rest of the frame period given by targetFps.
 * Rate changes interrupt the sleep so they apply at once.
 */
package eu.evlavan.homer.ui;

import eu.evlavan.homer.ThreadStats;

public class RenderThread extends Thread {

	public static final int RUNNING = 1;
	public static final int PAUSED = 2;
	public static final int STOPPED = 3;

	public static final int DEFAULT_FPS = 5;
	public static final int FAST_FPS = 40;

	public volatile int state = PAUSED;

	private final ThreadStats threadStats = new ThreadStats("Render");

	private PanelsView panelsView;

	private int targetFps = DEFAULT_FPS;

	private long lastTick;


	public void setPanelsView(PanelsView ui) {
		panelsView = ui;
		threadStats.setOutput(true);
	}
	
	public void setDefaultFps() {
		targetFps = DEFAULT_FPS;
	}
	
	public void setFastFps() {
		targetFps = FAST_FPS;
		interrupt();
	}

	/**
	 * fps must be positive; zero makes 1000/targetFps in run throw ArithmeticException.
	 */
	public void setFps(int fps) {
		targetFps = fps;
		interrupt();
	}



	public void pauseThread() {
		state = PAUSED;
	}

	public void resumeThread() {
		state = RUNNING;
	}


	public void run() {

		long previousTime = System.currentTimeMillis();

		setPriority(Thread.MAX_PRIORITY);
		
		while( state != STOPPED ) {

			if( state == RUNNING ) {

				threadStats.beginMeasure();

				long elapsedTime = System.currentTimeMillis() - previousTime;
				previousTime = System.currentTimeMillis();

				panelsView.update( elapsedTime );
				
				lastTick = threadStats.finishMeasure();

			}

			// Example: at 5 fps a 30 ms update leaves 200 - 30 = 170 ms of sleep; at 40 fps it
			// gives 25 - 30 = -5, which is clamped to 0 while running.
			long millisToSleep = 1000/targetFps - lastTick;
			if( millisToSleep < 0 ) {
				if( state == RUNNING ) {
					millisToSleep = 0;
				} else {
					millisToSleep = 1000;
				}
			}
			
			try {

				Thread.sleep(millisToSleep);

			} catch (InterruptedException ie) {  }
			 
		}

	}

}
