/*
 * Combines the challenge wins and losses stored locally with statistics from the web service and
 * gives the total to the host activity. execute() starts a GetChallengeStatsTask for the user in
 * the Bundle. In the background it counts challenges still waiting for upload, then adds the
 * server figures. A failed server call is not fatal: the local counts are delivered along with the
 * WsException. Only the task currently held in the task field may report, so results of a replaced
 * or cancelled task are dropped.
 */
package com.torritix.myetraining.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.db.ChallengeHelper;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.ChallengeStatistics;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

import java.util.List;

public class GetChallengeStatsTaskFragment extends Fragment implements Task {

    private static KeyCreator KEY_CREATOR = KeyCreator.forClass(GetChallengeStatsTaskFragment.class);

    //region Declarations
    private Callbacks callbacks;
    private GetChallengeStatsTask task;

    public static class Keys{
        public static final String USER = KEY_CREATOR.key("USER");

        private Keys(){ /* Disallow instantiation */ }
    }
    //endregion
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(activity instanceof Callbacks){
            this.callbacks = (Callbacks) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        this.callbacks = null;
        super.onDetach();
    }

    @Override
    public void execute(Bundle args) {
        User user = args.getParcelable(Keys.USER);
        if(user == null){
            return;
        }

        // Any previous task is not cancelled here. Its onPostExecute drops its result because the
        // field now points at the new task.
        this.task = new GetChallengeStatsTask(user, MyETraining.getInstance());
        this.task.execute();
    }

    @Override
    public void cancel() {
        if(this.task != null){
            this.task.cancel(true);
            // Clearing the field also marks any late result from the cancelled task as stale.
            this.task = null;
        }
    }

    @Override
    public boolean isPending() {
        return this.task != null && this.task.getStatus() != AsyncTask.Status.FINISHED;
    }

    public interface Callbacks{
        void onChallengeStatsLoaded(ChallengeStatistics statistics, WsException exception);
    }
    
    private class GetChallengeStatsTask extends AsyncTask<Void, Void, ChallengeStatistics>{
                    
        private final User user;
        private final Context context;
        /**
         * Set on the background thread when the server call fails. onPostExecute reads it, and
         * AsyncTask runs that only after doInBackground returns.
         */
        private WsException exc;

        GetChallengeStatsTask(User user, Context context){
            this.user = user;
            this.context = context;
        }

        @Override
        protected ChallengeStatistics doInBackground(Void... voids) {
            ChallengeStatistics challengeStatistics = new ChallengeStatistics();
            WsFacade facade = WsFacade.getInstance(this.context);

            //count results of challenges not yet uploaded
            final List<Challenge> unuploadedChallenges = ChallengeHelper.getInstance(this.context)
                    .fetchAll(this.user.getId());

            for(Challenge challenge : unuploadedChallenges){
                // Only challenges flagged for upload with a known outcome are counted. A null
                // isWon() is skipped, which also keeps the unboxing below from failing.
                if(challenge.isToUpload() && challenge.isWon() != null){
                    if(challenge.isWon()){
                        challengeStatistics.setWon(challengeStatistics.getWon() + 1);
                    }else{
                        challengeStatistics.setLost(challengeStatistics.getLost() + 1);
                    }
                }
            }

            try {
                ChallengeStatistics serverChallengesStats = facade.getChallengeStatistics(this.user);

                // Wins and losses are summed: 2 local wins plus 5 from the server give 7.
                // Launched, received and refused come from the server alone.
                challengeStatistics.setWon(challengeStatistics.getWon() + serverChallengesStats.getWon());
                challengeStatistics.setLost(challengeStatistics.getLost() + serverChallengesStats.getLost());
                challengeStatistics.setLaunched(serverChallengesStats.getLaunched());
                challengeStatistics.setReceived(serverChallengesStats.getReceived());
                challengeStatistics.setRefused(serverChallengesStats.getRefused());
            } catch (WsException e) {
                // The returned object still holds the local counts; the server-only fields stay as
                // the new object left them.
                this.exc = e;
            }

            return challengeStatistics;
        }

        @Override
        protected void onPostExecute(ChallengeStatistics challengeStatistics) {
            // Example: if execute() ran twice, the first task finishes while task points at the
            // second, so it returns without calling back.
            if(task != this){
                return;
            }
            if(callbacks != null){
                callbacks.onChallengeStatsLoaded(challengeStatistics, this.exc);
            }

            task = null;
        }
    }
}
