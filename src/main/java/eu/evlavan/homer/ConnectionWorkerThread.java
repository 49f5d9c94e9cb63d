/*
 * A single consumer thread polls the worker's queue every 10 ms. It takes the head operation,
 * waits for that operation's execution delay, runs it through ConnectionWorker.doOperation and
 * hands the result back through onOperationResult. The loop runs while state is RUNNING, and pause
 * ends it.
 */
package eu.evlavan.homer;

public class ConnectionWorkerThread extends Thread {

	public static final int RUNNING = 1;
	public static final int PAUSED = 2;

	/**
	 * Volatile so a pause set from another thread is seen by the loop.
	 */
	volatile int state = PAUSED;
	private final ConnectionWorker connectionWorker;
	private static final int TARGET_DELAY = 10;

	public ConnectionWorkerThread(ConnectionWorker connectionWorker) {
		super();
		this.connectionWorker = connectionWorker;
	}

	
	/**
	 * RUNNING is set before the thread starts, so run does not exit at once.
	 */
	@Override
	public void start() {
		state = RUNNING;
		if(!isAlive())
			super.start();
	}

	public void pause() {
		state = PAUSED;
	}

	public void run() {
		while (state == RUNNING) {
			if (connectionWorker.getRestOperations().size() > 0) {
				RestOperation operation = connectionWorker.removeOperationSynch(0);
				
				if(operation.getExecutionDelay()>0) {
					try {
						Thread.sleep(operation.getExecutionDelay());
					} catch (InterruptedException e) {

					}
				}
				
				RestOperationResult result = connectionWorker
						.doOperation(operation);
				operation.setResult(result);
				connectionWorker.onOperationResult(operation);
			}
			try {
				Thread.sleep(TARGET_DELAY);
			} catch (InterruptedException e) {

			}

		}
	}
}
