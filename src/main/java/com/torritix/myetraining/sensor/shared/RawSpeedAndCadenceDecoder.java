package com.torritix.myetraining.sensor.shared;

/**
 * Turns cumulative revolution counts and event times from a speed/cadence sensor into cadence in
 * rpm, speed and distance. With the circumference in millimetres, speed comes out in km/h and
 * distance in metres.
 */
public class RawSpeedAndCadenceDecoder {

	public static class Builder {
		/**
		 * -1 means unset. create() rejects any negative value, but 0 passes and gives zero speed
		 * and distance.
		 */
		private double circumference = -1;

		/**
		 * Counters wrap at 0x10000 by default. When a new value is smaller than the last, one wrap
		 * is added back.
		 */
		private long cadenceOverflow = 0x10000;
		private long cadenceTimeOverflow = 0x10000;

		private long speedOverflow = 0x10000;
		private long speedTimeOverflow = 0x10000;

		/**
		 * If left at 0, the first repeated sample already resets speed or cadence to zero.
		 */
		private int maxEqualSpeedRevSampleCount;
		private int maxEqualCadenceRevSampleCount;
		private boolean isBluetooth;

		private double distanceCorrectionFactor = 1.0;

		/**
		 * Time ticks per second for the speed formula only. The cadence formula always divides by
		 * 1024 ticks per second.
		 */
		private int timeFraction = 1024;

		public RawSpeedAndCadenceDecoder create() {
			if (circumference < 0) {
				throw new IllegalStateException("Circumfernce is needed to decode raw CSC data!");
			}
			return new RawSpeedAndCadenceDecoder(this);
		}

		public Builder withCadenceOverflow(long cadenceOverflow) {
			this.cadenceOverflow = cadenceOverflow;
			return this;
		}

		public Builder withCadenceTimeOverflow(long cadenceTimeOverflow) {
			this.cadenceTimeOverflow = cadenceTimeOverflow;
			return this;
		}

		public Builder withCircumference(double circumference) {
			this.circumference = circumference;
			return this;
		}

		public Builder withMaxEqualSpeedRevSampleCount(int maxEqualSpeedRevSampleCount) {
			this.maxEqualSpeedRevSampleCount = maxEqualSpeedRevSampleCount;
			return this;
		}

		public Builder withMaxEqualCadenceRevSampleCount(int maxEqualCadenceRevSampleCount) {
			this.maxEqualCadenceRevSampleCount = maxEqualCadenceRevSampleCount;
			return this;
		}

		public Builder withSpeedOverflow(long speedOverflow) {
			this.speedOverflow = speedOverflow;
			return this;
		}

		public Builder withSpeedTimeOverflow(long speedTimeOverflow) {
			this.speedTimeOverflow = speedTimeOverflow;
			return this;
		}

		public Builder withIsBluetooth(boolean isBluetooth) {
			this.isBluetooth = isBluetooth;
			return this;
		}

		public Builder withDistanceCorrectionFactor(double distanceCorrectionFactor) {
			this.distanceCorrectionFactor = distanceCorrectionFactor;
			return this;
		}

		public Builder withTimeFraction(int timeFraction) {
			this.timeFraction = timeFraction;
			return this;
		}
	}

	public static class Result {
		private final int cadence;
		private final double speed;

		private final double distance;

		private Result(int cadence, double speed, double distance) {
			this.speed = speed;
			this.cadence = cadence;
			this.distance = distance;
		}

		public int getCadence() {
			return cadence;
		}

		public double getDistance() {
			return distance;
		}

		public double getSpeed() {
			return speed;
		}
	}

	private final double circumference;
	private int equalCadenceRevSampleCount;
	private int equalSpeedRevSampleCount;
	private int lastCadence;
	private int lastCadenceRev;
	private long lastCadenceTime;
	private double lastDistance;

	private double lastSpeed;
	private int lastSpeedRev;
	private long lastSpeedTime;

	private int speedOverflowCount;

	private final long speedOverflow;
	private final long speedTimeOverflow;

	private final long cadenceOverflow;
	private final long cadenceTimeOverflow;

	private final int maxEqualSpeedRevSampleCount;
	private final int maxEqualCadenceRevSampleCount;

	private final boolean isBluetooth;
	private final double distanceCorrectionFactor;
	private int firstSpeedRev = -1;

	private final int timeFraction;

	private RawSpeedAndCadenceDecoder(Builder builder) {
		this.circumference = builder.circumference;
		this.speedOverflow = builder.speedOverflow;
		this.cadenceOverflow = builder.cadenceOverflow;
		this.speedTimeOverflow = builder.speedTimeOverflow;
		this.cadenceTimeOverflow = builder.cadenceTimeOverflow;
		this.maxEqualSpeedRevSampleCount = builder.maxEqualSpeedRevSampleCount;
		this.maxEqualCadenceRevSampleCount = builder.maxEqualCadenceRevSampleCount;
		this.isBluetooth = builder.isBluetooth;
		this.distanceCorrectionFactor = builder.distanceCorrectionFactor;
		this.timeFraction = builder.timeFraction;
	}

	/**
	 * The next decode is treated as a first sample again. lastDistance is not cleared, so it is
	 * returned until the speed count changes.
	 */
	public void reset() {
		firstSpeedRev = -1;
		lastCadence = 0;
		lastCadenceRev = 0;
		lastCadenceTime = 0;
		equalSpeedRevSampleCount = 0;
		equalCadenceRevSampleCount = 0;

		lastSpeed = 0;
		lastSpeedRev = 0;
		lastSpeedTime = 0;
		speedOverflowCount = 0;
	}

	public Result decode(int cadenceRevCount, long cadenceTime, int speedRevCount, long speedTime) {
		// The first sample only sets the baseline, because no rate can be computed without a
		// previous count. It returns zero cadence and speed.
		if (firstSpeedRev == -1) {
			firstSpeedRev = speedRevCount;
		}
		else {
			int lastCadenceRev = this.lastCadenceRev;
			// An unchanged count keeps the previous cadence until maxEqualCadenceRevSampleCount
			// repeats in a row.
			if (lastCadenceRev != cadenceRevCount) {
				// Il numero di giri è cambiato: azzero il contatore di
				// campioni con lo stesso numero di giri
				equalCadenceRevSampleCount = 0;

				// Gestione dell'overflow per il numero di giri
				long actualCadenceOverflow = 0;
				// Only one wrap between samples is assumed. Two or more wraps would be
				// undercounted.
				if (cadenceRevCount < lastCadenceRev) {
					actualCadenceOverflow = cadenceOverflow;
				}

				// Gestione dell'overflow temporale
				long lastCadenceTime = this.lastCadenceTime;
				// Cadence example: revs 10 to 12 over ticks 1000 to 2024 gives 2*60*1024/1024 =
				// 120 rpm. Revs 65535 to 1 count as 1-65535+65536 = 2.
				long actualCadenceTimeOverflow = 0;
				if (cadenceTime < lastCadenceTime) {
					actualCadenceTimeOverflow = cadenceTimeOverflow;
				}

				// Calcolo della cadenza effettiva
				lastCadence = (int) ((double) ((cadenceRevCount - lastCadenceRev + actualCadenceOverflow) * 60L * 1024L) / (double) (cadenceTime - lastCadenceTime + actualCadenceTimeOverflow));
			}
			else if (++equalCadenceRevSampleCount >= maxEqualCadenceRevSampleCount) {
				// Se abbiamo ricevuto un numero sufficiente di pacchetti con
				// lo stesso numero di giri resettiamo la cadenza a zero
				// (pedalata interrotta)
				lastCadence = 0;
			}

			// Verifichiamo se il numero di giri corrisponde a quello ultimo
			// ricevuto
			int lastSpeedRev = this.lastSpeedRev;
			// An unchanged count keeps speed and distance as they are. Speed drops to 0 after
			// maxEqualSpeedRevSampleCount repeats.
			if (lastSpeedRev != speedRevCount) {
				// Il numero di giri è cambiato: azzero il contatore di
				// campioni con lo stesso numero di giri
				equalSpeedRevSampleCount = 0;

				// Gestione dell'overflow per il numero di giri
				long actualSpeedOverflow = 0;
				// speedOverflowCount also feeds the distance, so each wrap is counted here exactly
				// once.
				if (speedRevCount < lastSpeedRev) {
					actualSpeedOverflow = speedOverflow;
					speedOverflowCount++;
				}

				// Gestione dell'overflow temporale
				long lastSpeedTime = this.lastSpeedTime;
				// Speed example: circumference 2096 with 2 revs over 1024 ticks gives
				// 2096/1000*2*1024/1024*3.6 ≈ 15.09.
				long actualSpeedTimeOverflow = 0;
				if (speedTime < lastSpeedTime) {
					actualSpeedTimeOverflow = speedTimeOverflow;
				}

				// Calcolo della velocità
				this.lastSpeed = circumference / 1000 * (speedRevCount - lastSpeedRev + actualSpeedOverflow) * timeFraction / (speedTime - lastSpeedTime + actualSpeedTimeOverflow) * 3.6;

				// Se abbiamo la connessione bluetooth, l'overflow dei giri non
				// va utilizzato
				long distanceOverflow = (speedOverflowCount * speedOverflow);
				// Distance is counted from firstSpeedRev. Example: first rev 100, now 4 after one
				// wrap, gives 4-100+65536 = 65440 revs. With isBluetooth the wrap is not added
				// back.
				if (isBluetooth) {
					distanceOverflow = 0;
				}

				// Calcoliamo la distanza
				this.lastDistance = circumference / 1000 * (speedRevCount - firstSpeedRev + distanceOverflow) * distanceCorrectionFactor;
			}
			else if (++equalSpeedRevSampleCount >= maxEqualSpeedRevSampleCount) {
				// Se abbiamo ricevuto un numero sufficiente di pacchetti con
				// lo stesso numero di giri resettiamo la velocità a zero
				// (pedalata interrotta)
				lastSpeed = 0;
			}
		}

		// Salvataggio dei dati
		lastCadenceTime = cadenceTime;
		// State is saved after every sample, including the first and repeated ones, so the next
		// wrap check compares against this one.
		lastCadenceRev = cadenceRevCount;
		lastSpeedTime = speedTime;
		lastSpeedRev = speedRevCount;

		// Restituzione dei dati decodificati
		return new Result(lastCadence, lastSpeed, lastDistance);
	}
}
