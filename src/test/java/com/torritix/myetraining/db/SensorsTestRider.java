/*
 * Builds the stored rider the sensor tests need. create wipes the database, stores a user, stores
 * the given trainer for it and links it as the user's trainer, then stores the given parameters.
 * trainer only builds the unsaved Trainer that is passed to create.
 */
package com.torritix.myetraining.db;

import android.content.Context;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;

import java.util.Date;
import java.util.Locale;

/**
 * Test fixture of the sensor tests: a user with a trainer and parameters in a fresh database
 * (TestDatabase.reset() after the test closes it).
 */
public final class SensorsTestRider {

    private SensorsTestRider() {
    }

    /**
     * The order of calls matters: the user needs its generated id before the trainer can be stored
     * under it, and the trainer's id exists only after createTrainer, which is why updateUser runs
     * a second time.
     */
    public static User create(Context context, Trainer trainer, Parameters parameters) throws Exception {
        TestDatabase.reset();
        User user = new User();
        user.setUsername("rider");
        UserHelper.getInstance(context).createUser(user);
        TrainerHelper.getInstance(context).createTrainer(trainer, user.getId());
        user.setTrainerId(trainer.getId());
        UserHelper.getInstance(context).updateUser(user);
        parameters.setLocale(Locale.US);
        parameters.setLastDayUsed(new Date());
        ParametersHelper.getInstance(context).createParameters(parameters, user.getId());
        return user;
    }

    /**
     * Only the type and minimum level vary; the result is not stored until it is passed to create.
     */
    public static Trainer trainer(int type, int minLevel) {
        Trainer trainer = new Trainer();
        trainer.setName("Trainer");
        trainer.setType(type);
        trainer.setMinLevel(minLevel);
        return trainer;
    }
}
