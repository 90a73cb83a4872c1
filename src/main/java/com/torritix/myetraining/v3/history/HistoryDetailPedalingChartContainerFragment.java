/*
 * Hosts three pedaling chart pages in a ViewPager with three dot indicators. ChartAdapter creates
 * each chart fragment the first time its page is requested and caches it in the charts array by
 * page index. refresh then tells every cached chart to reload through showData(). A page-change
 * listener records the selected page and redraws the indicators, and it is removed when the view
 * is destroyed.
 */
package com.torritix.myetraining.v3.history;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.v2.history.HistoryController;

public class HistoryDetailPedalingChartContainerFragment extends Fragment {

    /**
     * The page order is cartesian at 0, polar at 1 and double cartesian at 2. CHART_COUNT sizes
     * the cache and, through it, the adapter's page count.
     */
    public static final int CHART_INDEX_CARTESIAN = 0;
    public static final int CHART_INDEX_CARTESIAN_DOUBLE = 2;
    public static final int CHART_INDEX_POLAR = 1;
    private static final int CHART_COUNT = 3;

    public static HistoryDetailPedalingChartContainerFragment newInstance(PedalingPackageData data){
        HistoryDetailPedalingChartContainerFragment result = new HistoryDetailPedalingChartContainerFragment();

        Bundle arguments = new Bundle();
        result.setArguments(arguments);
        return result;
    }

    /**
     * Reloads every chart created so far. The passed data is not stored in this class.
     */
    public void showData(PedalingPackageData data){
        this.refresh();
    }

    private HistoryController controller;
    /**
     * This cache is indexed by page position. Slots stay null until the adapter first requests
     * that page, so refresh skips pages never built.
     */
    private final HistoryDetailPedalingChartFragment[] charts = new HistoryDetailPedalingChartFragment[CHART_COUNT];
    private ChartAdapter adapter;
    private ViewPager pager;
    private ImageView indicator0;
    private ImageView indicator1;
    private ImageView indicator2;
    /**
     * This starts at 0 and changes only in onPageSelected.
     */
    private int pageIndex;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof  HistoryController){
            this.controller = (HistoryController)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.v2_fragment_history_detail_pedaling_chart_container, container, false);

        // The child fragment manager is used because the chart pages are nested inside this
        // fragment.
        this.adapter = new ChartAdapter(this.getChildFragmentManager());
        this.pager = (ViewPager)result.findViewById(R.id.pager);
        this.pager.addOnPageChangeListener(pageChangeListener);
        this.pager.setAdapter(this.adapter);

        this.indicator0 = result.findViewById(R.id.indicator0);
        this.indicator1 = result.findViewById(R.id.indicator1);
        this.indicator2 = result.findViewById(R.id.indicator2);
        this.pager.setAdapter(this.adapter);
        return result;
    }

    @Override
    public void onDestroyView() {
        // The listener is removed before super so the pager stops calling back into this fragment
        // once its view is gone.
        this.pager.removeOnPageChangeListener(pageChangeListener);
        super.onDestroyView();
    }

    private void refresh(){
        for(HistoryDetailPedalingChartFragment fragment: this.charts) {
            // A null slot means that page has not been requested yet, so it has nothing to reload.
            if(fragment != null) {
                fragment.showData();
            }
        }
    }

    /**
     * The active drawable goes to the indicator matching pageIndex and the inactive one to the
     * other two. For example, pageIndex 2 marks only indicator2 as active.
     */
    private void configurePagerIndicator(){
        Resources resources = this.getResources();
        Drawable selectedDrawable = ResourcesCompat.getDrawable(resources, R.drawable.v2_counter_active, null);
        Drawable unselectedDrawable = ResourcesCompat.getDrawable(resources, R.drawable.v2_counter_inactive, null);
        this.indicator0.setImageDrawable(this.pageIndex == 0 ? selectedDrawable : unselectedDrawable);
        this.indicator1.setImageDrawable(this.pageIndex == 1 ? selectedDrawable : unselectedDrawable);
        this.indicator2.setImageDrawable(this.pageIndex == 2 ? selectedDrawable : unselectedDrawable);
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The new position is stored before the redraw, since configurePagerIndicator reads
            // pageIndex.
            pageIndex = position;
            configurePagerIndicator();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    //----------------------
    // Inner classes
    //----------------------

    public class ChartAdapter extends FragmentStatePagerAdapter {

        public ChartAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // The cached instance is returned when present. For example, position 1 first matches
            // CHART_INDEX_POLAR, creates newInstance(1) and stores it in charts[1], and later
            // calls for 1 reuse it. Positions stay within 0..2 because getCount returns the array
            // length.
            HistoryDetailPedalingChartFragment chart = charts[position];
            if(chart == null){
                // chart type passed to the chart fragment matches the page index
                switch(position){
                    case CHART_INDEX_CARTESIAN:
                        chart = HistoryDetailPedalingChartFragment.newInstance(0);
                        break;

                    case CHART_INDEX_POLAR:
                        chart = HistoryDetailPedalingChartFragment.newInstance(1);
                        break;

                    case CHART_INDEX_CARTESIAN_DOUBLE:
                        chart = HistoryDetailPedalingChartFragment.newInstance(2);
                        break;
                }

                charts[position] = chart;
            }

            return chart;
        }

        @Override
        public int getCount() {
            // This is 3, the length of the charts array sized by CHART_COUNT.
            return charts.length;
        }
    }
}
