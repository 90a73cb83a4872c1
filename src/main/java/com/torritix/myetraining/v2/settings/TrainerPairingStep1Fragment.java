/*
 * Shows a grid of trainers grouped under family headers, filters it by name as the user types, and
 * reports the chosen trainer's id to the host activity as the next wizard step. The host, cast to
 * SettingsController in onAttach, supplies the full trainer list. onCreateView restores a saved
 * list or loads that full list, then passes it to TrainerAdapter.setup, which builds the header,
 * trainer and empty rows. Each text change is delayed through SearchHandler into search, which
 * refills the shared trainers list and calls setup again. selectedIndex is an adapter position: a
 * tile tap or setup sets it, and the confirm button reads it.
 */
package com.torritix.myetraining.v2.settings;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Activities which host this fragment are expected to implement {@link SettingsController}
 * </p>
 */
public class TrainerPairingStep1Fragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener {

    public static TrainerPairingStep1Fragment newInstance() {
        return new TrainerPairingStep1Fragment();
    }

    /**
     * Host callback, set only when the attaching context implements SettingsController; otherwise
     * it stays null, and every use below checks for that.
     */
    private SettingsController container;
    private View cancelButton;
    private View confirmButton;
    private SearchView searchInput;

    /**
     * Created in onCreateView, so query callbacks, which are registered in onStart, always find it
     * set.
     */
    private Handler searchHandler;

    private final TrainerAdapter adapter = new TrainerAdapter();
    /**
     * Position in the adapter's row list, not in trainers, so it counts family header rows too; -1
     * means nothing is chosen.
     */
    private int selectedIndex = -1;

    /**
     * Trainers currently shown, after any filter; this is the list saved with the state and
     * rebuilt into adapter rows.
     */
    private final ArrayList<Trainer> trainers = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsController) {
            this.container = (SettingsController) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // State comes from StateFragment, where onSaveInstanceState puts it, not from
        // savedInstanceState.
        Bundle oldState = StateFragment.getState(this);
        if (oldState != null) {
            selectedIndex = oldState.getInt(Keys.SELECTED_INDEX);
        }

        View content = inflater.inflate(R.layout.v2_fragment_trainer_pairing_step_1, container, false);
        cancelButton = content.findViewById(R.id.cancel_button);
        confirmButton = content.findViewById(R.id.confirm_button);
        searchInput = content.findViewById(R.id.trainer_search);
        RecyclerView viewList = content.findViewById(R.id.trainer_recycler);

        // With a span count of 3, a family header or the empty row takes all 3 columns and each
        // trainer tile takes 1.
        final int spanCount = getResources().getInteger(R.integer.trainer_column_count);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Item item = adapter.getItem(position);
                // family and empty items take the full width
                if (item.type == Item.TYPE_FAMILY
                        || item.type == Item.TYPE_EMPTY) {
                    return spanCount;
                }
                return 1;
            }
        });

        // set up
        viewList.setLayoutManager(layoutManager);
        viewList.addItemDecoration(new CustomItemDecoration());

        searchHandler = new SearchHandler(this);

        //restore state
        {
            // onCreateView can run again on the same fragment instance when its view is recreated,
            // so clearing first stops the list from doubling.
            trainers.clear();
            if (oldState == null) {
                if (this.container != null) {
                    trainers.addAll(this.container.getAllTrainers());
                }
            } else {
                ArrayList<Trainer> retrieved = oldState.getParcelableArrayList(Keys.TRAINERS);
                if (retrieved != null) {
                    trainers.addAll(retrieved);
                }
            }
        }
        // On the first build the adapter has no rows, so no kept id is found and a restored
        // selectedIndex passes through setup unchanged unless the current trainer is found.
        adapter.setup(trainers);
        viewList.setAdapter(adapter);

        return content;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached here, after onCreateView has looked up the views they belong to.
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        searchInput.setOnQueryTextListener(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle state = new Bundle();
        state.putInt(Keys.SELECTED_INDEX, selectedIndex);
        // The filtered list is saved, so a restored screen shows the same rows, in the same
        // positions, that selectedIndex refers to.
        state.putParcelableArrayList(Keys.TRAINERS, trainers);
        StateFragment.saveState(state, this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        Bundle result = null;

        if (id == R.id.cancel_button) {
            getActivity().onBackPressed();
        } else if (id == R.id.confirm_button) {
            // Row 0 is always a family header or the empty row, so only positions from 1 up can be
            // trainers; the upper bound rejects an index left over after the list shrank.
            if (selectedIndex > 0
                    && selectedIndex < adapter.getItemCount()) {
                Item item = adapter.getItem(selectedIndex);
                result = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_TRAINER_STEP_2);
                // The trainer id travels in the event bundle; the host decides what step 2 does
                // with it.
                result.putLong(SettingsController.Keys.TRAINER_ID, item.id);
            } else {
                Toast.makeText(getActivity(), "Please select a trainer", Toast.LENGTH_LONG).show();
            }
        }

        if (container != null && result != null) {
            // The cancel button and an invalid selection both leave result null, so only a valid
            // confirm reaches the host.
            this.container.handleEvent(result);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting an empty query only drops focus from the search box; the list itself is
        // refreshed by onQueryTextChange.
        if (TextUtils.isEmpty(query)) {
            searchHandler.obtainMessage(SearchHandler.WHAT_CLEAR).sendToTarget();
        }
        // Returning false lets SearchView carry on with its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // search handler trigger
        searchHandler.removeMessages(SearchHandler.WHAT_SEARCH);
        Message msg = searchHandler.obtainMessage(SearchHandler.WHAT_SEARCH, newText);
        searchHandler.sendMessageDelayed(msg, 500);
        return true;
    }

    private void search(String query) {
        // Rebuilds from the host's full list each time, never from the previous filter result, so
        // deleting characters widens the results again.
        trainers.clear();
        if (TextUtils.isEmpty(query)) {
            if (container != null && container.getAllTrainers() != null) {
                trainers.addAll(container.getAllTrainers());
            }
        } else {
            // Matching is a case-insensitive substring test: query "al" keeps both "Alice" and
            // "Sally".
            List<Trainer> predicateList = container != null ? container.getAllTrainers() : new ArrayList<Trainer>();
            for (Trainer t : predicateList) {
                String name = t.getName().toLowerCase();
                if (name.contains(query.toLowerCase())) {
                    trainers.add(t);
                }
            }
        }

        // setup rebuilds the rows and refreshes the grid, keeping the chosen trainer selected if
        // it is still present.
        adapter.setup(trainers);
    }


    /**
     * Holds the views of one row; for the empty row, views missing from its layout come back null
     * and are never touched.
     */
    private static class TrainerHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView nameView; // family name for family item
        View checkmark;

        TrainerHolder(View itemView, int type) {
            super(itemView);

            imageView = itemView.findViewById(R.id.trainer_image_view);

            // Header and trainer tiles show their names in different views, so the lookup depends
            // on the row type.
            if (type == Item.TYPE_FAMILY) {
                nameView = itemView.findViewById(R.id.family_name_view);
            } else {
                nameView = itemView.findViewById(R.id.trainer_name_view);
            }

            checkmark = itemView.findViewById(R.id.checkmark);
        }
    }

    private class TrainerAdapter extends RecyclerView.Adapter<TrainerHolder> {

        private final List<Item> items = new ArrayList<>();

        Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public TrainerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View v;
            if (viewType == Item.TYPE_FAMILY) {
                v = inflater.inflate(R.layout.v2_tile_family_item, parent, false);
            } else if (viewType == Item.TYPE_TRAINER) {
                v = inflater.inflate(R.layout.v2_tile_trainer_item, parent, false);
            } else {
                // Every type other than family and trainer, which in practice is TYPE_EMPTY, gets
                // the empty layout.
                v = inflater.inflate(R.layout.v2_tile_trainer_empty_item, parent, false);
            }

            return new TrainerHolder(v, viewType);
        }

        @Override
        public void onBindViewHolder(TrainerHolder holder, final int position) {
            final Item item = items.get(position);
            if (item.type == Item.TYPE_FAMILY) {
                holder.nameView.setText(item.name);
            } else if (item.type == Item.TYPE_TRAINER) {
                holder.nameView.setText(item.name);

                if (!TextUtils.isEmpty(item.pictureUri)) {
                    // drop cached copies before loading the picture
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    // Both cached copies are removed before each load, so every bind reads the
                    // picture again from its asset URI.
                    MemoryCacheUtils.removeFromCache(item.pictureUri, imageLoader.getMemoryCache());
                    DiskCacheUtils.removeFromCache(item.pictureUri, imageLoader.getDiskCache());
                    imageLoader.displayImage(item.pictureUri, holder.imageView);

                    // newTrainer always sets a non-empty picture URI, so every trainer tile
                    // reaches this check mark update.
                    if (position == selectedIndex) {
                        holder.checkmark.setVisibility(View.VISIBLE);
                        holder.itemView.setSelected(true);
                    } else {
                        holder.checkmark.setVisibility(View.INVISIBLE);
                        holder.itemView.setSelected(false);
                    }
                }

                // clicking the image opens the trainer preview
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the value captured at bind time; after a rebuild,
                        // notifyDataSetChanged rebinds and so refreshes it.
                        Item item = getItem(position);
                        SettingsDialogFactory factory = SettingsDialogFactory.getInstance();
                        try {
                            factory.newTrainerPreviewDialogFragment(item.id,
                                    item.name, item.code)
                                    .show(getChildFragmentManager(), Tags.TRAINER_PREVIEW);
                        } catch (Exception ex) {
                            // A failure to build or show the preview dialog is only logged, and
                            // the grid stays as it was.
                            ex.printStackTrace();
                        }


                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int oldSelected = selectedIndex;
                        selectedIndex = position;
                        // A full refresh rebinds every tile, which removes the check mark from the
                        // tile chosen before and shows it on this one.
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            Item item = items.get(position);
            // The row type doubles as the view type, so onCreateViewHolder receives TYPE_TRAINER,
            // TYPE_FAMILY or TYPE_EMPTY.
            return item.type;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        void setup(List<Trainer> trainers) {
            // Remember which trainer was chosen so the selection follows it into the new list.
            Long keptId = selectedIndex >= 0 && selectedIndex < items.size()
                    ? items.get(selectedIndex).id : null;
            items.clear();
            // selectedIndex is cleared only when a previous trainer row could be identified; a
            // header row also yields an id, 0.
            if (keptId != null) {
                selectedIndex = -1;
            }
            if (trainers != null && trainers.size() != 0) {
                // Trainers are grouped by their family string; each group keeps its input order
                // until the sort below.
                Map<String, List<Trainer>> map = new HashMap<>();
                for (Trainer t : trainers) {
                    String family = t.getFamily();
                    if (!map.containsKey(family)) {
                        map.put(family, new ArrayList<Trainer>());
                    }

                    map.get(family).add(t);
                }

                // Arrays.asList gives a fixed-size list, which is enough because sorting only
                // replaces elements.
                List<String> keys = Arrays.asList(map.keySet().toArray(new String[map.size()]));

                Collections.sort(keys);


                // For Bob and alice in family A and Carl in family B, the rows become A, alice,
                // Bob, B, Carl, at positions 0 to 4.
                for (String key : keys) {
                    // Use family tile item
                    // Add Header

                    items.add(Item.newFamily(key));

                    // sort
                    Collections.sort(map.get(key), new Comparator<Trainer>() {
                        // Names are ordered without regard to case, so "alice" comes before "Bob".
                        @Override
                        public int compare(Trainer o1, Trainer o2) {
                            // ignore case
                            return o1.getName().compareToIgnoreCase(o2.getName());
                        }
                    });

                    for (Trainer t : map.get(key)) {
                        long id = t.getId();
                        String name = t.getName();
                        int code = t.getCode();

                        items.add(Item.newTrainer(name, id, code));
                    }
                }

                // The first trainer row with the kept id becomes the selection again at its new
                // position.
                if (keptId != null) {
                    for (int iter = 0; iter < items.size(); iter++) {
                        Item item = items.get(iter);
                        if (item.type == Item.TYPE_TRAINER && item.id == keptId.longValue()) {
                            selectedIndex = iter;
                            break;
                        }
                    }
                }

                {
                    // The current user's trainer id, or 0 when there is no host.
                    long trainerId = container != null ? container.getCurrentUser().getTrainerId() : 0;
                    // highlight current trainer if found
                    boolean found = false;
                    // This runs after the kept-id step, so when the current trainer is among the
                    // rows, selectedIndex ends up on that trainer's row.
                    for (int iter = 0; iter < items.size() && !found; iter++) {
                        Item item = items.get(iter);
                        if (item.type == Item.TYPE_TRAINER) {
                            if (item.id == trainerId) {
                                selectedIndex = iter;
                                found = true;
                            }
                        }
                    }
                }

            } else {
                // An empty or null list yields a single full-width empty row, so getItem(0) stays
                // valid for the span lookup.
                items.add(Item.newEmpty());
            }

            // refresh
            notifyDataSetChanged();
        }
    }

    /**
     * One grid row; family and empty rows leave id and code at 0, and only trainer rows have a
     * picture URI.
     */
    private static class Item {

        static final int TYPE_TRAINER = 0;
        static final int TYPE_FAMILY = 1;
        static final int TYPE_EMPTY = 2;

        int type;
        String name;
        long id;
        int code;
        String pictureUri;

        static Item newFamily(String name) {
            Item instance = new Item();
            instance.type = TYPE_FAMILY;
            instance.name = name;
            return instance;
        }

        static Item newTrainer(String name, long id, int code) {
            Item instance = new Item();
            instance.type = TYPE_TRAINER;
            instance.name = name;
            instance.id = id;
            instance.code = code;
            instance.pictureUri = "assets://" + "trainer_pics/" + code + "_t.jpg";
            return instance;
        }

        static Item newEmpty() {
            Item instance = new Item();
            instance.type = TYPE_EMPTY;
            return instance;
        }
    }

    private class CustomItemDecoration extends RecyclerView.ItemDecoration {
        private final int defaultHorizontalOffset;
        private final int defaultVerticalOffset;

        CustomItemDecoration() {
            // Offsets are read from dimension resources once, when the decoration is created in
            // onCreateView.
            defaultHorizontalOffset = getResources().getDimensionPixelOffset(R.dimen.trainer_cell_horizontal_offset);
            defaultVerticalOffset = getResources().getDimensionPixelOffset(R.dimen.trainer_cell_vertical_offset);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Every tile, header and empty row gets the same space on all four sides, so the gap
            // between two tiles is twice each offset.
            outRect.top = defaultVerticalOffset;
            outRect.bottom = defaultVerticalOffset;
            outRect.right = defaultHorizontalOffset;
            outRect.left = defaultHorizontalOffset;
        }
    }

    private static class SearchHandler extends Handler {
        static final int WHAT_SEARCH = 0;
        static final int WHAT_CLEAR = 1;

        private final WeakReference<TrainerPairingStep1Fragment> reference;

        /**
         * The no-argument Handler constructor uses the looper of the creating thread, here the
         * main thread in onCreateView, so search runs where views may be changed.
         */
        public SearchHandler(TrainerPairingStep1Fragment target) {
            super();
            // The weak reference keeps pending messages from holding the fragment in memory.
            reference = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            TrainerPairingStep1Fragment target = reference.get();
            // Once the fragment has been collected, a late message is dropped.
            if (target == null) {
                return;
            }

            int what = msg.what;

            switch (what) {
                case WHAT_SEARCH:
                    // msg.obj carries the query text posted by onQueryTextChange.
                    target.search((String) msg.obj);
                    break;
                case WHAT_CLEAR:
                    target.searchInput.clearFocus();
                    break;
                default:

            }
        }
    }

    /**
     * Keys of the state bundle, built by KEY_CREATOR from names scoped to this class.
     */
    private static class Keys {
        static final String SELECTED_INDEX = KEY_CREATOR.key("SELECTED_INDEX");
        static final String TRAINERS = KEY_CREATOR.key("TRAINERS");
    }

    private static class Tags {
        static final String TRAINER_PREVIEW = KEY_CREATOR.tag("TRAINER_PREVIEW");
    }

    /**
     * Keys and Tags are set up only on first use, after the outer class has assigned this field.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(TrainerPairingStep1Fragment.class);

}
