/*
 * Data display contract that adds a time refresh to DataDisplay.
 */
package com.torritix.myetraining.v3.pedaling;

import com.torritix.myetraining.v2.basetraining.DataDisplay;

public interface PedalingDataDisplay extends DataDisplay {

    void updateTime();

}
