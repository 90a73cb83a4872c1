package com.torritix.myetraining.v3.gui;

import android.os.Parcel;
import android.os.Parcelable;

import com.torritix.myetraining.entities.PedalingPackageData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public interface PedalingChart {

    /**
     * PedalingCartesianFoldedChartView declares its own DEFAULT_MAX (100), which hides this value
     * inside that class.
     */
    int DEFAULT_MAX = 300;

    /**
     * Set the custom zero offset
     * @param degrees offset degrees on crank
     */
    void setCustomOffsetDegrees(double degrees);

    /**
     * Set the custom zero offset
     * @param radians offset in radians on crank
     */
    void setCustomOffsetRadians(double radians);

    /**
     * Set Manufacturer zero offset
     * @param degrees offset degrees on crank
     */
    void setManufacturerOffsetDegrees(double degrees);

    /**
     * Set Manufacturer zero offset
     * @param radians offset in radians on crank
     */
    void setManufacturerOffsetRadians(double radians);


    /**
     * Set custom colors to overwrite default colors
     * @param colors array of colors
     */
    void setColors(int[] colors);

    /**
     * Clears all data
     */
    void clear();

    /**
     * Sets data source
     * @param source a class implementing DataSource
     */
    void setDataSource(DataSource source);

    /**
     * Reloads data from data source.
     * In this operation all the old data will be discarded.
     */
    void reload();

    /**
     * Source of the data shown by a chart
     */
    interface DataSource {

        /**
         * Gets the data set with the data to show
         * @return dataset containing the data to show
         */
        DataSet getDataSet();

        /**
         * Return the upper limit of the values in the data set
         * @return upper limit of the values in the data set
         */
        int getUpperBound();

        /**
         * Return the lower limit of the values in the data set
         * @return lower limit of the values in the data set
         */
        int getLowerBound();
    }

    /**
     * Holds a data set of series
     */
    class DataSet implements Parcelable {

        /**
         * Each entry is one series. The folded chart reads 24 values per series, with -1 marking
         * missing samples.
         */
        private final LinkedList<int[]> data = new LinkedList<>();

        public List<int[]> getData() {
            // Returns the live list, so changes made through it alter this set.
            return this.data;
        }

        public int size() {
            return this.data.size();
        }

        public void clear() {
            this.data.clear();
        }

        public void addLast(int[] point) {
            this.data.addLast(point);
        }

        public void addFirst(int[] point) {
            this.data.addFirst(point);
        }

        public void removeFirst() {
            // On an empty set, LinkedList throws NoSuchElementException.
            this.data.removeFirst();
        }

        /**
         * Creates a data set holding three empty series
         */
        public static DataSet empty() {
            DataSet rv = new DataSet();
            for (int i = 0; i < 3; i++) {
                int[] point = getEmptySeries();
                rv.addLast(point);
            }
            return rv;
        }

        public static int[] getEmptySeries() {
            // 24 slots of -1 are two 12-sample halves with no samples, and charts skip such a
            // series. Each call returns a new array, so filling one does not affect others.
            return new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        }

        public static DataSet from(PedalingPackageData ... bounds) {
            DataSet rv = new DataSet();
            for (PedalingPackageData bound : bounds) {
                // Each getPowers() array is stored as given; no copy is made here.
                rv.data.add(bound.getPowers());
            }
            return rv;
        }

        @Override
        public String toString() {
            StringBuilder rv = new StringBuilder();
            rv.append("DataSet: {\n");

            rv.append("    data: [\n");

            Iterator<int[]> iterator = this.data.iterator();

            while(iterator.hasNext()) {
                int[] npoint = iterator.next();

                // A null series yields an empty line, and the separating comma is kept.
                if (npoint != null) {
                    rv.append("        [");

                    for (int i = 0; i < npoint.length; i++) {
                        rv.append(npoint[i]);

                        if (i < npoint.length-1) {
                            rv.append(", ");
                        }
                    }

                    rv.append("]");
                }

                if (iterator.hasNext()) {
                    rv.append(",");
                }

                rv.append("\n");

            }

            rv.append("    ]\n");
            rv.append("}\n");

            return rv.toString();
        }

        @Override
        public int describeContents() {
            // The contents hold no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            int size = this.data.size();
            // The write order (count, item length, arrays) must match the reads in from(Parcel).
            dest.writeInt(size);

            int itemSize = 0;
            if (!this.data.isEmpty()) {
                // The first series' length is written as the length of every series. All series
                // must share it and be non-null, or readIntArray in from(Parcel) fails on the
                // mismatch.
                itemSize = this.data.get(0).length;
            }
            dest.writeInt(itemSize);

            for (int i = 0; i < size; i++) {
                dest.writeIntArray(this.data.get(i));
            }
        }

        /**
         * Parcelable requires this field name for unmarshalling.
         */
        public static final Parcelable.Creator<DataSet> CREATOR = new Creator<DataSet>() {
            @Override
            public DataSet createFromParcel(Parcel source) {
                return from(source);
            }

            @Override
            public DataSet[] newArray(int size) {
                return new DataSet[size];
            }
        };

        private static DataSet from(Parcel source) {
            int roundsSize = source.readInt();
            int itemsSize = source.readInt();

            List<int[]> rounds = new ArrayList<>();

            for (int i = 0; i < roundsSize; i++) {
                // Pre-sized because readIntArray fills an existing array that must have exactly
                // the written length.
                int[] items = new int[itemsSize];
                source.readIntArray(items);
                rounds.add(items);
            }

            DataSet rv = new DataSet();
            rv.data.addAll(rounds);

            return rv;
        }
    }
}
