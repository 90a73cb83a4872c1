/*
 * Turns samples from an incremental cycling test into heart-rate-versus-power results. Samples
 * below 100 W at the start are dropped, the rest are averaged into blocks of five, and the blocks
 * are smoothed with a centred moving average. Two block ranges are then each fitted with a
 * least-squares line. From the lines, the peak heart rate and the peak power it derives aerobic
 * and anaerobic power, the point where the lines cross and a quality vote from 0 to 10.
 * analyzeData must run first, because every other result reads the fields it fills.
 */
package com.torritix.myetraining.v2.conconi;

import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.utils.Logging;

import java.util.ArrayList;
import java.util.List;

public class ConconiAnalysis {

    /**
     * One averaged block of samples; its setters are package-private, so only this package fills
     * it. average never sets distance, so distance stays 0 and smoothing only averages those
     * zeros.
     */
    public static class AverageData {
        private double power;
        private double heartRate;
        private double cadence;
        private double distance;
        private double speed;

        private AverageData() {
        }

        public double getCadence() {
            return cadence;
        }

        public double getDistance() {
            return distance;
        }

        public double getHeartRate() {
            return heartRate;
        }

        public double getPower() {
            return power;
        }

        public double getSpeed() {
            return speed;
        }

        void setCadence(double cadence) {
            this.cadence = cadence;
        }

        void setDistance(double distance) {
            this.distance = distance;
        }

        void setHeartRate(double heartRate) {
            this.heartRate = heartRate;
        }

        void setPower(double power) {
            this.power = power;
        }

        void setSpeed(double speed) {
            this.speed = speed;
        }
    }

    /**
     * The second line's range ends this many samples before the detected cadence surge, and the
     * result is clamped at 0.
     */
    private static final int KANTICIPO = 9;
    /**
     * Copy of the caller's samples, trimmed by filterData; the findMax methods and the reference
     * heart rate read it.
     */
    private final List<HistoryRecord.Sample> data = new ArrayList<>();
    /**
     * Block averages, later overwritten in place by smoothing; the line fits and the vote read
     * these smoothed values.
     */
    private final List<AverageData> averageData = new ArrayList<>();
    private boolean accelerationNotFound;
    private double aerobicPower;
    private double anaerobicPower;
    private double cadence;
    private double cadence100W;
    private double firstLineDetermination;
    private double firstLineIntercept;
    private double firstLineSlope;
    private double hr;
    /**
     * index1..index2 and index3..index4 are inclusive averageData ranges for the first and second
     * line.
     */
    private int index1;
    private int index2;
    private int index3;
    private int index4;
    private double power;
    private int referenceHr;
    private double secondLineDetermination;
    private double secondLineIntercept;
    private double secondLineSlope;
    private double speed;
    private double targetHeartRate;
    /**
     * Sets both the block length and the smoothing window, and divides sample positions into block
     * indexes in findLines.
     */
    private int valSmooth;
    private double votation;

    /**
     * Each step depends on the one before it: blocks start at the first 100 W sample, findLines
     * needs referenceHr, and the determination coefficients need both fitted lines.
     */
    public void analyzeData(List<HistoryRecord.Sample> data) {
        this.data.clear();
        this.averageData.clear();
        this.data.addAll(data);
        valSmooth = 5;
        accelerationNotFound = false;
        Logging.debug("Avviato algoritmo di analisi, numero iniziale di campioni " + this.data.size());
        try {
            Logging.debug("Avvio filtraggio dei campioni con potenza < 100W");
            filterData();
            Logging.debug("Terminato filtraggio, numero di campioni: " + this.data.size());
            Logging.debug("Cadenza a 100W: " + this.cadence100W);
            Logging.debug("Avvio calcolo dati medi, ampiezza intervallo: " + valSmooth);
            average(valSmooth);
            Logging.debug("Terminato calcolo dati medi, numero campioni medi: " + averageData.size());
            Logging.debug("Avvio smoothing, valSmooth: " + valSmooth);
            smoothing(valSmooth);
            Logging.debug("Terminato smoothing");
            findReferenceHeartRate();
            Logging.debug("Frequenza cardiaca di riferimento: " + referenceHr);
            findLines();
            calculateFirstLine();
            calculateSecondLine();
            calculateCoefficientOfDetermination();
        } catch (Throwable t) {
            Logging.warning("Errore nell'algoritmo di analisi!");
            aerobicPower = anaerobicPower = targetHeartRate = power = hr = votation = cadence = speed = 0;
            Logging.warning("Test non valido!");
            return;
        }
        int index = findMaxHeartRate();
        // Solves the first line HR = b1·P + k1 for P at the peak heart rate, e.g. b1 0.3, k1 100,
        // peak 190 gives (190 - 100) / 0.3 = 300 W.
        aerobicPower = ((double) index - this.firstLineIntercept) / this.firstLineSlope;
        Logging.verbose("Aerobic power: " + aerobicPower);
        // The second line evaluated at the aerobic power.
        targetHeartRate = (secondLineSlope * aerobicPower) + secondLineIntercept;
        index = findMaxPower();
        // Power above the aerobic point, e.g. a 400 W peak minus 300 W gives 100 W.
        anaerobicPower = (double) index - aerobicPower;
        Logging.verbose("Anaerobic power: " + anaerobicPower);
        // Intersection point of the two regression lines
        power = (firstLineIntercept - secondLineIntercept) / (secondLineSlope - firstLineSlope);
        // Heart rate at that crossing, which is the first line b1·power + k1 with the crossing
        // power put in.
        hr = (firstLineIntercept - secondLineIntercept) * firstLineSlope / (secondLineSlope - firstLineSlope) + firstLineIntercept;
        if (accelerationNotFound) {
            votation = 0;
        } else {
            // The mean r² scaled to a percentage, minus 89 and clamped to 0..10, e.g. 0.97 and
            // 0.95 give 96, then 7.
            votation = ((firstLineDetermination + secondLineDetermination) / 2) * 100;
            votation = Math.min(votation - 89, 10);
            votation = Math.max(0, votation);
            // Math.min and Math.max pass NaN through, which happens when an empty range divided 0
            // by 0.
            if(Double.isNaN(votation)) votation = 0;
        }
        if (votation == 0)
            Logging.warning("Test non valido!");
        else
            Logging.info("Test valido, voto: " + votation);
        cadence = 0.0;
        speed = 0.0;
        // Takes speed and cadence from the last block whose smoothed power is still below the
        // aerobic power; both stay 0 if no block is.
        for (index = averageData.size() - 1; index >= 0; index--) {
            AverageData d = averageData.get(index);
            if (d.getPower() < aerobicPower) {
                speed = d.getSpeed();
                cadence = d.getCadence();
                break;
            }
        }
    }

    /**
     * Groups consecutive samples into blocks of the given length, and a short final block is
     * divided by its own length, e.g. 12 samples at 5 give blocks of 5, 5 and 2. With no samples,
     * no blocks are made.
     */
    private void average(int interval) {
        int size = interval;
        double heartRateSum = 0.0d;
        int count = 0;
        double powerSum = 0.0d;
        double speedSum = 0.0d;
        double cadenceSum = 0.0d;
        int index = 0;
        while (index < data.size()) {
            HistoryRecord.Sample s = data.get(index);
            count++;
            powerSum += (double) s.getPower();
            heartRateSum += (double) s.getHeartRate();
            speedSum += s.getSpeed();
            cadenceSum += (double) s.getCadence();
            // A block is emitted when it is full or when the last sample is reached.
            if (count == size || index == data.size() - 1) {
                if (count < size) {
                    size = count;
                }
                final AverageData averageData = new AverageData();
                double divisor = (double) size;
                Double.isNaN(divisor);
                averageData.setPower(powerSum / divisor);
                Double.isNaN(divisor);
                averageData.setHeartRate(heartRateSum / divisor);
                Double.isNaN(divisor);
                averageData.setSpeed(speedSum / divisor);
                Double.isNaN(divisor);
                averageData.setCadence(cadenceSum / divisor);
                this.averageData.add(averageData);
                count = 0;
                powerSum = 0.0d;
                heartRateSum = 0.0d;
                speedSum = 0.0d;
                cadenceSum = 0.0d;
            }
            index++;
        }
    }

    /**
     * For each range it compares the observed mean heart rate with the fitted values. ssT here
     * sums the squared distances of the fitted values from that mean, so the result is explained /
     * (explained + residual), which lies between 0 and 1. An empty range gives NaN.
     */
    private void calculateCoefficientOfDetermination() {
        double mean;
        int count = 0;
        double sum = 0.0;

        for (int i = index1; i <= index2; i++) {
            count++;
            sum += averageData.get(i).getHeartRate();
        }

        mean = sum / count;
        double ssr = 0.0;
        double ssT = 0.0;
        for (int i = index1; i <= index2; i++) {
            AverageData d = averageData.get(i);
            double val = (firstLineSlope * d.getPower()) + firstLineIntercept;
            ssr += (val - d.getHeartRate()) * (val - d.getHeartRate());
            ssT += ((val - mean) * (val - mean));
        }
        firstLineDetermination = 1 - (ssr / (ssT + ssr));
        count = 0;
        sum = 0;
        for (int i = index3; i <= index4; i++) {
            count++;
            sum += averageData.get(i).getHeartRate();
        }
        mean = sum / count;
        ssr = 0;
        ssT = 0;
        for (int i = index3; i <= index4; i++) {
            AverageData d = averageData.get(i);
            double val = (secondLineSlope * d.getPower()) + secondLineIntercept;
            ssr += (val - d.getHeartRate()) * (val - d.getHeartRate());
            ssT += ((val - mean) * (val - mean));
        }
        secondLineDetermination = 1 - (ssr / (ssT + ssr));
    }

    /**
     * Least-squares fit of heart rate on power over blocks index1..index2; the sums named Y hold
     * power and those named X hold heart rate, so the slope is in beats per watt.
     */
    private void calculateFirstLine() {
        int n = 0;
        double sumY = 0.0;
        double sumX = 0.0;
        double sumYSquared = 0.0;
        double sumXY = 0.0;

        for (int i = index1; i <= index2; i++) {
            AverageData d = averageData.get(i);
            sumY += d.getPower();
            sumX += d.getHeartRate();
            sumYSquared += d.getPower() * d.getPower();
            sumXY += d.getPower() * d.getHeartRate();
            n++;
        }
        final double denom = (n * sumYSquared)- (sumY * sumY);
        // The denominator is zero when the range is empty or every power in it is equal; the
        // earlier coefficients are then left as they were.
        if (denom == 0.0) {
            Logging.warning("(n * xx) - (x * x) = 0 nella prima riga");
            return;
        }
        firstLineIntercept = ((sumYSquared * sumX) - (sumY * sumXY)) / denom;
        firstLineSlope = ((n * sumXY) - (sumY * sumX)) / denom;
    }

    /**
     * The same fit as the first line, over blocks index3..index4.
     */
    private void calculateSecondLine() {
        int n = 0;
        double sumY = 0.0;
        double sumX = 0.0;
        double sumYSquared = 0.0;
        double sumXY = 0.0;

        for (int i = index3; i <= index4; i++) {
            AverageData d = averageData.get(i);
            sumY += d.getPower();
            sumX += d.getHeartRate();
            sumYSquared += (d.getPower() * d.getPower());
            sumXY += (d.getPower() * d.getHeartRate());
            n++;
        }
        final double denom = (n * sumYSquared) - (sumY * sumY);

        if (denom == 0.0) {
            Logging.warning("(n * xx) - (x * x) = 0 nella seconda riga");
            return;
        }
        secondLineIntercept = ((sumYSquared * sumX) - (sumY * sumXY)) / denom;
        secondLineSlope = ((n * sumXY) - (sumY * sumX)) / denom;
    }

    /**
     * Drops only the leading run of samples under 100 W, so later samples under 100 W stay. If
     * every sample is under 100 W, data ends up empty.
     */
    private void filterData() {
        int numberOfRemovedSamples = 0;
        for (int i = 0; i < data.size(); i++) {
            HistoryRecord.Sample s = data.get(i);
            if (s.getPower() >= 100) {
                Logging.debug("Trovato primo campione con potenza >= 100W in posizione " + i);
                break;
            }
            // Ends as the cadence of the last dropped sample, the one just before the first at or
            // above 100 W.
            cadence100W = s.getCadence();
            numberOfRemovedSamples++;
        }
        if (numberOfRemovedSamples > 0) {
            for (int j = 0; j < numberOfRemovedSamples; j++) {
                data.remove(0);
            }
        }

        Logging.debug("Rimossi " + numberOfRemovedSamples + " campioni");

        // Falls back to the cadence of the first remaining sample while the value is still 0.
        if (cadence100W == 0 && !data.isEmpty()) {
            cadence100W = data.get(0).getCadence();
        }
    }

    // Finds the first run of four samples whose cadence exceeds the target by more than 3,
    // and returns a position KANTICIPO samples before the start of that run.
    private int findAcceleration() {
        for (int i = 3; i < data.size(); i++) {
            HistoryRecord.Sample s = data.get(i);
            if ((s.getCadenceTarget() - s.getCadence()) < -3) {
                s = data.get(i - 1);
                if ((s.getCadenceTarget() - s.getCadence()) < -3) {
                    s = data.get(i - 2);
                    if ((s.getCadenceTarget() - s.getCadence()) < -3) {
                        s = data.get(i - 3);
                        if ((s.getCadenceTarget() - s.getCadence()) < -3) {
                            final int start = i - 3 - KANTICIPO;
                            return start < 0 ? 0 : start;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * index1 is 60 / 5 - 1 = 11, so the first line starts at the block covering samples 55 to 59.
     */
    private void findLines() {
        int i;
        index1 = 60 / valSmooth - 1;
        for (i = averageData.size() - 1; i >= 0; i--) {
            // The first line ends at the last block at or below 93% of the reference, e.g. 167.4
            // for 180; if no block qualifies, index2 keeps its earlier value.
            if (averageData.get(i).getHeartRate() <= referenceHr * 0.93) {
                index2 = i;
                break;
            }
        }
        for (i = averageData.size() - 1; i >= 0; i--) {
            // The second line starts at the last block at or below 92%, e.g. 165.6 for 180.
            if (averageData.get(i).getHeartRate() <= referenceHr * 0.92) {
                index3 = i;
                break;
            }
        }
        // A sample position is divided by valSmooth to get a block index, e.g. a surge run
        // starting at sample 309 gives 300 and then block 60. Without a surge it uses 30 samples
        // before the end, and the vote is forced to 0.
        int data = findAcceleration();
        if (data == -1) {
            accelerationNotFound = true;
            data = this.data.size() - 30;
        }
        index4 = data / valSmooth;
    }

    /**
     * These maxima scan the filtered raw samples rather than the blocks, and they return 0 before
     * any analysis or when data is empty.
     */
    public int findMaxCadence() {
        int max = 0;
        for (HistoryRecord.Sample s : data) {
            max = Math.max(s.getCadence(), max);
        }
        return max;
    }

    public int findMaxHeartRate() {
        int max = 0;
        for (HistoryRecord.Sample s : data) {
            max = Math.max(s.getHeartRate(), max);
        }
        return max;
    }

    public int findMaxPower() {
        int max = 0;
        for (HistoryRecord.Sample s : data) {
            max = Math.max(s.getPower(), max);
        }
        return max;
    }

    public double findMaxSpeed() {
        double max = 0.0;
        for (HistoryRecord.Sample s : data) {
            max = Math.max(s.getSpeed(), max);
        }
        return max;
    }

    /**
     * Reference heart rate is that of the 30th sample from the end; with fewer than 30 samples it
     * is 0, and the block search in findLines then compares against 0.
     */
    private void findReferenceHeartRate() {
        referenceHr = 0;
        if ((this.data == null) || (this.data.size() < 30)) {
            return;
        }
        referenceHr = this.data.get(this.data.size() - 30).getHeartRate();
    }

    public double getAerobicPower() {
        return this.aerobicPower;
    }

    public double getAnaerobicPower() {
        return this.anaerobicPower;
    }

    /**
     * These read the last smoothed block and return 0 when there are no blocks.
     */
    public double getAverageCadence() {
        if(averageData.isEmpty()) return 0.0;
        return averageData.get(averageData.size() - 1).getCadence();
    }

    /**
     * Returns the internal list itself, so the next analyzeData clears what callers hold.
     */
    public List<AverageData> getAverageDataList() {
        return averageData;
    }

    public double getAverageHeartRate() {
        if(averageData.isEmpty()) return 0.0;
        return averageData.get(averageData.size() - 1).getHeartRate();
    }

    public double getAveragePower() {
        if(averageData.isEmpty()) return 0.0;
        return averageData.get(averageData.size() - 1).getPower();
    }

    /**
     * Slope of the first line; getK1 returns its intercept.
     */
    public double getB1() {
        return this.firstLineSlope;
    }

    public double getB2() {
        return this.secondLineSlope;
    }

    public double getCadence() {
        return this.cadence;
    }

    public double getCadence100W() {
        return this.cadence100W;
    }

    public int getIndex1() {
        return this.index1;
    }

    public int getIndex2() {
        return this.index2;
    }

    public int getIndex3() {
        return this.index3;
    }

    public int getIndex4() {
        return this.index4;
    }

    public double getK1() {
        return this.firstLineIntercept;
    }

    public double getK2() {
        return this.secondLineIntercept;
    }

    public double getSpeed() {
        return this.speed;
    }

    public double getTargetHeartRate() {
        return this.targetHeartRate;
    }

    public double getVote() {
        return this.votation;
    }

    public boolean isAccelerationFound() {
        return !accelerationNotFound;
    }

    public double getPower() {
        return power;
    }

    public double getHeartRate() {
        return hr;
    }

    // Centered moving average; the window is truncated at both ends of the list.
    private void smoothing(int meanVal) {
        if (meanVal % 2 == 0) {
            meanVal++;
        }
        int halfRange = meanVal / 2;
        int lastIndex = averageData.size() - 1;
        int i;
        double powerSum;
        double speedSum;
        final List<AverageData> smoothedList = new ArrayList<>();
        // Head blocks average from index 0 up to i + halfRange, e.g. block 0 uses blocks 0 to 2
        // and block 1 uses blocks 0 to 3.
        for (i = 0; i < halfRange; i++) {
            int count;
            double heartRateSum = 0.0;
            powerSum = 0.0;
            speedSum = 0.0;
            double cadenceSum = 0.0;
            double distanceSum = 0.0;
            for (count = 0; count <= i + halfRange; count++) {
                final AverageData item = averageData.get(count);
                heartRateSum += item.getHeartRate();
                powerSum += item.getPower();
                speedSum += item.getSpeed();
                cadenceSum += item.getCadence();
                distanceSum += item.getDistance();
            }

            count = (i + halfRange) + 1;
            final AverageData smoothedData = new AverageData();
            double n = (count);
            Double.isNaN(n);
            smoothedData.setHeartRate(heartRateSum / n);
            Double.isNaN(n);
            smoothedData.setPower(powerSum / n);
            Double.isNaN(n);
            smoothedData.setSpeed(speedSum / n);
            Double.isNaN(n);
            smoothedData.setCadence(cadenceSum / n);
            Double.isNaN(n);
            smoothedData.setDistance(distanceSum / n);
            smoothedList.add(smoothedData);
        }

        int index;
        // Middle blocks use the full window, halfRange on each side.
        for (index = halfRange; index <= lastIndex - halfRange; index++) {
            int count;
            double heart = 0.0;
            powerSum = 0.0;
            speedSum = 0.0;
            double cadenceSum = 0.0;
            double distanceSum = 0.0;

            for (count = 0; count < meanVal; count++) {
                final AverageData item = averageData.get((index - halfRange) + count);
                heart += item.getHeartRate();
                powerSum += item.getPower();
                speedSum += item.getSpeed();
                cadenceSum += item.getCadence();
                distanceSum += item.getDistance();
            }

            count = meanVal;
            final AverageData smoothedData = new AverageData();

            double n = (count);
            Double.isNaN(n);
            smoothedData.setHeartRate(heart / n);
            Double.isNaN(n);
            smoothedData.setPower(powerSum / n);
            Double.isNaN(n);
            smoothedData.setSpeed(speedSum / n);
            Double.isNaN(n);
            smoothedData.setCadence(cadenceSum / n);
            Double.isNaN(n);
            smoothedData.setDistance(distanceSum / n);
            smoothedList.add(smoothedData);
        }

        // Tail blocks average from i - halfRange to the last block. If there are fewer blocks than
        // the window needs, an index goes out of range.
        for (i = (lastIndex - halfRange) + 1; i <= lastIndex; i++) {
            int count;
            double heartRateSum = 0.0;
            powerSum = 0.0;
            speedSum = 0.0;
            double cadenceSum = 0.0;
            double distanceSum = 0.0;

            for (count = 0; count <= (lastIndex - i) + halfRange; count++) {
                final AverageData item = averageData.get((i - halfRange) + count);
                heartRateSum += item.getHeartRate();
                powerSum += item.getPower();
                speedSum += item.getSpeed();
                cadenceSum += item.getCadence();
                distanceSum += item.getDistance();
            }

            count = ((lastIndex - i) + halfRange) + 1;
            final AverageData smoothedData = new AverageData();
            smoothedData.setHeartRate(heartRateSum / count);
            double n = (count);
            Double.isNaN(n);
            smoothedData.setPower(powerSum / n);
            Double.isNaN(n);
            smoothedData.setSpeed(speedSum / n);
            Double.isNaN(n);
            smoothedData.setCadence(cadenceSum / n);
            Double.isNaN(n);
            smoothedData.setDistance(distanceSum / n);
            smoothedList.add(smoothedData);
        }

        // Copies back into the existing objects rather than replacing the list, so the block order
        // and count are kept.
        for (i = 0; i < averageData.size(); i++) {
            final AverageData target = averageData.get(i);
            final AverageData smoothed = smoothedList.get(i);
            target.setPower(smoothed.getPower());
            target.setHeartRate(smoothed.getHeartRate());
            target.setSpeed(smoothed.getSpeed());
            target.setCadence(smoothed.getCadence());
            target.setDistance(smoothed.getDistance());
        }
    }
}
