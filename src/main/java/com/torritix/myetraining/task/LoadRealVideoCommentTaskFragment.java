/*
 * Loads the comments of one video and, in the same background pass, refreshes the video's total
 * rate, rate count, size and description, then reports them together. doInBackground writes the
 * new details into the RealVideo it was given, and onPostExecute reads them back from that object.
 * When the details request fails, the host therefore receives the values the video already had in
 * the arguments. Each execute call cancels the previous load.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;

import java.util.List;

public class LoadRealVideoCommentTaskFragment extends Fragment implements Task {
    public interface Callbacks {
        void onCommentsLoadStarted();
        void onCommentsLoaded(List<RealVideo.Comment> comments, int totalRate,
                int rateCount, int width, int height, String description);
    }


    public static class Keys {
        private static String create(String key) {
            // Uses getName(), so keys start with the plain class name followed by ".key.".
            return String.format("%s.key.%s", LoadRealVideoCommentTaskFragment.class.getName(), key);
        }

        private Keys() {}

        public static final String REALVIDEO = create("REALVIDEO");
        public static final String USER = create("USER");
    }

    private Callbacks callbacks;
    private LoadVideoCommentTask loadVideoCommentTask;


    @Override
    public void cancel() {
        if(loadVideoCommentTask != null) {
            loadVideoCommentTask.cancel(true);
            loadVideoCommentTask = null;
        }
    }


    @Override
    public void execute(Bundle args) {
        RealVideo video = args.getParcelable(Keys.REALVIDEO);
        User user = args.getParcelable(Keys.USER);

        // Both the video and the user are required; otherwise no load starts and any earlier one
        // continues.
        if(video != null && user != null) {
            cancel();
            loadVideoCommentTask = new LoadVideoCommentTask(video, user);
            loadVideoCommentTask.execute();
        }
    }


    @Override
    public boolean isPending() {
        return loadVideoCommentTask != null && loadVideoCommentTask.getStatus() != AsyncTask.Status.FINISHED;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }


    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    private class LoadVideoCommentTask extends AsyncTask<Void, Void, List<RealVideo.Comment>> {
        private final RealVideo video;
        private final User user;


        LoadVideoCommentTask(RealVideo video, User user) {
            this.video = video;
            this.user = user;
        }


        @Override
        protected List<RealVideo.Comment> doInBackground(Void... params) {
            List<RealVideo.Comment> result = null;
            // With no attached activity nothing is requested, and the callback gets null comments
            // with the video's existing details.
            FragmentActivity activity = getActivity();

            if(activity != null) {
                try {
                    WsFacade wsFacade = WsFacade.getInstance(activity);

                    Page<RealVideo.Comment> commentPage = wsFacade.downloadVideoComments(video, user);

                    // A missing comment page leaves the comments null, but the details are still
                    // requested.
                    if(commentPage != null) {
                        result = commentPage.getRecords();
                    }

                    // Contestualmente alla lettura dei commenti, mi faccio
                    // aggiornare altre informazioni del video: totalRate,
                    // ratesCount, risoluzione del video e descrizione

                    RealVideo meta = wsFacade.downloadVideoDetails(video.getWsId(), user);

                    // The fields are overwritten only when details came back; otherwise the values
                    // from the arguments remain.
                    if(meta != null) {
                        video.setTotalRate(meta.getTotalRate());
                        video.setRatesCount(meta.getRatesCount());
                        video.setWidth(meta.getWidth());
                        video.setHeight(meta.getHeight());
                        video.setDescription(meta.getDescription());
                    }
                }
                catch(WsException e) {
                }
            }

            // If the comments succeed and the details request throws, the comments are still
            // returned. If the comments request throws, the details request is skipped and null is
            // returned.
            return result;
        }


        @Override
        protected void onPostExecute(List<RealVideo.Comment> comments) {
            if(callbacks != null) {
                // The details are read from the video, which doInBackground may have updated.
                callbacks.onCommentsLoaded(comments,
                        video.getTotalRate(),
                        video.getRatesCount(),
                        video.getWidth(),
                        video.getHeight(),
                        video.getDescription());
            }

            // Clearing the field makes isPending false and leaves cancel with nothing to stop.
            loadVideoCommentTask = null;
        }


        @Override
        protected void onPreExecute() {
            if(callbacks != null) {
                callbacks.onCommentsLoadStarted();
            }
        }
    }
}
