/*
 * Fake driver that makes random cadence, speed, distance and heart-rate samples on one background
 * thread and sends them to the registered listener once a second. The expected order is
 * initialize, to create the main-thread handler, then setDriverListener, startConnection and
 * startTraining. pauseTraining and resumeTraining toggle a flag that the worker waits on under
 * this object's monitor. Calculator and evaluator creation throw, and the send and state methods
 * do nothing.
 */
package com.torritix.myetraining.driver.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.driver.calculators.PowerCalculator;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.utils.Logging;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * En dummy implementation of {@link DriverComponent}. Useful for debugging
 * purposes, to mock driver status. This should not be used undecorated since
 * it's a little skeleton not coherent with real driver.
 * 
 * 
 */
public class DummyDriverComponent implements DriverComponent {

	/**
	 * Interruption from shutdownNow ends the run at any sleep or wait, since InterruptedException
	 * is caught and the method then returns.
	 */
	private class DummyCollector implements Runnable {
		private final Random rand = new Random();

		@Override
		public void run() {
			try {
				Thread.sleep(DUMMY_CONNECTION_INTERVAL);
				// Posted to mainHandler, so initialize must run before startConnection; otherwise
				// this line throws a NullPointerException.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							// Sets the flag back to true, so isWaitingForData stops reporting that
							// it is waiting.
							notifiedIncomingData = true;
							listener.onIncomingData(true);
							Logging.debug("Notificata ricezione");
						} else {
							Logging.warning("Impossibile notificare ricezione");
						}
					}
				});

				synchronized (DummyDriverComponent.this) {
					// The loop guards against spurious wakeups; startTraining sets the flag and
					// calls notify.
					while (!hasBeenStarted) {
						DummyDriverComponent.this.wait();
					}
				}

				while (!Thread.currentThread().isInterrupted()) {
					// wait if we're in pause
					synchronized (DummyDriverComponent.this) {
						// Checked once per pass, before the sleep, so one more sample may still be
						// sent after pauseTraining.
						while (isPaused) {
							DummyDriverComponent.this.wait();
						}
					}

					Thread.sleep(1000);

					// Cadence falls in 40..64 and speed in 10..34, since nextInt(25) returns
					// 0..24.
					currentCadence = rand.nextInt(25) + 40;
					double oldCurrentSpeed = currentSpeed;
					currentSpeed = rand.nextInt(25) + 10;

					// Averages the last two speeds. For example, speeds 20 then 30 add
					// 0.5*(20+30)*0.27 = 6.75 to currentDistance. The first sample pairs with the
					// field's default speed of 0.
					double averageSpeed = 0.5 * (currentSpeed + oldCurrentSpeed);
					currentDistance += averageSpeed * 0.27;

					// Heart rate falls in 40..139.
					currentHeartRate = rand.nextInt(100) + 40;

					notifyData();
				}
			} catch (InterruptedException ex) {
			}
		}
	}

	private static final int DUMMY_CONNECTION_INTERVAL = 1500;

	private int currentCadence;

	private double currentDistance;

	private int currentHeartRate;

	private double currentSpeed;

	private final ExecutorService executor;

	/**
	 * Set under this object's monitor by startTraining, and waited on by the worker.
	 */
	private boolean hasBeenStarted;

	private boolean isPaused;

	private DriverListener listener;

	private Handler mainHandler;

	/**
	 * Starts true. startConnection clears it, and the worker sets it again once its delayed
	 * notification finds a listener.
	 */
	private boolean notifiedIncomingData = true;

	private Parameters parameters;

	public DummyDriverComponent(final Parameters parameters) {
		executor = Executors.newSingleThreadExecutor();
		this.parameters = parameters;
	}

	@Override
	public void abortConnection() {
		executor.shutdownNow();
	}

	@Override
	public PowerCalculator createPowerCalculator() {
		throw new IllegalStateException(
				"This class must not be used undecorated!");
	}

	@Override
	public Evaluator createTrainingEvaluator(HistoryRecord trainingRecord) {
		throw new IllegalStateException(
				"This class must not be used undecorated!");
	}

	@Override
	public void enableDebugMode() {
	}

	@Override
	public int getCurrentHeartRate() {
		return currentHeartRate;
	}

	@Override
	public int getOutOfRange() {
		return -1;
	}

	@Override
	public Parameters getParameters() {
		return parameters;
	}

	@Override
	public long getSecondsSinceLastNonNullSpeeed() {
		return 0;
	}

	@Override
	public void initialize(final Context context) {
		mainHandler = new Handler(context.getMainLooper());
	}

	@Override
	public boolean isPaused() {
		return isPaused;
	}

	@Override
	public boolean isPowerCtf() {
		return false;
	}

	@Override
	public boolean isWaitingForData() {
		return !notifiedIncomingData;
	}

	@Override
	public boolean mustRequestPowerOffset() {
		return false;
	}

	/**
	 * Sends only cadence, a zero cadence target, distance, heart rate and speed; with no listener
	 * set, the sample is dropped.
	 */
	private void notifyData() {
		if (listener != null) {
			Bundle bundle = new Bundle();
			bundle.putInt(Keys.CADENCE, currentCadence);
			bundle.putInt(Keys.CADENCE_TARGET, 0);
			bundle.putDouble(Keys.DISTANCE, currentDistance);
			bundle.putInt(Keys.HEART_RATE, currentHeartRate);
			bundle.putDouble(Keys.SPEED, currentSpeed);
			listener.onSampleCollected(bundle);
		}
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onIncomingDataNotificationFailed(boolean isClassic) {
		notifiedIncomingData = false;
	}

	@Override
	public synchronized void pauseTraining() {
		isPaused = true;
	}

	@Override
	public void resetSecondsSinceLastNonNullSpeed() {
	}

	@Override
	public synchronized void resumeTraining() {
		isPaused = false;
		// Wakes the worker if it is blocked in its pause wait.
		this.notify();
	}

	@Override
	public void restoreState(Bundle previousState) {
	}

	@Override
	public Bundle saveState() {
		return null;
	}

	@Override
	public void sendLevelValue(int level) {
	}

	@Override
	public void sendResistanceValue(int currentResistance) {
	}

	@Override
	public void sendSlopeValue(double slope) {
	}

	@Override
	public void setDriverListener(DriverListener listener) {
		this.listener = listener;
	}

	@Override
	public void setPowerOffset(int powerOffset) {
	}

	@Override
	public void startConnection() {
		notifiedIncomingData = false;
		// Each call queues another collector on the same single thread, and it runs only after the
		// previous one returns. After abortConnection or stopTraining has shut the executor down,
		// execute throws RejectedExecutionException.
		executor.execute(new DummyCollector());
		if (listener != null)
			listener.onConnectionStarted();
	}

	@Override
	public synchronized void startTraining() {
		hasBeenStarted = true;
		this.notify();
	}

	@Override
	public void stopTraining() {
		// shutdownNow interrupts the running worker, which ends its loop, and the executor cannot
		// be started again.
		executor.shutdownNow();
	}

	@Override
	public boolean supportsSlope() {
		return false;
	}

}
