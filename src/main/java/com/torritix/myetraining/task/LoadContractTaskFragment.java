package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.Contract;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Task used to load an user's {@link Contract}.
 *
 * <p>To create a new task, first create it:
 *
 * <pre class="language-java">LoadContractTaskFragment f = new LoadContractTaskFragment();</pre>
 *
 * <p>Set the fragment retain instance:
 *
 * <pre class="language-java">f.setRetainInstance(true);</pre>
 *
 * <p>Finally, execute the task:
 *
 * <pre class="language-java">Bundle b = new Bundle();
 * b.putString(LoadContractTaskFragment.Keys.TYPE, "contratcType");
 * f.execute(b);</pre>
 *
 * <p>The bundle used to execute the task must contain the following data:
 *
 * <table>
 * <tr><th><b>Key</b></th><th><b>Type</b></th><th><b>Description</b></th></tr>
 * <tr><td>{@link LoadContractTaskFragment.Keys#TYPE}</td><td>{@link String}</td><td>The contract
 * type</td></tr>
 * </table>
 *
 * <p>To handle the task progress, the parent activity must implement the interface {@link
 * Callbacks}:
 *
 * <pre class="language-java">public class MainActivity extends AppCompatActivity implements
 * LoadContractTaskFragment.Callbacks { // ... }</pre>
 */
public class LoadContractTaskFragment extends Fragment implements Task {
  /** The keys used as arguments for the task data bundle. */
  public static class Keys {
    /** The contract type. */
    public static final String TYPE = KEY_CREATOR.key("TYPE");

    private Keys() {
      // Empty
    }
  }

  /**
   * Both methods run on the main thread and only while an activity implementing this is attached.
   * onContractLoaded gets a null contract with a non-null exception when the service call fails.
   * It gets null with a null exception when no contract matches or the fragment had no context.
   */
  public interface Callbacks {
    /** Called when the donwload has started. */
    void onContractLoadStarted();

    /** Called when the donwload has terminated. */
    void onContractLoaded(Contract contract, WsException exception);
  }

  private static KeyCreator KEY_CREATOR = KeyCreator.forClass(LoadContractTaskFragment.class);

  private LoadContractTask task;
  private Callbacks callbacks;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The fragment and its running task survive configuration changes; onAttach hands the task the
    // new activity's callbacks.
    setRetainInstance(true);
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
    super.onDetach();

    callbacks = null;
  }

  @Override
  public void execute(Bundle arguments) {
    // A cancelled AsyncTask skips onPostExecute, so only the latest request reports a result.
    cancel();

    // TYPE must be present: the background loop calls equals on it.
    String type = arguments.getString(Keys.TYPE);

    task = new LoadContractTask(type, this);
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
    // False before the first execute and after cancel, since both leave task null.
    return task == null ? false : task.getStatus() != AsyncTask.Status.FINISHED;
  }

  private static class LoadContractTask extends AsyncTask<Void, Void, Contract> {
    private final String type;
    /**
     * A weak reference keeps the static task from holding a finished fragment alive.
     */
    private final WeakReference<LoadContractTaskFragment> ref;
    private WsException exc;

    public LoadContractTask(String type, LoadContractTaskFragment fragment) {
      this.type = type;
      this.ref = new WeakReference<>(fragment);
    }

    private Callbacks getCallbacks() {
      LoadContractTaskFragment fragment = ref.get();
      if (fragment == null) {
        return null;
      }
      return fragment.callbacks;
    }

    @Override
    protected void onPreExecute() {
      Callbacks callbacks = getCallbacks();
      if (callbacks != null) {
        callbacks.onContractLoadStarted();
      }
    }

    @Override
    protected Contract doInBackground(Void... voids) {
      LoadContractTaskFragment fragment = ref.get();
      Context context = fragment != null ? fragment.getContext() : null;
      // The fragment was collected or detached: this is reported as no contract and no exception.
      if (context == null) {
        return null;
      }

      WsFacade facade = WsFacade.getInstance(context);
      try {
        List<Contract> contracts = facade.getContracts();

        // Keep the last contract of the requested type.
        Contract contract = null;
        // A null list is treated like an empty one. Later matches overwrite earlier ones, so with
        // [A, B] both of the requested type, B is returned.
        if (contracts != null) {
          for (Contract c : contracts) {
            if (type.equals(c.getType())) {
              contract = c;
            }
          }
        }

        return contract;
      } catch (WsException exc) {
        // Stored here and read in onPostExecute, which runs on the main thread after this method
        // returns.
        this.exc = exc;
        return null;
      }
    }

    @Override
    protected void onPostExecute(Contract contract) {
      Callbacks callbacks = getCallbacks();
      if (callbacks != null) {
        callbacks.onContractLoaded(contract, exc);
      }
    }
  }
}
