/*
 * Defines the contract between the custom display wizard's screens and their host. Fragments read
 * the user's parameters and the shared list of configured fields from the host, and they send
 * numbered events whose bundle values sit under the Keys constants. Step2SettingsData pairs a
 * field slot index with a chosen field type. It can travel in a Parcel, so the whole list can be
 * saved with the instance state and restored later.
 */
package com.torritix.myetraining.v3.customdisplay.wizard;

import android.os.Parcel;
import android.os.Parcelable;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.basetraining.BaseTrainingController;

import java.util.List;

public interface CustomDisplayWizardController extends EventController {
    Parameters getParameters();

    List<Step2SettingsData> getSelectedFieldTypes();

    public static final class Events extends EventController.Events {

        /**
         * Event ids count up from 1 in declaration order: BACK 1, TEMPLATE_SELECTED 2,
         * WIZARD_FINISHED 3, CUSTOM_FIELD_CONFIGURATION_REQUESTED 4, CUSTOM_FIELD_CONFIGURED 5,
         * RESTORE_DEFAULT 6, so inserting one shifts every later id.
         */
        public static final int BACK = 1;
        public static final int TEMPLATE_SELECTED = BACK + 1;
        public static final int WIZARD_FINISHED = TEMPLATE_SELECTED + 1;
        public static final int CUSTOM_FIELD_CONFIGURATION_REQUESTED = WIZARD_FINISHED + 1;
        public static final int CUSTOM_FIELD_CONFIGURED = CUSTOM_FIELD_CONFIGURATION_REQUESTED + 1;
            public static final int RESTORE_DEFAULT = CUSTOM_FIELD_CONFIGURED + 1;


        private Events() {}
    }

    public static final class Keys {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(BaseTrainingController.class);

        /**
         * VALUE carries the chosen template index or field type, depending on the event; INDEX
         * carries the field slot.
         */
        public static final String VALUE = KEY_CREATOR.key("VALUE");
        public static final String INDEX = KEY_CREATOR.key("INDEX");

        private Keys() {}
    }

    /**
     * Holds one configured slot; the setters let the host change an entry in place instead of
     * replacing it in the list.
     */
    public static class Step2SettingsData  implements Parcelable {
        private int index;
        private int fieldType;

        public void setIndex(int index){
            this.index  = index;
        }

        public void setFieldType(int fieldType){
            this.fieldType = fieldType;
        }

        public static Step2SettingsData from(int index, int fieldType)
        {
            Step2SettingsData mData = new Step2SettingsData();
            mData.index = index;
            mData.fieldType = fieldType;
            return  mData;
        }
        public int getIndex() {
            return index;
        }
        public int getFieldType() { return fieldType; }

        /**
         * Java evaluates arguments left to right, so the first int read becomes the index and the
         * second the field type, matching the order writeToParcel writes them.
         */
        private static Step2SettingsData from(Parcel in) { return Step2SettingsData.from(in.readInt(), in.readInt());  }


        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(index);
            dest.writeInt(fieldType);
        }

        public static final Parcelable.Creator<Step2SettingsData> CREATOR = new Parcelable.Creator<Step2SettingsData>() {
            public Step2SettingsData createFromParcel(Parcel in) {
                return Step2SettingsData.from(in);
            }

            public Step2SettingsData[] newArray(int size) {
                return new Step2SettingsData[size];
            }
        };
    }
}
