package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.db.CourseMapHelper;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.RidePoint;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Task used to load an history record's {@link CourseMap}, {@link CourseMap.Waypoint}s, {@link
 * RidePoint}s and {@link RealVideo}.
 *
 * <p>To create a new task, first create it:
 *
 * <pre class="language-java">LoadHistoryRecordAdditionalDataTaskFragment f =
 * new LoadHistoryRecordAdditionalDataTaskFragment();</pre>
 *
 * <p>Set the fragment retain instance:
 *
 * <pre class="language-java">f.setRetainInstance(true);</pre>
 *
 * <p>Finally, execute the task:
 *
 * <pre class="language-java">Bundle b = new Bundle();
 * b.putParcelable(LoadHistoryRecordAdditionalDataTaskFragment.Keys.USER, currentUser);
 * b.putParcelable(LoadHistoryRecordAdditionalDataTaskFragment.Keys.RECORD, record);
 * f.execute(b);</pre>
 *
 * <p>The bundle used to execute the task must contain the following data:
 *
 * <table>
 * <tr><th><b>Key</b></th><th><b>Type</b></th><th><b>Description</b></th></tr>
 * <tr><td>{@link LoadHistoryRecordAdditionalDataTaskFragment.Keys#USER}</td><td>{@link User}</td>
 * <td>The current user</td></tr>
 * <tr><td>{@link LoadHistoryRecordAdditionalDataTaskFragment.Keys#RECORD}</td><td>{@link
 * HistoryRecord}</td><td>The history record to load</td></tr>
 * </table>
 *
 * <p>To handle the task progress, the parent activity must implement the interface {@link
 * Callbacks}:
 *
 * <pre class="language-java">public class MainActivity extends AppCompatActivity implements
 * LoadHistoryRecordAdditionalDataTaskFragment.Callbacks { // ... }</pre>
 */
public class LoadHistoryRecordAdditionalDataTaskFragment extends Fragment implements Task {
  /** The keys used as arguments for the task data bundle. */
  public static class Keys {
    /** The user. */
    public static final String USER = KEY_CREATOR.key("USER");
    /** The history record. */
    public static final String RECORD = KEY_CREATOR.key("RECORD");

    private Keys() {
      // Empty
    }
  }

  private static final KeyCreator KEY_CREATOR =
      KeyCreator.forClass(LoadHistoryRecordAdditionalDataTaskFragment.class);

  /** Implemented by the parent activity. */
  public interface Callbacks {
    /** Called when the load has started. */
    void onHistoryRecordLoadAdditionalDataStarted();

    /**
     * Called when the history record load has finished. Not called if the execution failed.
     */
    void onHistoryRecordAdditionalDataLoaded(
        HistoryRecord record,
        CourseMap map,
        List<CourseMap.Waypoint> waypoints,
        List<RidePoint> points,
        RealVideo realVideo);
  }

  private LoadHistoryRecordTask task;
  private Callbacks callbacks;

  public void onCreate(Bundle state) {
    super.onCreate(state);
    // Retain the fragment across devices changes.
    setRetainInstance(true);
  }

  public void onDestroy() {
    cancel();
    super.onDestroy();
  }

  @Override
  public void execute(Bundle arguments) {
    HistoryRecord record = arguments.getParcelable(Keys.RECORD);
    User user = arguments.getParcelable(Keys.USER);
    // A missing record or user returns before cancel, so any running task keeps going.
    if (record == null || user == null) {
      return;
    }

    cancel();

    // The application context keeps the task from holding the activity. getActivity must be
    // non-null here, so call this only while attached.
    Context context = getActivity().getApplicationContext();
    task = new LoadHistoryRecordTask(record, user, context);
    task.execute();
  }

  @Override
  public void cancel() {
    if (task != null) {
      task.cancel(true);
      task = null;
    }
  }

  @Override
  public boolean isPending() {
    return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    if (context instanceof Callbacks) {
      callbacks = (Callbacks) context;
    }
  }

  @Override
  public void onDetach() {
    // A result that arrives while detached is dropped, not queued.
    callbacks = null;
    super.onDetach();
  }

  /** The AsyncTask. */
  private class LoadHistoryRecordTask extends AsyncTask<Void, Void, Void> {

    /** The record. */
    private final HistoryRecord record;
    /** The user. */
    private final User user;
    /** The context. */
    private final Context context;

    /** The points. */
    private final List<RidePoint> points = new ArrayList<>();
    /** The waypoints. */
    private final List<CourseMap.Waypoint> waypoints = new ArrayList<>();
    /** The map. */
    private CourseMap map;
    /** The video. */
    private RealVideo realVideo;
    /** The exception. */
    private Exception exception;

    public LoadHistoryRecordTask(HistoryRecord record, User user, Context context) {
      this.record = record;
      this.user = user;
      this.context = context;
    }

    @Override
    protected void onPreExecute() {
      if (callbacks != null) {
        callbacks.onHistoryRecordLoadAdditionalDataStarted();
      }
    }

    @Override
    protected Void doInBackground(Void... voids) {

      WsFacade facade = WsFacade.getInstance(context);
      HistoryHelper db = HistoryHelper.getInstance(context);
      CourseMapHelper mapDb = CourseMapHelper.getInstance(context);
      RealVideoHelper realVideoDb = RealVideoHelper.getInstance(context);

      try {
        // Load the additional data based on the record type.
        if (record.getType() == 3) {
          long id = db.getCourseMapIdForRecord(record);

          // If the record is already in the DB, load the data from there.
          if (id > 0) {
            map = mapDb.getCourseMap(id);
            waypoints.addAll(mapDb.getAllWaypoints(id));
            points.addAll(mapDb.getAllCourseMapPoints(id));
          } else if (!TextUtils.isEmpty(record.getCourseMapWsId())) {
            // Download the course map, waypoints and points.
            WsFacade.CourseMapWithPoints mapWithPoints =
                facade.getMap(record.getCourseMapWsId(), user);
            map = mapWithPoints.getMap();
            waypoints.addAll(mapWithPoints.getWaypoints());
            points.addAll(mapWithPoints.getPoints());
          }
        } else if (record.getType() == 6) {
          // Download the real video details only if the video is not already in the DB.
          long id = record.getRealVideoWsId();
          // The local lookup uses the web-service video id together with the user id. A local id
          // above 0 means the video is stored.
          long dbId = realVideoDb.getRealVideoId(id, user.getId());
          if (dbId > 0) {
            realVideo = realVideoDb.getRealVideo(dbId);
          } else {
            realVideo = facade.downloadVideoDetails(id, user);
          }

          // Download the CSV file if needed.
          File csvFile = Utils.getInstance(context).getCsvOutputFile(realVideo);
          // An existing CSV file is reused, so the elevation data is downloaded only once per
          // file.
          if (csvFile != null && !csvFile.exists()) {
            if (realVideo != null) {
              facade.downloadElevationCsv(realVideo, csvFile, user);
            }
          }
          // Points are read from the CSV file whether or not it was just downloaded.
          points.addAll(Utils.loadRealVideoPoints(context, realVideo));
        }
      } catch (Exception e) {
        e.printStackTrace();
        exception = e;
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
      // On failure the caller gets the started callback with no matching finished one.
      if (callbacks != null && exception == null) {
        callbacks.onHistoryRecordAdditionalDataLoaded(
            record, map, waypoints, points, realVideo);
      }
    }
  }
}
