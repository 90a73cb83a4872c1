/*
 * Downloads the user's countries from the web service ten per page and collects them into one
 * list, which is delivered once to Callbacks. execute clears the list and starts page 0. Each
 * page's onPostExecute records the current and total page numbers and starts the next page itself,
 * so the chain advances on the main thread with a fresh task per page. The task field always holds
 * the task started last. Detaching or destroying the fragment cancels the chain.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.entities.Country;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;

import java.util.ArrayList;
import java.util.List;

public class LoadCountriesTaskFragment extends Fragment implements Task {
  private static final int PAGE_SIZE = 10;

  public interface Callbacks {
    void onCountriesLoadStarted();

    void onCountriesLoaded(List<Country> countries);
  }

  public static class Keys {
    public static final String USER = "user";

    private Keys() {}
  }

  private final List<Country> countries = new ArrayList<>();
  private Callbacks callbacks;
  private GetCountriesTask task;
  private long lastPageIndex;
  private long totalPages;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
  }

  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof Callbacks) {
      this.callbacks = (Callbacks) context;
    }
  }

  public void onDetach() {
    this.cancel();
    super.onDetach();
  }

  public void onDestroy() {
    this.cancel();
    super.onDestroy();
  }

  /**
   * Page indices are zero-based. With 3 total pages, page 1 gives 1 < 2, so page 2 follows; page 2
   * gives 2 < 2, which ends the chain. A response with 0 total pages stops after the first page.
   */
  private boolean canFetchMore() {
    return this.lastPageIndex < this.totalPages - 1L;
  }

  public void cancel() {
    if (this.task != null) {
      this.task.cancel(true);
      this.task = null;
    }
  }

  public boolean isPending() {
    return this.task != null && this.task.getStatus() != AsyncTask.Status.FINISHED;
  }

  public void execute(Bundle arguments) {
    User user = arguments.getParcelable("user");
    // Without a user nothing happens: the list is kept and no callback fires.
    if (user != null) {
      this.countries.clear();
      this.download(0L, user);
    }
  }

  private void download(long pageIndex, User user) {
    this.cancel();
    GetCountriesTask task = this.task = new GetCountriesTask(pageIndex, user);
    task.execute();
  }

  private class GetCountriesTask extends AsyncTask<Void, Void, Page<Country>> {
    private final long pageIndex;
    private final User user;

    GetCountriesTask(long pageIndex, User user) {
      this.user = user;
      this.pageIndex = pageIndex;
    }

    public Page<Country> doInBackground(Void... voids) {
      try {
        return WsFacade.getInstance(MyETraining.getInstance())
            .downloadCountries(this.pageIndex, PAGE_SIZE, this.user);
      } catch (WsException exc) {
        return null;
      }
    }

    public void onPostExecute(Page<Country> page) {
      // A failed page leaves the indices and the list untouched and ends the chain with the pages
      // received so far.
      if (page != null) {
        lastPageIndex = page.getCurrentPage();
        totalPages = page.getTotalPages();
        countries.addAll(page.getRecords());
      }

      // Keep downloading pages until the last one has been fetched.
      if (page != null && canFetchMore()) {
        download(lastPageIndex + 1L, this.user);
      } else if (callbacks != null) {
        callbacks.onCountriesLoaded(countries);
      }
    }

    /**
     * Runs for every page of the chain, so onCountriesLoadStarted is reported once per page, not
     * once per load.
     */
    public void onPreExecute() {
      if (callbacks != null) {
        callbacks.onCountriesLoadStarted();
      }
    }
  }
}
