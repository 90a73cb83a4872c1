/*
 * Shows one stored ride record as a grid of tiles in a RecyclerView: an optional map, a
 * three-value summary, metric tiles and heart-rate-zone percentages. Every value comes from the
 * host's HistoryController, which supplies the record, samples, zones, parameters and map points.
 * The adapter builds its item list once, in its constructor, choosing tiles by record type, and
 * then reads the controller again each time it binds a tile. A GridLayoutManager stretches map,
 * summary and header tiles across all columns, while CustomItemDecoration spaces the one-column
 * tiles by the column each falls in. onAttach must find the controller before onCreateView creates
 * the adapter, otherwise the list stays empty.
 */
package com.torritix.myetraining.v2.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.driver.calculators.CaloriesCalculator;
import com.torritix.myetraining.driver.calculators.NormalizedPowerCalculator;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.RidePoint;
import com.torritix.myetraining.evaluator.ConconiTestEvaluator;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings({"WeakerAccess", "unused"})
public class HistoryDetailInfoFragment extends Fragment
{
    // Set only in onAttach, and only when the host context implements HistoryController. While it
    // is null the adapter builds no items and binds nothing.
    private HistoryController container;
    // Created in onCreateView. The span lookup and the item decoration both read view types from
    // it, so it must exist before the RecyclerView lays out.
    private HistoryDetailAdapter adapter;
    // A UTC calendar turns a duration in seconds into a time of day that can then be formatted.
    // UTC has no daylight-saving gaps, so the seconds map one-to-one onto the clock. The formatter
    // is switched to the same zone before each use.
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // "HH" is the 0-23 hour field, so durations up to 24 hours show in full: 12 h 5 min shows as
    // 12:05:00.
    private final DateFormat hourMinSecFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    // Prints at most one fraction digit and drops trailing zeros: 12.0 gives "12" and 12.34 gives
    // "12.3".
    private final DecimalFormat _1digitFormat = new DecimalFormat("#.#");
    // At most two fraction digits, so 3.5714 gives "3.57". Used for ratio tiles.
    private final DecimalFormat _2digitFormat = new DecimalFormat("#.##");
    // At most five fraction digits. Used for the vox-weight and training stress score tiles.
    private final DecimalFormat _5digitFormat = new DecimalFormat("#.#####");

    // Fragments are re-created by the framework through a public no-argument constructor.
    public HistoryDetailInfoFragment()
    {
        super();
    }

    // Takes no arguments because the fragment reads all its data from the host controller, not
    // from an arguments bundle.
    public static HistoryDetailInfoFragment newInstance()
    {
        return new HistoryDetailInfoFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // A host that does not implement the interface leaves container null, and the screen then
        // shows no tiles.
        if (context instanceof HistoryController)
        {
            this.container = (HistoryController)context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.v2_fragment_history_detail_info, container, false);
        RecyclerView recycler = view.findViewById(R.id.recycler);
        adapter = new HistoryDetailAdapter();
        // The column count comes from an integer resource, so it can differ by resource qualifier.
        // The lookup and the decoration below both depend on it.
        int spanCount = getResources().getInteger(R.integer.history_detail_column_count);
        GridLayoutManager layout = new GridLayoutManager(getActivity(), spanCount);
        // Map, summary and header tiles fill a whole row, and every other tile takes one column.
        // With two columns, the summary takes row one and the metric tiles then pair up two to a
        // row.
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // Looks up the type in the adapter's item list, so the lookup agrees with the
                // adapter at every position.
                int type = adapter.getItemViewType(position);
                int spanSize;
                if (type == Item.TYPE_MAP || type == Item.TYPE_SUMMARY || type == Item.TYPE_HEADER)
                {
                    spanSize = spanCount;
                }
                else
                {
                    spanSize = 1;
                }

                return spanSize;
            }
        });
        // The decoration gets the same span count so that its column arithmetic matches the
        // grid's.
        recycler.addItemDecoration(new CustomItemDecoration(spanCount));
        recycler.setLayoutManager(layout);
        recycler.setAdapter(adapter);

        return view;
    }

    /**
     * Determine a bounding rectangle from the given map points.
     *
     * @param mapPoints points to iterate.
     *
     * @return bounding rectangle (or {@code null} if {@code mapPoints} is null or empty).
     */
    private LatLng[] determineBoundingRectangle(List<RidePoint> mapPoints)
    {
        // Scans the points once for the extreme latitudes and longitudes. For (45.1, 7.6) and
        // (45.3, 7.4) it returns {(45.3, 7.6), (45.1, 7.4)}: index 0 is the north-east corner and
        // index 1 the south-west.
        LatLng[] rectangle = null;

        if ((mapPoints != null) && !mapPoints.isEmpty())
        {
            // Seeding the min and max from a real point means the result is always made of actual
            // coordinates. The loop then visits this first point again, which changes nothing.
            RidePoint startPoint = mapPoints.iterator().next();
            double minLatitude = startPoint.getLatitude();
            double maxLatitude = startPoint.getLatitude();
            double minLongitude = startPoint.getLongitude();
            double maxLongitude = startPoint.getLongitude();

            for (RidePoint point : mapPoints)
            {
                double latitude = point.getLatitude();
                double longitude = point.getLongitude();

                maxLatitude = Math.max(maxLatitude, latitude);
                minLatitude = Math.min(minLatitude, latitude);
                maxLongitude = Math.max(maxLongitude, longitude);
                minLongitude = Math.min(minLongitude, longitude);
            }

            rectangle = new LatLng[2];
            rectangle[0] = new LatLng(maxLatitude, maxLongitude);
            rectangle[1] = new LatLng(minLatitude, minLongitude);
        }

        return rectangle;
    }

    // Holds the ordered tile list that the grid shows, top to bottom. Each Item carries a layout
    // type plus a metric code or zone index, and onBindViewHolder turns that pair into text.
    private class HistoryDetailAdapter extends RecyclerView.Adapter<HistoryDetailViewHolder>
    {
        private final List<Item> items = new ArrayList<>();

        public HistoryDetailAdapter()
        {
            super();

            // The whole list is built here, once. A later change to the record's type does not add
            // or remove tiles.
            if (container != null)
            {
                HistoryRecord record = container.getRecord();
                // NONE (-1) makes buildItemsGeneral skip the program-type tile. Only type 2
                // records replace it with their own program type.
                int programType = Values.NONE;

                if (record != null)
                {
                    // Conconi test
                    if (record.getType() == 4)
                    {
                        // Evaluation runs here, in the constructor, before any tile is bound. The
                        // samples are handed over before evaluate is called.
                        ConconiTestEvaluator evaluator = new ConconiTestEvaluator(record, container.getCurrentUser(), getActivity());
                        evaluator.setSamples(container.getSamples());
                        evaluator.evaluate();
                    }

                    // The map tile is added first, only for types 3 and 6. The decoration repeats
                    // this same type test to know that one more full-width item sits before the
                    // grid.
                    if ((record.getType() == 3) || (record.getType() == 6))
                    {
                        items.add(new Item(Item.TYPE_MAP, Values.NONE));
                    }
                }

                // The summary tile is added whenever a controller exists, even if the record is
                // null. In that case bind leaves it untouched.
                items.add(new Item(Item.TYPE_SUMMARY, Values.NONE));

                if (record != null)
                {
                    // Types 5, 8, 4 and 7 each get their own tile set. Every other type falls
                    // through to the general set.
                    if (record.getType() == 5)
                    {
                        buildItemsForTrainingTest();
                    }
                    else if (record.getType() == 8)
                    {
                        buildItemsForFtpTest();
                    }
                    else if (record.getType() == 4)
                    {
                        buildItemsForConconi();
                    }
                    else if (record.getType() == 7)
                    {
                        buildItemsForPedaling();
                    }
                    else
                    {
                        if (record.getType() == 2)
                        {
                            programType = record.getProgramType();
                        }

                        buildItemsGeneral(programType);
                    }
                }

                // Heart-rate-zone tiles come last for every record type, and are added even when
                // the record is null.
                buildItemsForHrZones();
            }
        }

        /**
         * Adds a header and then one tile per zone. Each tile stores its zone's index into
         * container.getHrZones(), so that list's order must stay the same from building to
         * binding; bind checks the index against the current size.
         */
        private void buildItemsForHrZones()
        {
            List<HistoryRecord.HrZone> hrZones = null;

            if (container != null)
            {
                hrZones = container.getHrZones();
            }

            if ((hrZones != null) && !hrZones.isEmpty())
            {
                Item headerItem = new Item(Item.TYPE_HEADER, Values.NONE);
                headerItem.title = getString(R.string.hr_zones);
                items.add(headerItem);

                for (int ii = 0; ii < hrZones.size(); ii++)
                {
                    Item item = new Item(Item.TYPE_HR_ZONE, ii);
                    items.add(item);
                }
            }
        }

        /**
         * Eight single-value tiles, in display order.
         */
        private void buildItemsForConconi()
        {
            items.add(new Item(Item.TYPE_SINGLE, Values.CADENCE));
            items.add(new Item(Item.TYPE_SINGLE, Values.SPEED));
            items.add(new Item(Item.TYPE_SINGLE, Values.MAX_HR));
            items.add(new Item(Item.TYPE_SINGLE, Values.MAX_POWER));
            items.add(new Item(Item.TYPE_SINGLE, Values.MAX_ANAEROBIC_POWER));
            items.add(new Item(Item.TYPE_SINGLE, Values.TRAINING_STRESS_SCORE));
            items.add(new Item(Item.TYPE_SINGLE, Values.CALORIES));
            items.add(new Item(Item.TYPE_SINGLE, Values.DIFFICULTY_COEFFICIENT));
        }

        /**
         * Nineteen single-value tiles, all one column wide.
         */
        private void buildItemsForTrainingTest()
        {
            items.add(new Item(Item.TYPE_SINGLE, Values.SCORE));
            items.add(new Item(Item.TYPE_SINGLE, Values.INITIAL_POWER));
            items.add(new Item(Item.TYPE_SINGLE, Values.CRITICAL_POWER));
            items.add(new Item(Item.TYPE_SINGLE, Values.THRESHOLD_POWER));
            items.add(new Item(Item.TYPE_SINGLE, Values.MAX_POWER));
            items.add(new Item(Item.TYPE_SINGLE, Values.CRITICAL_POWER_WEIGHT));
            items.add(new Item(Item.TYPE_SINGLE, Values.MAX_VOX));
            items.add(new Item(Item.TYPE_SINGLE, Values.VOX_WEIGHT));
            items.add(new Item(Item.TYPE_SINGLE, Values.INITIAL_HR));
            items.add(new Item(Item.TYPE_SINGLE, Values.CRITICAL_HR));
            items.add(new Item(Item.TYPE_SINGLE, Values.THRESHOLD_HR));
            items.add(new Item(Item.TYPE_SINGLE, Values.MAX_HR));
            items.add(new Item(Item.TYPE_SINGLE, Values.TARGET_HR));
            items.add(new Item(Item.TYPE_SINGLE, Values.CRITICAL_POWER_THRESHOLD_HR));
            items.add(new Item(Item.TYPE_SINGLE, Values.THRESHOLD_VOX));
            items.add(new Item(Item.TYPE_SINGLE, Values.THRESHOLD_VOX_WEIGHT));
            items.add(new Item(Item.TYPE_SINGLE, Values.TRAINING_STRESS_SCORE));
            items.add(new Item(Item.TYPE_SINGLE, Values.CALORIES));
            items.add(new Item(Item.TYPE_SINGLE, Values.DIFFICULTY_COEFFICIENT));
        }

        /**
         * A program-type tile is added only for a code of 0 or more, so NONE skips it. Four
         * average/maximum tiles follow, then three single tiles. An FTP tile is appended when the
         * program type is 5.
         */
        private void buildItemsGeneral(int programType)
        {
            if (programType >= 0)
            {
                items.add(new Item(Item.TYPE_SINGLE, Values.PROGRAM_TYPE));
            }

            items.add(new Item(Item.TYPE_AVG_MAX, Values.SPEED));
            items.add(new Item(Item.TYPE_AVG_MAX, Values.POWER));
            items.add(new Item(Item.TYPE_AVG_MAX, Values.CADENCE));
            items.add(new Item(Item.TYPE_AVG_MAX, Values.HR));
            items.add(new Item(Item.TYPE_SINGLE, Values.TRAINING_STRESS_SCORE));
            items.add(new Item(Item.TYPE_SINGLE, Values.CALORIES));
            items.add(new Item(Item.TYPE_SINGLE, Values.DIFFICULTY_COEFFICIENT));

            if (programType == 5)
            {
                items.add(new Item(Item.TYPE_SINGLE, Values.FTP));
            }
        }

        /**
         * The same tiles as the general set without the program-type tile, always ending with FTP.
         */
        private void buildItemsForFtpTest()
        {
            items.add(new Item(Item.TYPE_AVG_MAX, Values.SPEED));
            items.add(new Item(Item.TYPE_AVG_MAX, Values.POWER));
            items.add(new Item(Item.TYPE_AVG_MAX, Values.CADENCE));
            items.add(new Item(Item.TYPE_AVG_MAX, Values.HR));
            items.add(new Item(Item.TYPE_SINGLE, Values.TRAINING_STRESS_SCORE));
            items.add(new Item(Item.TYPE_SINGLE, Values.CALORIES));
            items.add(new Item(Item.TYPE_SINGLE, Values.DIFFICULTY_COEFFICIENT));
            items.add(new Item(Item.TYPE_SINGLE, Values.FTP));
        }

        /**
         * Four single tiles. Bind always shows the no-value text for the uniformity tile.
         */
        private void buildItemsForPedaling()
        {
            items.add(new Item(Item.TYPE_SINGLE, Values.CADENCE));
            items.add(new Item(Item.TYPE_SINGLE, Values.SPEED));
            items.add(new Item(Item.TYPE_SINGLE, Values.HR));
            items.add(new Item(Item.TYPE_SINGLE, Values.UNIFORMITY));
        }

        /**
         * viewType is the Item.TYPE_ constant returned by getItemViewType. Single and
         * heart-rate-zone tiles share one layout, and the holder looks up views to match that
         * type.
         */
        @Override
        public HistoryDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflates with the fragment's context, not the parent's.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = null;

            switch (viewType)
            {
                case Item.TYPE_MAP:
                    view = inflater.inflate(R.layout.v2_tile_history_detail_map_item, parent, false);
                    break;

                case Item.TYPE_SUMMARY:
                    view = inflater.inflate(R.layout.v2_tile_history_detail_summary_item, parent, false);
                    break;

                case Item.TYPE_AVG_MAX:
                    view = inflater.inflate(R.layout.v2_tile_history_detail_avg_max_item, parent, false);
                    break;

                case Item.TYPE_SINGLE:
                case Item.TYPE_HR_ZONE:
                    view = inflater.inflate(R.layout.v2_tile_history_detail_single_item, parent, false);
                    break;

                case Item.TYPE_HEADER:
                    view = inflater.inflate(R.layout.v2_tile_history_detail_info_header_item, parent, false);
                    break;
            }

            return new HistoryDetailViewHolder(view, viewType);
        }

        /**
         * Returning the Item type keeps recycled holders separate per layout. A summary holder is
         * therefore never rebound as a single tile.
         */
        @Override
        public int getItemViewType(int position)
        {
            return items.get(position).type;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        /**
         * Nothing is written unless both controller and record exist. The item's type picks the
         * branch, and for metric tiles its value code picks the metric. Values are read from the
         * record again on every bind.
         */
        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(HistoryDetailViewHolder holder, int position)
        {
            if ((container != null) && (container.getRecord() != null))
            {
                HistoryRecord record = container.getRecord();
                Item item = items.get(position);

                // A map that is not ready yet is skipped here; onMapReady configures it when it
                // arrives.
                if ((item.type == Item.TYPE_MAP) && (holder.googleMap != null))
                {
                    holder.configureMap();
                }
                else if (item.type == Item.TYPE_SUMMARY)
                {
                    // For type 7 the three summary slots show minimum, average and maximum power.
                    if (record.getType() == 7)
                    {
                        holder.summary0View.setText(_1digitFormat.format(record.getMinPower()));
                        double averagePower = record.getAveragePower();
                        List<HistoryRecord.Sample> samples = container.getSamples();

                        // A stored average of 0 is replaced by the mean of the sample powers: 100,
                        // 200 and 300 give 200. The non-empty check keeps count above zero.
                        if ((averagePower == 0) && (samples != null) && !samples.isEmpty())
                        {
                            double sum = 0.0D;
                            int count = 0;

                            for (HistoryRecord.Sample sample : samples)
                            {
                                sum += sample.getPower();
                                ++count;
                            }

                            averagePower = sum / count;
                        }

                        holder.summary1View.setText(_1digitFormat.format(averagePower));
                        holder.summary2View.setText(_1digitFormat.format(record.getMaxPower()));
                        // The colour is reset because a recycled holder may carry the red set by
                        // the no-vote branch below.
                        holder.summary2View.setTextColor(Color.WHITE);

                        holder.summary0Label.setText(R.string.min);
                        holder.summary1Label.setText(R.string.average_f);
                        holder.summary2Label.setText(R.string.max);
                    }
                    else if (record.getType() != 4)
                    {
                        // The time of day is set to midnight and the duration is then written into
                        // SECOND. The lenient Calendar carries the overflow into minutes and
                        // hours, so 3725 s becomes 01:02:05. The date is never shown, so 90000 s
                        // shows as 01:00:00.
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.set(Calendar.SECOND, record.getDuration());
                        hourMinSecFormat.setTimeZone(calendar.getTimeZone());
                        holder.summary0View.setText(hourMinSecFormat.format(calendar.getTime()));
                        // Dividing by 1000 gives kilometres, so the record's distance is in
                        // metres: 12345 shows as "12.3".
                        double distanceKm = record.getDistance() / 1000.0D;
                        holder.summary1View.setText(_1digitFormat.format(distanceKm));
                        double speed = record.getAverageSpeed();
                        holder.summary2View.setText(_1digitFormat.format(speed));
                        holder.summary2View.setTextColor(Color.WHITE);

                        holder.summary0Label.setText(R.string.duration);
                        holder.summary1Label.setText(R.string.distance_in_km);

                        if (container != null)
                        {
                            Parameters parameters = container.getParameters();

                            // In miles mode both distance and speed are converted. Only the
                            // distance label changes; the speed label stays speed_short.
                            if (parameters.getDistanceUnits() == Constants.DistanceUnits.MILES)
                            {
                                holder.summary1Label.setText(R.string.distance_in_miles);
                                holder.summary1View.setText(_1digitFormat.format(Converters.convertKilometersToMiles(distanceKm)));
                                holder.summary2View.setText(_1digitFormat.format(Converters.convertKilometersToMiles(speed)));
                            }
                        }

                        holder.summary2Label.setText(getString(R.string.speed_short));
                    }
                    else
                    {
                        // Type 4 summary. A vote of zero or less puts the no-value text in all
                        // three slots and colours the third one red.
                        if (record.getVote() <= 0.0D)
                        {
                            holder.summary0View.setText(R.string.no_value);
                            holder.summary1View.setText(R.string.no_value);
                            holder.summary2View.setText(R.string.no_value);
                            holder.summary2View.setTextColor(getResources().getColor(R.color.met_red));
                        }
                        else
                        {
                            // The same duration, distance and speed values as the general branch,
                            // plus a speed label that names its unit.
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            calendar.set(Calendar.SECOND, record.getDuration());
                            hourMinSecFormat.setTimeZone(calendar.getTimeZone());
                            holder.summary0View.setText(hourMinSecFormat.format(calendar.getTime()));
                            double distanceKm = record.getDistance() / 1000.0D;
                            holder.summary1View.setText(_1digitFormat.format(distanceKm));
                            double speed = record.getAverageSpeed();
                            holder.summary2View.setText(_1digitFormat.format(speed));
                            holder.summary2View.setTextColor(Color.WHITE);

                            if (container != null)
                            {
                                Parameters parameters = container.getParameters();

                                if (parameters.getDistanceUnits() == Constants.DistanceUnits.MILES)
                                {
                                    holder.summary1Label.setText(R.string.distance_in_miles);
                                    holder.summary1View.setText(_1digitFormat.format(Converters.convertKilometersToMiles(distanceKm)));
                                }
                            }

                            // The unit is added to the label text, since the value is written as a
                            // bare number.
                            holder.summary2Label.setText(getString(R.string.speed) + " (" + getString(R.string.unit_km) + ")");

                            if (container != null)
                            {
                                Parameters parameters = container.getParameters();

                                if (parameters.getDistanceUnits() == Constants.DistanceUnits.MILES)
                                {
                                    holder.summary2Label.setText(getString(R.string.speed) + " (" + getString(R.string.unit_miles) + ")");
                                    holder.summary2View.setText(_1digitFormat.format(Converters.convertKilometersToMiles(record.getAverageSpeed())));
                                }
                            }
                        }

                        // These three labels are set after both vote branches, so they replace any
                        // label set inside the branch above.
                        holder.summary0Label.setText(getString(R.string.power) + " (" + getString(R.string.unit_watt) + ")");
                        holder.summary1Label.setText(getString(R.string.hr) + " (" + getString(R.string.unit_bpm) + ")");
                        holder.summary2Label.setText(R.string.vote);
                    }
                }
                else if (item.type == Item.TYPE_HEADER)
                {
                    // Header text comes from the title stored on the Item when the list was built.
                    holder.labelView.setText(item.title);
                }
                else if (item.type == Item.TYPE_HR_ZONE)
                {
                    // Shows the share of samples that fell in the zone. With 30 of 120 samples the
                    // tile reads "25%". The counter is read into a double so the division is not
                    // integer division.
                    HistoryRecord.HrZone hrZone = null;

                    List<HistoryRecord.HrZone> hrZones = null;
                    int zoneIdx = item.value;
                    int sampleCount = 0;

                    if (container != null)
                    {
                        hrZones = container.getHrZones();

                        if (container.getSamples() != null)
                        {
                            sampleCount = container.getSamples().size();
                        }
                    }

                    // A stale or negative index leaves hrZone null, and the tile is then left as
                    // it is.
                    if ((hrZones != null) && (zoneIdx >= 0) && (zoneIdx < hrZones.size()))
                    {
                        hrZone = hrZones.get(zoneIdx);
                    }

                    if (hrZone != null)
                    {
                        String label = hrZone.getName();
                        holder.labelView.setText(label);

                        // With no samples the percentage is undefined, so the placeholder is shown
                        // instead of dividing by zero.
                        if (sampleCount == 0)
                        {
                            holder.valueView.setText(R.string.no_value);
                        }
                        else
                        {
                            // The counters array is indexed by the same zone index as
                            // getHrZones().
                            double count = container.getHrZoneCounters()[zoneIdx];
                            double value = (count / sampleCount) * 100.0D;
                            String valueStr = _1digitFormat.format(value) + "%";
                            holder.valueView.setText(valueStr);
                        }
                    }
                }
                else
                {
                    // The same value code can appear as an average/maximum tile or as a single
                    // tile. The item type decides which views are written, because each holder
                    // type looks up only its own views.
                    if (item.value == Values.SPEED)
                    {
                        holder.labelView.setText(R.string.speed);

                        // Both values are in kilometres per hour unless the parameters ask for
                        // miles, in which case both are converted.
                        if (item.type == Item.TYPE_AVG_MAX)
                        {
                            double maxSpeed = record.getMaxSpeed();
                            double speed = record.getAverageSpeed();

                            if (container != null)
                            {
                                Parameters parameters = container.getParameters();

                                if (parameters.getDistanceUnits() == Constants.DistanceUnits.MILES)
                                {
                                    maxSpeed = Converters.convertKilometersToMiles(maxSpeed);
                                    speed = Converters.convertKilometersToMiles(speed);
                                }
                            }

                            holder.maxValueView.setText(_1digitFormat.format(maxSpeed));
                            holder.avgValueView.setText(_1digitFormat.format(speed));
                        }
                        else
                        {
                            // A single speed tile reads the record's plain speed, not the average
                            // or maximum.
                            double value = record.getSpeed();

                            if ((container != null) && (container.getParameters().getDistanceUnits() == Constants.DistanceUnits.MILES))
                            {
                                value = Converters.convertKilometersToMiles(value);
                            }

                            holder.valueView.setText(_1digitFormat.format(value));
                        }
                    }
                    else if (item.value == Values.POWER)
                    {
                        holder.labelView.setText(R.string.power);

                        if (item.type == Item.TYPE_AVG_MAX)
                        {
                            // Maximum power is written as a whole number. The average uses the
                            // same zero fallback as the type 7 summary.
                            holder.maxValueView.setText(String.format(Locale.getDefault(), "%d", record.getMaxPower()));
                            double averagePower = record.getAveragePower();
                            List<HistoryRecord.Sample> samples = container.getSamples();

                            if ((averagePower == 0) && (samples != null) && !samples.isEmpty())
                            {
                                double sum = 0.0D;
                                int count = 0;

                                for (HistoryRecord.Sample sample : samples)
                                {
                                    sum += sample.getPower();
                                    ++count;
                                }

                                averagePower = sum / count;
                            }

                            holder.avgValueView.setText(_1digitFormat.format(averagePower));
                        }
                        else
                        {
                            holder.valueView.setText(String.format(Locale.getDefault(), "%d", record.getPower()));
                        }
                    }
                    else if (item.value == Values.CADENCE)
                    {
                        holder.labelView.setText(R.string.cadence);

                        if (item.type == Item.TYPE_AVG_MAX)
                        {
                            holder.maxValueView.setText(String.format(Locale.getDefault(), "%d", record.getMaxCadence()));
                            holder.avgValueView.setText(_1digitFormat.format(record.getAverageCadence()));
                        }
                        else
                        {
                            holder.valueView.setText(String.format(Locale.getDefault(), "%d", record.getCadence()));
                        }
                    }
                    else if (item.value == Values.HR)
                    {
                        holder.labelView.setText(R.string.hr);

                        if (item.type == Item.TYPE_AVG_MAX)
                        {
                            holder.maxValueView.setText(String.format(Locale.getDefault(), "%d", record.getMaxHeartRate()));
                            holder.avgValueView.setText(_1digitFormat.format(record.getAverageHeartRate()));
                        }
                        else
                        {
                            holder.valueView.setText(String.format(Locale.getDefault(), "%d", record.getHeartRate()));
                        }
                    }
                    else if (item.value == Values.SCORE)
                    {
                        // For type 4 the score tile shows the vote with one decimal in the default
                        // locale: 7.25 gives "7.3". For type 5 the biker category is mapped to a
                        // class description. Other types leave the tile unchanged.
                        double value = record.getBikerCategory();

                        if (record.getType() == 4)
                        {
                            holder.labelView.setText(R.string.vote);
                            holder.valueView.setText(String.format(Locale.getDefault(), "%.1f", record.getVote()));
                        }
                        else if (record.getType() == 5)
                        {
                            holder.labelView.setText(R.string.cyclist_class);
                            String descr = Utils.getInstance(getActivity()).getCyclistClass(value);
                            holder.valueView.setText(descr);
                        }
                    }
                    else if (item.value == Values.MAX_HR)
                    {
                        holder.labelView.setText(R.string.max_hr);
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", record.getMaxHeartRate()));
                    }
                    else if (item.value == Values.MAX_POWER)
                    {
                        holder.labelView.setText(R.string.max_power);
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", record.getMaxPower()));
                    }
                    else if (item.value == Values.INITIAL_POWER)
                    {
                        holder.labelView.setText(R.string.initial_power);
                        // Math.round on a double returns a long, which "%d" accepts.
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", Math.round(record.getInitialPower())));
                    }
                    else if (item.value == Values.CRITICAL_POWER)
                    {
                        holder.labelView.setText(R.string.critical_power);
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", Math.round(record.getCriticalPower())));
                    }
                    else if (item.value == Values.THRESHOLD_POWER)
                    {
                        holder.labelView.setText(R.string.thresold_power);
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", Math.round(record.getThresholdPower())));
                    }
                    else if (item.value == Values.CRITICAL_POWER_WEIGHT)
                    {
                        holder.labelView.setText(R.string.critical_power_weight);
                        // Critical power per unit of weight: 250 over 70 gives "3.57".
                        holder.valueView.setText(_2digitFormat.format(record.getCriticalPower() / record.getWeight()));
                    }
                    else if (item.value == Values.MAX_VOX)
                    {
                        holder.labelView.setText(R.string.max_vox);
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", Math.round(record.getMaxVox())));
                    }
                    else if (item.value == Values.VOX_WEIGHT)
                    {
                        holder.labelView.setText(R.string.vox_weight);
                        // Up to five decimals, so small values still show digits.
                        holder.valueView.setText(_5digitFormat.format(record.getMaxVoxWeight()));
                    }
                    else if (item.value == Values.INITIAL_HR)
                    {
                        holder.labelView.setText(R.string.initial_hr);
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", Math.round(record.getInitialHeartRate())));
                    }
                    else if (item.value == Values.CRITICAL_HR)
                    {
                        holder.labelView.setText(R.string.critical_hr);
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", Math.round(record.getCriticalHeartRate())));
                    }
                    else if (item.value == Values.THRESHOLD_HR)
                    {
                        holder.labelView.setText(R.string.thresold_hr);
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", Math.round(record.getThresholdHeartRate())));
                    }
                    else if (item.value == Values.TARGET_HR)
                    {
                        holder.labelView.setText(R.string.target_hr);
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", Math.round(record.getTargetHeartRate())));
                    }
                    else if (item.value == Values.CRITICAL_POWER_THRESHOLD_HR)
                    {
                        holder.labelView.setText(R.string.critical_power_thresold_hr);
                        // Critical power divided by threshold heart rate: 250 over 160 gives
                        // "1.56".
                        holder.valueView.setText(_2digitFormat.format(record.getCriticalPower() / record.getThresholdHeartRate()));
                    }
                    else if (item.value == Values.THRESHOLD_VOX)
                    {
                        holder.labelView.setText(R.string.thresold_vox);
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", Math.round(record.getThresholdVox())));
                    }
                    else if (item.value == Values.THRESHOLD_VOX_WEIGHT)
                    {
                        holder.labelView.setText(R.string.thresold_vox_weight);
                        holder.valueView.setText(_5digitFormat.format(record.getThresholdVoxWeight()));
                    }
                    else if (item.value == Values.MAX_ANAEROBIC_POWER)
                    {
                        holder.labelView.setText(R.string.max_anaerobic_power);
                        holder.valueView.setText(_1digitFormat.format(record.getMaxAnaerobicPower()));
                    }
                    else if (item.value == Values.UNIFORMITY)
                    {
                        holder.labelView.setText(R.string.uniformity);
                        // This tile always shows the no-value placeholder.
                        holder.valueView.setText(R.string.no_value);
                    }
                    else if (item.value == Values.PROGRAM_TYPE)
                    {
                        // Codes 0 to 5 map to a pair of labels. The starting string equals case 0,
                        // so any other code also shows power / time.
                        holder.labelView.setText(R.string.program_types);
                        int programType = record.getProgramType();
                        String resString = getString(R.string.power) + " / " + getString(R.string.time);

                        switch (programType)
                        {
                            case 0:
                                resString = getString(R.string.power) + " / " + getString(R.string.time);
                                break;

                            case 1:
                                resString = getString(R.string.power) + " / " + getString(R.string.distance);
                                break;

                            case 2:
                                resString = getString(R.string.altimetry) + " / " + getString(R.string.distance);
                                break;

                            case 3:
                                resString = getString(R.string.slope) + " / " + getString(R.string.time);
                                break;

                            case 4:
                                resString = getString(R.string.slope) + " / " + getString(R.string.distance);
                                break;

                            case 5:
                                resString = getString(R.string.ftp) + " / " + getString(R.string.time);
                                break;
                        }

                        holder.valueView.setText(resString);
                    }
                    else if (item.value == Values.FTP)
                    {
                        holder.labelView.setText(R.string.ftp);
                        // FTP is rounded and shown as a whole number.
                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", Math.round(record.getFtp())));
                    }
                    else if (item.value == Values.CALORIES)
                    {
                        holder.labelView.setText(R.string.calories);
                        // A stored value of 0 triggers a recount. A calculator built from the user
                        // parameters is fed each sample's power, and the tile shows whatever the
                        // last call returned. With no samples the value stays 0.
                        int calories = record.getCalories();

                        if (calories == 0)
                        {
                            List<HistoryRecord.Sample> samples = new ArrayList<>();

                            if (container != null)
                            {
                                if (container.getSamples() != null)
                                {
                                    samples = container.getSamples();
                                }

                                Parameters parameters = container.getParameters();
                                CaloriesCalculator caloriesCalculator = CaloriesCalculator.Factory.INSTANCE.newInstance(parameters);

                                for (HistoryRecord.Sample sample : samples)
                                {
                                    calories = caloriesCalculator.calculateCalories(sample.getPower());
                                }
                            }
                        }

                        holder.valueView.setText(String.format(Locale.getDefault(), "%d", calories));
                    }
                    else if (item.value == Values.DIFFICULTY_COEFFICIENT)
                    {
                        // Averages the samples' difficulty coefficients: 3, 4 and 4 give 11/3,
                        // shown as "3.7". With no samples, (double) 0 / 0 is NaN, and NaN fails
                        // the greater-than-zero test, so the placeholder appears.
                        List<HistoryRecord.Sample> samples = new ArrayList<>();

                        if (container != null)
                        {
                            if (container.getSamples() != null)
                            {
                                samples = container.getSamples();
                            }
                        }

                        int sum = 0;
                        int count = 0;

                        for (HistoryRecord.Sample sample : samples)
                        {
                            sum += sample.getDifficultyCoefficient();
                            ++count;
                        }

                        double value = (double) sum / count;
                        holder.labelView.setText(R.string.difficulty_coefficient);

                        if (value > 0.0D)
                        {
                            holder.valueView.setText(_1digitFormat.format(value));
                        }
                        else
                        {
                            holder.valueView.setText(R.string.no_value);
                        }
                    }
                    else if (item.value == Values.TRAINING_STRESS_SCORE)
                    {
                        // A stored normalized power of 0 triggers a recount through a calculator
                        // fed each sample's power. The value from the last call is used, and it
                        // stays 0 when there are no samples.
                        int duration = record.getDuration();
                        double normalizedPower = record.getNormalizedPower();

                        if (normalizedPower == 0.0D)
                        {
                            NormalizedPowerCalculator calculator = NormalizedPowerCalculator.Factory.INSTANCE.newInstance();
                            List<HistoryRecord.Sample> samples = new ArrayList<>();

                            if (container != null)
                            {
                                if (container.getSamples() != null)
                                {
                                    samples = container.getSamples();
                                }

                                for (HistoryRecord.Sample sample : samples)
                                {
                                    normalizedPower = calculator.addPowerValue(sample.getPower());
                                }
                            }
                        }

                        // Example: 3600 s at NP 200 with FTP 250 gives an intensity of 0.8, so
                        // 3600 × 200 × 0.8 / (250 × 3600) × 100 = 64, shown as "64".
                        int ftp = record.getFtp();

                        // TSS = (sec x NP x IF) / (FTP x 3600) x 100
                        double tss = ((duration * normalizedPower * (normalizedPower / ftp)) / (ftp * 3600)) * 100.0D;
                        holder.labelView.setText(R.string.training_stress_score);

                        // An FTP of 0 makes the division infinite or NaN, for example 200 / 0. The
                        // check turns such results into the placeholder instead of printing "∞" or
                        // "NaN".
                        if (!Double.isInfinite(tss) && !Double.isNaN(tss))
                        {
                            holder.valueView.setText(_5digitFormat.format(tss));
                        }
                        else
                        {
                            holder.valueView.setText(R.string.no_value);
                        }
                    }
                }
            }
        }

        /**
         * When a map holder is recycled, its overlays are cleared and its map type is set to NONE
         * so the map stops drawing. configureMap restores the saved type when the holder is bound
         * again.
         */
        @Override
        public void onViewRecycled(HistoryDetailViewHolder holder)
        {
            if (holder.googleMap != null)
            {
                holder.googleMap.clear();
                holder.googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            }
        }
    }

    // One grid tile. type selects the layout and which holder views exist. value is a Values code
    // for metric tiles, a zone index for heart-rate-zone tiles, or NONE.
    private static class Item
    {
        public static final int TYPE_MAP = 1;
        public static final int TYPE_SUMMARY = 2;
        public static final int TYPE_AVG_MAX = 3;
        public static final int TYPE_SINGLE = 4;
        public static final int TYPE_HEADER = 5;
        public static final int TYPE_HR_ZONE = 6;

        private final int type;
        private final int value;
        private String title;    // Used in header objects.

        Item(int type, int value)
        {
            this.type = type;
            this.value = value;
        }
    }

    // Metric codes for Item.value, compared only in onBindViewHolder. Only their distinctness
    // matters; the numbers are never displayed.
    private static class Values
    {
        public static final int NONE = -1;
        public static final int SPEED = 0;
        public static final int POWER = 1;
        public static final int CADENCE = 2;
        public static final int HR = 3;
        public static final int SCORE = 4;                  // Bike score or conconi vote.
        public static final int MAX_POWER = 5;              // Training test and conconi test.
        public static final int MAX_HR = 6;                 // Training test and conconi test.
        public static final int INITIAL_POWER = 7;          // Only for training test.
        public static final int CRITICAL_POWER = 8;         // Only for training test.
        public static final int THRESHOLD_POWER = 9;        // Only for training test.
        public static final int CRITICAL_POWER_WEIGHT = 10; // Only for training test.
        public static final int MAX_VOX = 11;               // Only for training test.
        public static final int VOX_WEIGHT = 12;            // Only for training test.
        public static final int INITIAL_HR = 13;            // Only for training test.
        public static final int CRITICAL_HR = 14;           // Only for training test.
        public static final int THRESHOLD_HR = 15;          // Only for training test.
        public static final int TARGET_HR = 16;             // Only for training test.
        public static final int CRITICAL_POWER_THRESHOLD_HR = 17; // Only for training test.
        public static final int THRESHOLD_VOX = 18;         // Only for training test.
        public static final int THRESHOLD_VOX_WEIGHT = 19;  // Only for training test.
        public static final int MAX_ANAEROBIC_POWER = 20;   // Only for conconi test.
        public static final int UNIFORMITY = 21;            // Only for pedaling analysis.
        public static final int PROGRAM_TYPE = 22;          // Only for general programs.
        public static final int FTP = 23;                   // Only for ftp test.
        public static final int CALORIES = 24;
        public static final int DIFFICULTY_COEFFICIENT = 26;
        public static final int TRAINING_STRESS_SCORE = 27;
    }

    // Only the fields that match the holder's view type are looked up; all the others stay null.
    // Bind code must touch only the fields of the item's own type. It also receives the map
    // callback for map tiles.
    private class HistoryDetailViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback
    {
        private TextView summary0Label;
        private TextView summary1Label;
        private TextView summary2Label;
        private TextView summary0View;
        private TextView summary1View;
        private TextView summary2View;
        private MapView mapView;
        private TextView labelView;
        private TextView valueView;
        private TextView maxValueView;
        private TextView avgValueView;
        private GoogleMap googleMap;
        /**
         * Starts as the normal map type, is replaced by the map's own type once it is ready, and
         * is reapplied in configureMap after onViewRecycled switches the map to NONE.
         */
        private int mapType = GoogleMap.MAP_TYPE_NORMAL;

        HistoryDetailViewHolder(View itemView, int type)
        {
            super(itemView);

            switch (type)
            {
                // A MapView needs onCreate before it can load a map. It is created with an empty
                // state bundle and resumed as soon as the holder is built, and getMapAsync then
                // calls onMapReady on this holder.
                case Item.TYPE_MAP:
                    mapView = itemView.findViewById(R.id.map_view);
                    mapView.onCreate(new Bundle());
                    mapView.onResume();
                    mapView.getMapAsync(this);
                    break;

                case Item.TYPE_SUMMARY:
                    // The ids suggest duration, distance and speed, but bind rewrites both values
                    // and labels per record type, so the three slots are generic.
                    summary0View = itemView.findViewById(R.id.duration_value);
                    summary1View = itemView.findViewById(R.id.distance_value);
                    summary2View = itemView.findViewById(R.id.avg_speed_value);
                    summary0Label = itemView.findViewById(R.id.label0);
                    summary1Label = itemView.findViewById(R.id.label1);
                    summary2Label = itemView.findViewById(R.id.label2);
                    break;

                case Item.TYPE_AVG_MAX:
                    labelView = itemView.findViewById(R.id.label_view);
                    avgValueView = itemView.findViewById(R.id.avg_value);
                    maxValueView = itemView.findViewById(R.id.max_value);
                    break;

                case Item.TYPE_SINGLE:
                case Item.TYPE_HR_ZONE:
                    labelView = itemView.findViewById(R.id.label_view);
                    valueView = itemView.findViewById(R.id.value_view);
                    break;

                case Item.TYPE_HEADER:
                    labelView = itemView.findViewById(R.id.title_view);
                    break;
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap)
        {
            // The callback can arrive after the fragment has been detached, when getActivity would
            // return null; such late maps are ignored.
            if (isAdded())
            {
                // Map initialization must be done before BitmapDescriptorFactory builds the marker
                // icons in configureMap.
                MapsInitializer.initialize(getActivity().getApplicationContext());
                this.googleMap = googleMap;
                mapType = googleMap.getMapType();
                configureMap();
            }
        }

        /**
         * Needs googleMap to be set, so it is called only from onMapReady or from a bind that
         * found the map ready. It fits the camera to the route's bounding box with 100 px padding,
         * draws the route in red, marks the first and last points, and adds a marker for each
         * waypoint.
         */
        void configureMap()
        {
            googleMap.setMapType(mapType);

            if (container != null)
            {
                List<RidePoint> mapPoints = container.getMapPoints();
                List<CourseMap.Waypoint> waypoints = container.getMapWaypoints();
                LatLng[] rectangle = determineBoundingRectangle(mapPoints);

                if (rectangle != null)
                {
                    // The bounds are built from the two opposite corners found by
                    // determineBoundingRectangle, so they cover every route point.
                    LatLngBounds latLngBounds = LatLngBounds.builder()
                            .include(rectangle[0])
                            .include(rectangle[1])
                            .build();
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 100);
                    googleMap.moveCamera(cameraUpdate);
                }

                // This check matches the one inside determineBoundingRectangle, so the polyline is
                // drawn exactly when the camera was moved.
                if ((mapPoints != null) && !mapPoints.isEmpty())
                {
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.color(getResources().getColor(R.color.met_red));

                    for (RidePoint point : mapPoints)
                    {
                        polylineOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
                    }

                    googleMap.addPolyline(polylineOptions);
                    // A one-point route puts the start and finish markers on the same spot.
                    RidePoint startPoint = mapPoints.get(0);
                    RidePoint endPoint = mapPoints.get(mapPoints.size() - 1);

                    MarkerOptions startOptions = new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_a))
                            .position(new LatLng(startPoint.getLatitude(), startPoint.getLongitude()));
                    googleMap.addMarker(startOptions);

                    MarkerOptions finishOptions = new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_finish))
                            .position(new LatLng(endPoint.getLatitude(), endPoint.getLongitude()));
                    googleMap.addMarker(finishOptions);
                }

                // Waypoints come from the controller separately from the route and are drawn even
                // when the route is empty.
                if ((waypoints != null) && !waypoints.isEmpty())
                {
                    for (CourseMap.Waypoint waypoint : waypoints)
                    {
                        MarkerOptions markerOptions = new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))
                                .position(new LatLng(waypoint.getLatitude(), waypoint.getLongitude()));
                        googleMap.addMarker(markerOptions);
                    }
                }
            }
        }
    }

    // Adds a gap below the summary and spaces the one-column tiles so the gap between columns
    // equals the outer margins. With two columns and an offset of 16, column 0 gets left 16 and
    // right 8, and column 1 gets left 8 and right 16, leaving 16 between them.
    private class CustomItemDecoration extends RecyclerView.ItemDecoration
    {
        private final int spanCount;

        CustomItemDecoration(int spanCount)
        {
            super();
            this.spanCount = spanCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            super.getItemOffsets(outRect, view, parent, state);

            // A view that is being removed can report NO_POSITION (-1). Such views are given no
            // offsets.
            int position = parent.getChildAdapterPosition(view);

            if (position < 0)
            {
                return;
            }

            // Map and header tiles match neither branch and get no offsets.
            int type = adapter.getItemViewType(position);

            if (type == Item.TYPE_SUMMARY)
            {
                outRect.bottom = getResources().getDimensionPixelOffset(R.dimen.history_detail_cell_vertical_first_offset);
            }
            else if ((type == Item.TYPE_AVG_MAX) || (type == Item.TYPE_SINGLE) || (type == Item.TYPE_HR_ZONE))
            {
                // Positions are shifted to count from the first tile after the summary. With two
                // columns and no map, the tiles at positions 1 and 2 land in columns 0 and 1.
                position--;
                HistoryRecord record = null;
                int column;

                if (container != null)
                {
                    record = container.getRecord();
                }

                // Records with a map tile have one more full-width item before the grid.
                if ((record != null) && ((record.getType() == 3) || (record.getType() == 6)))
                {
                    position--;
                }

                // The column is derived from the position, not asked of the layout manager, so it
                // holds only while every earlier grid tile takes one column.
                column = position % spanCount;

                outRect.bottom = getResources().getDimensionPixelOffset(R.dimen.history_detail_cell_vertical_offset);
                int horizontalOffset = getResources().getDimensionPixelOffset(R.dimen.history_detail_cell_horizontal_offset);

                if (spanCount == 1)
                {
                    // With one column both outer edges get the full gap.
                    outRect.right = outRect.left = horizontalOffset;
                }
                else
                {
                    // Inner edges get half the offset each, so two neighbouring tiles together
                    // leave one full offset between them.
                    outRect.right = outRect.left = horizontalOffset / 2;

                    if (column == 0)
                    {
                        outRect.left = horizontalOffset;
                    }
                    else if (column == (spanCount - 1))
                    {
                        outRect.right = horizontalOffset;
                    }
                }
            }
        }
    }
}
