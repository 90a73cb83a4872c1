/*
 * A view that can be reset, fed data bundles, and have its state captured and restored as a State.
 * State pairs an int type with a Bundle and is Parcelable, so it can be put into saved instance
 * state and rebuilt through CREATOR.
 */
package com.torritix.myetraining.v2.basetraining;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public interface DataDisplay {

    public void reset();

    public void displayData(Bundle data);

    public State extractState();

    public void restoreState(State state);

    public static class State implements Parcelable {

        private int type;
        private Bundle data;


        /**
         * The given bundle is stored by reference, not copied.
         */
        public static State from(int type, Bundle data) {
            State s = new State();
            s.type = type;
            s.data = data;

            return s;
        }

        /**
         * Must read the fields in the same order that writeToParcel writes them: type first, then
         * bundle. State's class loader is handed to readBundle for unparceling the bundle's
         * contents.
         */
        private static State from(Parcel in) {
            State s = new State();
            s.type = in.readInt();
            s.data = in.readBundle(s.getClass().getClassLoader());

            return s;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(this.type);
            out.writeBundle(this.data);
        }

        public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
            public State createFromParcel(Parcel in) {
                return State.from(in);
            }

            public State[] newArray(int size) {
                return new State[size];
            }
        };

        public Bundle getData() {
            return data;
        }

        public void setData(Bundle data) {
            this.data = data;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
