/*
 * Base holder for the unified settings rows, together with the view-type ids and a factory that
 * maps each id to its holder subclass. The adapter returns one of these ids from getItemViewType,
 * passes it to create for a new holder, and then calls bind with the row on every bind.
 */
package com.torritix.myetraining.v3.settings;

import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

abstract class UnifiedSettingsHolder extends RecyclerView.ViewHolder {

    /**
     * The ids must be distinct, because RecyclerView pools and reuses holders by view type.
     * TYPE_HEADER has no case in create and reaches the header holder through default.
     */
    static final int TYPE_HEADER = -1;
    static final int TYPE_TRAINER = 0;
    static final int TYPE_PROFILE = 1;
    static final int TYPE_CONFIGURABLE = 2;
    static final int TYPE_EDITABLE = 3;
    static final int TYPE_PICKLIST = 4;
    static final int TYPE_DISCLOSABLE = 5;
    static final int TYPE_SPINNER = 6;
    static final int TYPE_SWITCH = 7;
    static final int TYPE_ACTION = 8;
    static final int TYPE_BUTTON = 9;
    static final int TYPE_DELETE = 10;
    static final int TYPE_DATE = 11;
    static final int TYPE_SMALL_BUTTON = 12;

    TextWatcher textWatcher;

    /**
     * Fills the holder's views from the row on every bind, as the header holder does with the
     * title.
     */
    abstract void bind(UnifiedSettings settings);

    public UnifiedSettingsHolder(View viewToBind) {
        super(viewToBind);
    }

    /**
     * Builds a new holder for a view type; each case passes parent to that subclass's static
     * create.
     */
    static UnifiedSettingsHolder create(int viewType, ViewGroup parent) {
        final UnifiedSettingsHolder holder;

        switch (viewType) {
            case UnifiedSettingsHolder.TYPE_TRAINER: {
                holder = UnifiedSettingsTrainerHolder.create(parent);
                break;
            }

            case UnifiedSettingsHolder.TYPE_PROFILE: {
                holder = UnifiedSettingsProfileHolder.create(parent);
                break;
            }

            case UnifiedSettingsHolder.TYPE_CONFIGURABLE: {
                holder = UnifiedSettingsConfigurableHolder.create(parent);
                break;
            }

            case UnifiedSettingsHolder.TYPE_EDITABLE: {
                holder = UnifiedSettingsEditableHolder.create(parent);
                break;
            }

            case UnifiedSettingsHolder.TYPE_PICKLIST: {
                holder = UnifiedSettingsPicklistHolder.create(parent);
                break;
            }

            case UnifiedSettingsHolder.TYPE_DISCLOSABLE: {
                holder = UnifiedSettingsDisclosableHolder.create(parent);
                break;
            }

            case UnifiedSettingsHolder.TYPE_SPINNER: {
                holder = UnifiedSettingsSpinnerHolder.create(parent);
                break;
            }

            case UnifiedSettingsHolder.TYPE_SWITCH: {
                holder = UnifiedSettingsSwitchHolder.create(parent);
                break;
            }

            case UnifiedSettingsHolder.TYPE_ACTION: {
                holder = UnifiedSettingsActionHolder.create(parent);
                break;
            }

            case UnifiedSettingsHolder.TYPE_SMALL_BUTTON: {
                holder = UnifiedSettingsSmallButtonHolder.create(parent);
                break;
            }

            case UnifiedSettingsHolder.TYPE_BUTTON: {
                holder = UnifiedSettingsButtonHolder.create(parent);
                break;
            }

            case UnifiedSettingsHolder.TYPE_DELETE: {
                holder = UnifiedSettingsDeleteHolder.create(parent);
                break;
            }

            case UnifiedSettingsHolder.TYPE_DATE: {
                holder = UnifiedSettingsDateHolder.create(parent);
                break;
            }

            // TYPE_HEADER and any id without a case get a header holder, so no type is rejected
            // here.
            default: {
                holder = UnifiedSettingsHeaderHolder.create(parent);
            }
        }

        return holder;
    }
}
