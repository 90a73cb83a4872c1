/*
 * Fetches every contract from the web service on a background thread and hands the list, or the
 * WsException that stopped it, to the Callbacks implemented by the hosting context. The fragment
 * retains itself so a running task survives a configuration change, while onAttach and onDetach
 * swap the receiver. The task holds only a weak reference to the fragment and reads the fragment's
 * current callbacks when it finishes.
 */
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

public class LoadContractsTaskFragment extends Fragment implements Task {
  public interface Callbacks {
    void onContractsLoaded(List<Contract> contracts, WsException e);
  }

  private static KeyCreator KEY_CREATOR = KeyCreator.forClass(LoadContractsTaskFragment.class);

  private LoadContractsTask task;
  private Callbacks callbacks;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);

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
  public void execute(Bundle bundle) {
    // Only one load runs at a time: the previous task is cancelled, and a cancelled AsyncTask
    // never reaches onPostExecute, so its stale result is not delivered. The bundle is never read.
    cancel();

    task = new LoadContractsTask(this);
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
    return task == null ? false : task.getStatus() != AsyncTask.Status.FINISHED;
  }

  private static class LoadContractsTask extends AsyncTask<Void, Void, List<Contract>> {
    private final WeakReference<LoadContractsTaskFragment> ref;
    private WsException exc;

    public LoadContractsTask(LoadContractsTaskFragment fragment) {
      this.ref = new WeakReference<>(fragment);
    }

    private Callbacks getCallbacks() {
      LoadContractsTaskFragment fragment = ref.get();
      if (fragment == null) {
        return null;
      }
      return fragment.callbacks;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected List<Contract> doInBackground(Void... voids) {
      LoadContractsTaskFragment fragment = ref.get();
      Context context = fragment != null ? fragment.getContext() : null;
      // Without a live fragment or context nothing is requested, so the callback receives a null
      // list together with a null exception.
      if (context == null) {
        return null;
      }

      WsFacade facade = WsFacade.getInstance(context);
      try {
        return facade.getContracts();
      } catch (WsException exc) {
        this.exc = exc;
        return null;
      }
    }

    @Override
    protected void onPostExecute(List<Contract> contracts) {
      // Null while the fragment is detached, in which case the result is dropped rather than kept
      // for the next attach.
      Callbacks callbacks = getCallbacks();
      if (callbacks != null) {
        callbacks.onContractsLoaded(contracts, exc);
      }
    }
  }
}
