/*
 * Uploads a user's rating of a RealVideo, with its comment text when there is any, on a background
 * AsyncTask held by a retained fragment. execute reads the comment, the video and the user from a
 * Bundle under Keys, cancels any upload still running and starts a new one. onPreExecute reports
 * the start. doInBackground calls WsFacade. onPostExecute reports the comment and a success flag
 * through Callbacks to whichever activity is attached at that moment.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;

public class UploadRealVideoCommentTaskFragment extends Fragment implements Task {

    private UploadCommentTask uploadCommentTask;

    /**
     * Null unless the attached activity implements Callbacks; onDetach clears it, and results that
     * arrive meanwhile are dropped.
     */
    private Callbacks callbacks;

    @Override
    public boolean isPending() {
        // True while a task exists and has not finished; onPostExecute and cancel both clear the
        // field.
        return this.uploadCommentTask != null && this.uploadCommentTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void cancel() {
        if (this.uploadCommentTask != null) {
            this.uploadCommentTask.cancel(true);
            this.uploadCommentTask = null;
        }
    }

    @Override
    public void execute(Bundle args) {
        final User user = args.getParcelable(Keys.USER);
        final RealVideo.Comment comment = args.getParcelable(Keys.COMMENT);
        final RealVideo realVideo = args.getParcelable(Keys.REALVIDEO);
        // All three extras are required; if any is missing the call does nothing and an upload
        // already running continues.
        if (realVideo != null && user != null && comment != null) {
            cancel();
            this.uploadCommentTask = new UploadCommentTask(comment, realVideo, user);
            this.uploadCommentTask.execute();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            this.callbacks = (Callbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment, and its running upload, across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        this.callbacks = null;
        super.onDetach();
    }

    private class UploadCommentTask extends AsyncTask<Void, Void, Boolean> {

        private final User user;
        private final RealVideo.Comment comment;
        private final RealVideo         video;

        UploadCommentTask(RealVideo.Comment comment, RealVideo video, User user) {
            this.user = user;
            this.video = video;
            this.comment = comment;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                final String text = comment.getText();
                final WsFacade facade = WsFacade.getInstance(getActivity());
                // With empty or null text only the rating is sent. Otherwise the comment is sent
                // first, then the rating; if the comment upload throws, the rating is skipped and
                // the result is false.
                if (TextUtils.isEmpty(text)) {
                    facade.uploadRating(comment, this.video, this.user);
                } else {
                    facade.uploadComment(comment, this.video, this.user);
                    facade.uploadRating(comment, this.video, this.user);
                }
                return true;
            } catch (WsException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callbacks != null) {
                // Success and failure both go through this one callback, with result as the flag.
                callbacks.onCommentUploaded(this.comment, result);
            }
            // Clearing the field lets isPending report false and makes a later cancel a no-op.
            uploadCommentTask = null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, once for each task that execute
            // starts.
            if (callbacks != null) {
                callbacks.onCommentUploadStarted();
            }
        }
    }

    public interface Callbacks {
        void onCommentUploadStarted();
        void onCommentUploaded(RealVideo.Comment comment, boolean isSuccess);
    }

    public static class Keys {
        public static final String COMMENT  = create("COMMENT");
        public static final String REALVIDEO   = create("REALVIDEO");
        public static final String USER     = create("USER");

        private static String create(final String key) {
            // For example, REALVIDEO becomes
            // "com.torritix.myetraining.task.UploadRealVideoCommentTaskFragment.key.REALVIDEO".
            return String.format("%s.key.%s", UploadRealVideoCommentTaskFragment.class.getName(), key);
        }

        private Keys() {
        }
    }
}
