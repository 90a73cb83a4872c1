/*
 * Downloads one page of video packages for a user on an AsyncTask. Each execute call cancels any
 * earlier load before starting a new one. The retained instance keeps the task alive while the
 * host activity is recreated, and onAttach and onDetach swap the callback target. The task reads
 * the callbacks field only when it starts and when it finishes, so a result goes to whichever host
 * is attached at that moment, or to no one if none is attached.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.VideoPackage;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;

/**
 * Retained fragment with no UI that loads one page of video packages off the UI thread. It reports
 * to the attached context only if that context implements Callbacks. A failed load reports a null
 * page.
 */
public class LoadPackageTaskFragment extends Fragment implements Task {
    public interface Callbacks {
        void onPackagePageLoadStarted();
        void onPackagePageLoaded(Page<VideoPackage> page);
    }

    public static class Keys {
        private static String create(String key) {
            // Formats the Class object itself, and its toString puts "class " before the full
            // name, so keys look like "class
            // com.torritix.myetraining.task.LoadPackageTaskFragment.key.USER".
            return String.format("%s.key.%s", LoadPackageTaskFragment.class, key);
        }

        public static final String PAGE_NUMBER = create("PAGE_INDEX");
        public static final String SEARCH_TEXT = create("SEARCH_TEXT");
        public static final String USER        = create("USER");

        private Keys() {}
    }

    /**
     * Every request asks for this many packages, and the page number from the arguments is passed
     * on unchanged.
     */
    public static final int PAGE_SIZE = 10;

    private Callbacks callbacks;
    private LoadPackageTask loadPackageTask;


    @Override
    public void cancel() {
        // Nulling the field makes isPending false at once. A cancelled AsyncTask goes to
        // onCancelled instead of onPostExecute, so the old load never reports.
        if(loadPackageTask != null) {
            loadPackageTask.cancel(true);
            loadPackageTask = null;
        }
    }


    @Override
    public void execute(Bundle args) {
        User user = args.getParcelable(Keys.USER);
        // getLong returns 0 when the key is absent, so a missing page number loads page 0.
        long pageNumber = args.getLong(Keys.PAGE_NUMBER);
        String searchText = args.getString(Keys.SEARCH_TEXT);

        // With no user nothing starts, and any load already running keeps going.
        if(user == null) return;

        // Cancelling first keeps at most one load in flight, so an older page cannot arrive after
        // a newer request.
        cancel();
        loadPackageTask = new LoadPackageTask(pageNumber, searchText, user);
        loadPackageTask.execute();
    }


    @Override
    public boolean isPending() {
        // The task never clears this field when it finishes, so the status check is what makes a
        // completed load count as not pending.
        return loadPackageTask != null && loadPackageTask.getStatus() != AsyncTask.Status.FINISHED;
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
        // Dropping the reference keeps the detached activity from being held, and a load that
        // finishes while detached reports nothing.
        callbacks = null;
        super.onDetach();
    }

    private class LoadPackageTask extends AsyncTask<Void, Void, Page<VideoPackage>> {
        private final long pageIndex;
        private final String searchText;
        private final User user;


        LoadPackageTask(long pageIndex, String searchText, User user) {
            this.pageIndex = pageIndex;
            this.searchText = searchText;
            this.user = user;
        }


        @Override
        protected Page<VideoPackage> doInBackground(Void... voids) {
            // Stays null when the web service throws, so the callback receives a null page on
            // failure.
            Page<VideoPackage> result = null;

            try {
                WsFacade wsFacade = WsFacade.getInstance(getActivity());
                result = wsFacade.downloadVideoPackageList(pageIndex, PAGE_SIZE, searchText, user);
            }
            catch(WsException e) {
                e.printStackTrace();
            }

            return result;
        }


        @Override
        protected void onPostExecute(Page<VideoPackage> page) {
            if(callbacks != null) {
                callbacks.onPackagePageLoaded(page);
            }
        }


        @Override
        protected void onPreExecute() {
            if(callbacks != null) {
                callbacks.onPackagePageLoadStarted();
            }
        }
    }
}
