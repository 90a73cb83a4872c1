/*
 * Runs training generation off the main thread and saves what it produces, from a fragment that
 * survives activity re-creation. execute() builds a GenerateTrainingTask from the parcelable
 * GeneratedTrainingInfo (prefix and type), a history record and a user. The task asks
 * TrainingGenerator for programs, stores each program and its segments through ProgramHelper, and
 * reports true only if at least one program came back. The host activity gets start and end events
 * through Callbacks while it is attached, and isPending() reads the task field, which the task
 * clears when it finishes.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.db.ProgramHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.TrainingGenerator;

import java.util.Date;
import java.util.List;

public class GenerateTrainingTaskFragment extends Fragment {

    private Callbacks callbacks;
    private GenerateTrainingTask generateTrainingTask;

    /**
     * Replaces any running task. A cancelled AsyncTask gets onCancelled rather than onPostExecute,
     * so the old task neither reports nor clears the field set below.
     */
    public void execute(GeneratedTrainingInfo info, HistoryRecord record, User user){
        if(this.generateTrainingTask != null){
            generateTrainingTask.cancel(true);
        }

        this.generateTrainingTask = new GenerateTrainingTask(info, record, user);
        this.generateTrainingTask.execute();
    }

    public boolean isPending(){
        // True while the task is PENDING or RUNNING. False when none was started or when its
        // onPostExecute has cleared the field.
        return this.generateTrainingTask != null && this.generateTrainingTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    //region Fragment lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an attaching context that implements Callbacks is recorded; otherwise both events
        // are dropped.
        if(context instanceof Callbacks){
            this.callbacks = (Callbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, and the running task with it, when the host activity is re-created;
        // onAttach then picks up the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        if(this.generateTrainingTask != null){
            this.generateTrainingTask.cancel(true);
            this.generateTrainingTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        this.callbacks = null;
        super.onDetach();
    }
    //endregion

    //region GenerateTrainingTask implementation
    private class GenerateTrainingTask extends AsyncTask<Void, Void, Boolean> {

        private final int type;
        private final String prefix;
        private final User user;
        private final HistoryRecord record;

        GenerateTrainingTask(GeneratedTrainingInfo info, HistoryRecord record, User user){
            this.type = info.getType();
            this.prefix = info.getPrefix();
            this.record = record;
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
            if(callbacks != null){
                callbacks.onTrainingGenerationStarted();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A record whose type is not 5 ends the task with false before the generator or the
            // database is touched.
            if(record.getType() != 5){
                return Boolean.FALSE;
            }

            ProgramHelper programHelper = ProgramHelper.getInstance(getActivity());
            TrainingGenerator generator = new TrainingGenerator(record, getActivity());
            List<TrainingGenerator.ProgramDataResult> results = generator.generateTrainingPrograms(prefix, type);

            // A null or empty list counts as failure. With two results, for example, two programs
            // are stored and true is returned.
            if(results != null && !results.isEmpty()) {
                for (TrainingGenerator.ProgramDataResult result : results) {
                    Program program = result.getProgram();
                    // Each program is stamped with the time of saving before it is written for
                    // this user.
                    program.setModifyDate(new Date());
                    programHelper.createProgram(program, this.user.getId());
                    // Segments are written after their program, keyed by program.getId() as read
                    // once createProgram has returned.
                    programHelper.createSegmentBatch(result.getSegments(), program.getId());
                }

                return Boolean.TRUE;
            }

            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(callbacks != null){
                callbacks.onTrainingGenerated(success);
            }

            // Clearing the field makes isPending() false, so a later execute() starts without
            // cancelling anything.
            generateTrainingTask = null;
        }
    }
    //endregion

    public static class GeneratedTrainingInfo implements Parcelable{
        private final int type;
        private final String prefix;

        /**
         * Reads prefix then type, the order writeToParcel writes them; changing one without the
         * other breaks restoring.
         */
        private GeneratedTrainingInfo(Parcel in){
            this.prefix = in.readString();
            this.type = in.readInt();
        }

        public GeneratedTrainingInfo(int type, String prefix){
            this.type = type;
            this.prefix = prefix;
        }

        String getPrefix() {
            return prefix;
        }

        int getType() {
            return type;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(this.prefix);
            parcel.writeInt(this.type);
        }

        /**
         * Android uses this static CREATOR to rebuild the object from a Parcel, for example when
         * it is read back from a Bundle.
         */
        public static final Creator<GeneratedTrainingInfo> CREATOR = new Creator<GeneratedTrainingInfo>() {
            @Override
            public GeneratedTrainingInfo createFromParcel(Parcel parcel) {
                return new GeneratedTrainingInfo(parcel);
            }

            @Override
            public GeneratedTrainingInfo[] newArray(int i) {
                return new GeneratedTrainingInfo[i];
            }
        };
    }

    public interface Callbacks{
        void onTrainingGenerationStarted();
        void onTrainingGenerated(boolean result);
    }
}
