/*
 * A DataDisplay that also reports a tablet right margin and is told the position it is about to
 * appear at.
 */
package com.torritix.myetraining.v2.basetraining;

public interface BaseTrainingDataDisplay extends DataDisplay {

    public int getTrainerSettingsButtonTabletRightMargin();

    public void willAppearAtPosition(int position);
}
