/*
 * Second explanatory text screen of the calibration flow. It has a one-page pager showing
 * real_map_calibration_text_2, next sends WIZARD_START and back sends BACK to the hosting
 * RealMapCalibrationController. Without a controller, taken from the attached context when it
 * implements the interface, clicks are ignored. There is no cancel button on this screen.
 */
package com.torritix.myetraining.v3.realcalibration;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torritix.myetraining.R;

public class RealMapCalibrationText2Fragment extends Fragment implements View.OnClickListener {

    private RealMapCalibrationController controller;
    
    private View nextButton;
    private View backButton;
    
    public RealMapCalibrationText2Fragment() {
    }
    
    public static RealMapCalibrationText2Fragment newInstance() {
        Bundle args = new Bundle();
        RealMapCalibrationText2Fragment fragment = new RealMapCalibrationText2Fragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RealMapCalibrationController) {
            controller = (RealMapCalibrationController) context;
        }
    }
    
    @SuppressWarnings("all")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View result = inflater.inflate(R.layout.v3_fragment_real_map_calibration_text_2, container, false);

        nextButton = result.findViewById(R.id.next_button);
        backButton = result.findViewById(R.id.back_button);

        // The pager gets a single page built by FakeAdapter from the text tile layout.
        ViewPager pager = (ViewPager) result.findViewById(R.id.pager);
        FakeAdapter adapter = new FakeAdapter();
        pager.setAdapter(adapter);
        
        return result;
        
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached in onStart, after onCreateView has bound both buttons.
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Next starts the wizard through the controller, the same event that the other text
            // screen's next button sends.
            case R.id.next_button: {

                if (controller != null) {
                    Bundle bundle = RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.WIZARD_START);
                    controller.handleEvent(bundle);
                }

                break;

            }

            // Back reports BACK and leaves the navigation to the controller.
            case R.id.back_button: {

                if (controller != null) {
                    Bundle bundle = RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.BACK);
                    controller.handleEvent(bundle);
                }

                break;

            }

        }

    }

    /**
     * One-page adapter that fills the text tile with real_map_calibration_text_2.
     */
    private class FakeAdapter extends PagerAdapter {

        private final LayoutInflater inflater;

        public FakeAdapter() {
            // Created inside onCreateView, where getContext() returns the attached context used to
            // obtain the inflater.
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Positions other than 0 yield null. getCount of 1 keeps the pager from requesting
            // them.
            View result = null;

            if (position == 0) {

                result = inflater.inflate(R.layout.v3_tile_real_map_calibration_text, container, false);

                TextView label = (TextView) result.findViewById(R.id.customFontTextView);
                label.setText(R.string.real_map_calibration_text_2);
                // The page is added to the container here because PagerAdapter leaves that to
                // instantiateItem. destroyItem removes the same view.
                container.addView(result);

            }

            return result;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The returned key is the page view itself, so an identity comparison is enough.
            return view == object;
        }

    }

}
