/*
 * Abstract base for power calculator factories. It holds the trainer, parameters and Android
 * context given at construction and exposes them to subclasses, which pass all three to each
 * calculator they create.
 */
package com.torritix.myetraining.driver.calculators;

import android.content.Context;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public abstract class PowerCalculatorFactoryImpl implements PowerCalculatorFactory {
  private final Context context;

  private final Parameters parameters;

  private final Trainer trainer;

  protected PowerCalculatorFactoryImpl(final Trainer trainer, final Parameters parameters, final Context context) {
    this.trainer = trainer;
    this.parameters = parameters;
    this.context = context;
  }

  protected Context getContext() {
    return context;
  }

  protected Parameters getParameters() {
    return parameters;
  }

  protected Trainer getTrainer() {
    return trainer;
  }
}
