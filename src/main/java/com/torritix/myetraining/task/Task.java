/*
 * Contract for a job started from a Bundle of parameters that can be cancelled and asked whether
 * it is still pending.
 */
package com.torritix.myetraining.task;

import android.os.Bundle;

public interface Task {

    void execute(Bundle params);

    void cancel();

    boolean isPending();
}
