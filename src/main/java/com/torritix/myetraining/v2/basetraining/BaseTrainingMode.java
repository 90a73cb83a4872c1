/*
 * Callbacks a training mode gets as a session starts, pauses, resumes and stops, plus incoming
 * data, display changes, trainer bar refreshes and resets.
 */
package com.torritix.myetraining.v2.basetraining;

import android.os.Bundle;

public interface BaseTrainingMode {

    public int getTrainerSettingsButtonTabletRightMargin();

    public void onTrainingStarted();

    public void onTrainingStopped();

    public void onTrainingPaused();

    public void onTrainingResumed();

    public void onTrainingDataReceived(Bundle data);

    public void onCustomDisplayConfigurationChanged();

    public void refreshTrainerAdjustmentBar();

    public void reset();
}
