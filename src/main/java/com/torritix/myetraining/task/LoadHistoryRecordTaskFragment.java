package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

import java.util.List;

/**
 * Task used to load an history record's {@link HistoryRecord.Sample}s, {@link
 * HistoryRecord.HrZone}s, {@link HistoryRecord.PowerZone}s and {@link PedalingPackageData}.
 *
 * <p>To create a new task, first create it:
 *
 * <pre class="language-java">LoadHistoryRecordTaskFragment f = new LoadHistoryRecordTaskFragment();</pre>
 *
 * <p>Set the fragment retain instance:
 *
 * <pre class="language-java">f.setRetainInstance(true);</pre>
 *
 * <p>Finally, execute the task:
 *
 * <pre class="language-java">Bundle b = new Bundle();
 * b.putParcelable(LoadHistoryRecordTaskFragment.Keys.USER, currentUser);
 * b.putParcelable(LoadHistoryRecordTaskFragment.Keys.RECORD, record);
 * f.execute(b);</pre>
 *
 * <p>The bundle used to execute the task must contain the following data:
 *
 * <table>
 * <tr><th><b>Key</b></th><th><b>Type</b></th><th><b>Description</b></th></tr>
 * <tr><td>{@link LoadHistoryRecordTaskFragment.Keys#USER}</td><td>{@link User}</td><td>The current
 * user</td></tr>
 * <tr><td>{@link LoadHistoryRecordTaskFragment.Keys#RECORD}</td><td>{@link HistoryRecord}</td><td>
 * The history record to load</td></tr>
 * </table>
 *
 * <p>To handle the task progress, the parent activity must implement the interface {@link
 * Callbacks}:
 *
 * <pre class="language-java">public class MainActivity extends AppCompatActivity implements
 * LoadHistoryRecordTaskFragment.Callbacks { // ... }</pre>
 */
public class LoadHistoryRecordTaskFragment extends Fragment implements Task {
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
      KeyCreator.forClass(LoadHistoryRecordTaskFragment.class);

  /** Implemented by the parent activity. */
  public interface Callbacks {
    /** Called when the load has started. */
    void onHistoryRecordLoadStarted();

    /**
     * Called when the history record load has finished. Not called if the execution failed.
     */
    void onHistoryRecordLoaded(
        HistoryRecord record,
        List<HistoryRecord.Sample> samples,
        List<HistoryRecord.HrZone> hrZones,
        List<HistoryRecord.PowerZone> powerZones,
        List<PedalingPackageData> pedalingSamples);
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

    // The application context keeps the task from holding the activity. Call this only while
    // attached, since getActivity must be non-null.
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

    /** The user. */
    private final User user;
    /** The context. */
    private final Context context;

    /** The record. */
    private HistoryRecord record;
    /** The samples. */
    private List<HistoryRecord.Sample> samples;
    /** The pedaling samples. */
    private List<PedalingPackageData> pedalingSamples;
    /** The HR Zones. */
    private List<HistoryRecord.HrZone> hrZones;
    /** The power zones. */
    private List<HistoryRecord.PowerZone> powerZones;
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
        callbacks.onHistoryRecordLoadStarted();
      }
    }

    @Override
    protected Void doInBackground(Void... voids) {

      WsFacade facade = WsFacade.getInstance(context);
      HistoryHelper db = HistoryHelper.getInstance(context);

      try {
        // Load samples from the DB.
        samples = db.getSamples(record.getId());

        // Samples aren't available in the DB, download them.
        if (samples == null || samples.isEmpty()) {
          // The local id is saved first, because record is replaced by the downloaded one; setId
          // puts it back.
          long id = record.getId();
          WsFacade.HistoryRecordWithSamples fullRecord =
              facade.downloadHistoryRecord(record.getWsId(), user);
          record = fullRecord.getHistoryRecord();
          record.setId(id);
          samples = fullRecord.getSamples();
          hrZones = fullRecord.getHrZones();
          powerZones = fullRecord.getPowerZones();
          pedalingSamples = fullRecord.getPedalingSamples();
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
        callbacks.onHistoryRecordLoaded(
            record, samples, hrZones, powerZones, pedalingSamples);
      }
    }
  }
}
