/*
 * Holds three challenge filter values: an int type, an int state and a completed flag. A fluent
 * Builder collects them and create() copies them into an instance whose fields cannot change
 * afterwards. The Parcelable side lets the criteria travel between Android components, and
 * writeToParcel and the Parcel constructor must handle the fields in the same order: state, type,
 * completed.
 */
package com.torritix.myetraining.db;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains the criteria to filter challenges.  It can be turned into a parcel for being used
 * as an activity argument.
 */
public class ChallengeSearchCriteria implements Parcelable {

    /**
     * Android's parcel framework looks up this static CREATOR to rebuild instances, and to
     * allocate arrays of them, from a Parcel.
     */
    public static Creator<ChallengeSearchCriteria> CREATOR = new Creator<ChallengeSearchCriteria>() {
        @Override
        public ChallengeSearchCriteria createFromParcel(Parcel source) {
            return new ChallengeSearchCriteria(source);
        }

        @Override
        public ChallengeSearchCriteria[] newArray(int size) {
            return new ChallengeSearchCriteria[size];
        }
    };

    private final int type;
    private final int state;
    private final boolean completed;

    private ChallengeSearchCriteria(Builder builder) {
        this.state = builder.state;
        this.type = builder.type;
        this.completed = builder.completed;
    }

    /**
     * Reads state first, then type, then completed, matching the order of writeToParcel; any byte
     * other than zero reads back as true.
     */
    private ChallengeSearchCriteria(Parcel source) {
        this.state = source.readInt();
        this.type = source.readInt();
        this.completed = (source.readByte() != 0);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {

        destination.writeInt(state);
        destination.writeInt(type);
        // The boolean is stored as a single byte, 1 or 0, which the Parcel constructor turns back
        // into a boolean.
        destination.writeByte((byte) (completed? 1 : 0));
    }

    public int getType() {

        return type;
    }

    public int getState() {

        return state;
    }

    public boolean isCompleted() {

        return completed;
    }

    public static class Builder {

        /**
         * A value that is never set stays at 0 for type and state and at false for completed.
         */
        private int type = 0;
        private int state = 0;
        private boolean completed;

        public ChallengeSearchCriteria create() {

            return new ChallengeSearchCriteria(this);
        }

        public Builder withType(int type) {

            this.type = type;
            return this;
        }

        public Builder withState(int state) {

            this.state = state;
            return this;
        }

        public Builder withCompleted(boolean completed) {

            this.completed = completed;
            return this;
        }
    }
}
