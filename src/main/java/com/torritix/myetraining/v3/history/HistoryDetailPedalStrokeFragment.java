/*
 * Shows one pedal-stroke sample of a history record. The view holds its stroke number,
 * previous/next navigation, back and help buttons, and two tabs that swap a child fragment between
 * charts and info. Data and the selected tab come from the creation arguments the first time, or
 * from the bundle saved through StateFragment on recreation. onStart wires the listeners, fills
 * the title and date from the controller's record, updates the fields, and installs the selected
 * tab's child. Clicks become controller events, and showData lets a caller swap in a new sample
 * and forward it to the current child.
 */
package com.torritix.myetraining.v3.history;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.history.HistoryController;

import java.text.DateFormat;

public class HistoryDetailPedalStrokeFragment extends Fragment implements View.OnClickListener {

    /**
     * Names for arguments, the child tag and saved state are all built through this creator scoped
     * to this class.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(HistoryDetailPedalStrokeFragment.class);
    /**
     * This is static and shared by all instances. Every onCreate reassigns it from the current
     * context's date format settings.
     */
    private static DateFormat sDateFormat;

    private static class Arguments {
        public static final String DATA = KEY_CREATOR.argument("DATA");
    }

    private static class Tags {
        /**
         * One tag is used for whichever child occupies R.id.container, so showData can find the
         * current child without knowing which tab is open.
         */
        static final String CONTAINER = KEY_CREATOR.tag("CONTAINER");
    }

    private static class Keys {
        public static final String IS_SHOWING_CHARTS = KEY_CREATOR.key("IS_SHOWING_CHARTS");
        public static final String DATA = KEY_CREATOR.key("DATA");
    }

    public static HistoryDetailPedalStrokeFragment newInstance(PedalingPackageData data){
        Bundle arguments = new Bundle();
        arguments.putParcelable(Arguments.DATA, data);

        HistoryDetailPedalStrokeFragment result = new HistoryDetailPedalStrokeFragment();
        result.setArguments(arguments);
        return result;
    }

    /**
     * This must run only after onCreateView, because updateFields writes to strokeValueView and
     * the buttons. The data is stored before forwarding, so a later tab switch builds its child
     * from the newest sample.
     */
    public void showData(PedalingPackageData data){
        this.data = data;

        updateFields();

        // The lookup is null if no child has been committed yet, and then only the fields update.
        // Because commit() is asynchronous, a child replaced moments earlier may still be the one
        // found.
        Fragment container = this.getChildFragmentManager().findFragmentByTag(Tags.CONTAINER);
        if(container instanceof HistoryDetailPedalingChartContainerFragment){
            ((HistoryDetailPedalingChartContainerFragment) container).showData(this.data);
        }
        else if(container instanceof HistoryDetailPedalingInfoFragment){
            ((HistoryDetailPedalingInfoFragment) container).showData(this.data);
        }
    }

    public boolean isShowingCharts(){
        return this.isShowingCharts;
    }

    private PedalingPackageData data;
    /**
     * This flag is saved with the data, so recreation reopens the same tab. It starts true on
     * first creation.
     */
    private boolean isShowingCharts;
    private HistoryController controller;

    private View chartsButton;
    private View infoButton;
    private TextView strokeValueView;
    private View prevButton;
    private View nextButton;
    private TextView titleView;
    private TextView subtitleView;
    private View backButton;
    private View helpButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments, so a recreated fragment shows the latest sample passed
        // to showData rather than the original argument.
        Bundle savedState = StateFragment.getState(this);
        // getContext() is available here because onAttach has already run.
        sDateFormat = android.text.format.DateFormat.getDateFormat(getContext());

        if(savedState != null){
            this.data = savedState.getParcelable(Keys.DATA);
            this.isShowingCharts = savedState.getBoolean(Keys.IS_SHOWING_CHARTS);
        }
        else{
            this.data = getArguments().getParcelable(Arguments.DATA);
            this.isShowingCharts = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof  HistoryController){
            this.controller = (HistoryController)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are only looked up here. Listeners and content are set in onStart, once the
        // controller and data are in place.
        View result = inflater.inflate(R.layout.v2_fragment_history_detail_pedal_stroke, container, false);

        this.chartsButton = result.findViewById(R.id.stats_button);
        this.infoButton = result.findViewById(R.id.info_button);
        this.strokeValueView = (TextView)result.findViewById(R.id.stroke_value);
        this.prevButton = result.findViewById(R.id.prev_button);
        this.nextButton = result.findViewById(R.id.next_button);
        this.titleView = (TextView)result.findViewById(R.id.fragment_title);
        this.subtitleView = (TextView)result.findViewById(R.id.fragment_subttitle);
        this.backButton = result.findViewById(R.id.back_button);
        this.helpButton = result.findViewById(R.id.help_button);

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle savedState = new Bundle();
        savedState.putBoolean(Keys.IS_SHOWING_CHARTS, this.isShowingCharts);
        savedState.putParcelable(Keys.DATA, this.data);
        StateFragment.saveState(savedState, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are reattached on every start. This fragment handles all six buttons in
        // onClick by view id.
        this.chartsButton.setOnClickListener(this);
        this.infoButton.setOnClickListener(this);
        this.prevButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.helpButton.setOnClickListener(this);

        // The title uses the record's display name and the subtitle its date in the static format.
        // Without a controller or record, both keep their layout text.
        if(this.controller != null){
            HistoryRecord record = this.controller.getRecord();
            if(record != null) {
                String recordName = Utils.getInstance(this.getActivity()).getNameForRecord(record);
                this.titleView.setText(recordName);
                this.subtitleView.setText(sDateFormat.format(record.getDate()));
            }
        }

        this.updateFields();

        // Every start commits a fresh child for the current tab, replacing whatever is under the
        // container tag.
        if(this.isShowingCharts) {
            this.showCharts();
        }
        else{
            this.showInfo();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.stats_button:
                this.showCharts();
                break;

            case R.id.info_button:
                this.showInfo();
                break;

            // Prev and next only send events. The shown sample changes when showData is later
            // called with new data.
            case R.id.prev_button:{
                    if(this.controller != null) {
                        Bundle event = HistoryController.Events.make(HistoryController.Events.CHANGE_PEDAL_STROKE_PREV);
                        this.controller.handleEvent(event);
                    }
                }
                break;

            case R.id.next_button:
                if(this.controller != null) {
                    Bundle event = HistoryController.Events.make(HistoryController.Events.CHANGE_PEDAL_STROKE_NEXT);
                    this.controller.handleEvent(event);
                }
                break;

            // Back and help are also delegated to the controller, and nothing happens here without
            // one.
            case R.id.back_button:
                if(this.controller != null) {
                    Bundle event = HistoryController.Events.make(HistoryController.Events.BACK);
                    this.controller.handleEvent(event);
                }
                break;

            case R.id.help_button:
                if(this.controller != null) {
                    Bundle event = HistoryController.Events.make(HistoryController.Events.HELP_REQUESTED);
                    this.controller.handleEvent(event);
                }
                break;
        }
    }

    private void updateFields(){
        // The raw index is shown, so index 3 shows "#3". Prev is enabled for index > 0. Next is
        // disabled when the index is the last one, the controller's package count minus one. Without a
        // controller, neither button's state changes.
        int dataIndex = data.getIndex();

        this.strokeValueView.setText("#" + dataIndex);

        if(this.controller != null){
            int dataCount = this.controller.getPedalingPackageData().size();
            this.prevButton.setEnabled(dataIndex > 0);
            // With 5 packages and index 4, the check 4 < 4 is false, so Next is disabled while
            // Prev stays enabled. At index 0 only Next is enabled.
            this.nextButton.setEnabled(dataIndex < dataCount - 1);
        }
    }

    private void showCharts(){
        // The flag is set before the transaction so a save that follows records the tab the user
        // picked.
        this.isShowingCharts = true;

        // replace() under the same tag keeps a single child in the container, which is what
        // showData relies on.
        HistoryDetailPedalingChartContainerFragment fragment = HistoryDetailPedalingChartContainerFragment.newInstance(this.data);
        this.getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, Tags.CONTAINER)
                .commit();

        // The charts tab gets the selected color and the info tab the unselected one. showInfo
        // reverses the pair.
        this.infoButton.setBackgroundColor(ResourcesCompat.getColor(this.getResources(), R.color.history_tab_unselected, null));
        this.chartsButton.setBackgroundColor(ResourcesCompat.getColor(this.getResources(), R.color.history_tab_selected, null));
    }

    private void showInfo(){
        this.isShowingCharts = false;

        // The info child is built from the current data, so switching tabs never shows an older
        // sample.
        HistoryDetailPedalingInfoFragment fragment = HistoryDetailPedalingInfoFragment.newInstance(this.data);
        this.getChildFragmentManager().beginTransaction().replace(R.id.container, fragment, Tags.CONTAINER).commit();

        this.infoButton.setBackgroundColor(ResourcesCompat.getColor(this.getResources(), R.color.history_tab_selected, null));
        this.chartsButton.setBackgroundColor(ResourcesCompat.getColor(this.getResources(), R.color.history_tab_unselected, null));
    }

}
