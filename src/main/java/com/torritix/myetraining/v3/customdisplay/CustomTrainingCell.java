/*
 * Describes one display cell: it is configured with a field type and parameters, then given data
 * to show or reset.
 */
package com.torritix.myetraining.v3.customdisplay;

import android.os.Bundle;

import com.torritix.myetraining.entities.Parameters;

public interface CustomTrainingCell {

    void display(Bundle data);
    void configure(int fieldType, Parameters parameters);
    void reset();
}
