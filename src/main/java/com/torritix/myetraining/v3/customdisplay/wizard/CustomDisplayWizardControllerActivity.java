/*
 * Hosts the custom display wizard by swapping screens into one content frame under a single tag.
 * The first screen comes up at launch, a template selection shows step 2 for that template, and a
 * configuration request shows step 3 for one slot. Fragments report through handleEvent, which
 * passes the bundle to the matcher that initializeMatcher fills during onCreate. Three fields hold
 * the wizard state (mode, template index, configured fields); onSaveInstanceState stores them in
 * the StateFragment and onCreate reads them back. Finishing returns a TrainingTemplate with
 * RESULT_OK, and restoring defaults returns RESULT_OK with a null template.
 */
package com.torritix.myetraining.v3.customdisplay.wizard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.TrainingTemplate;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.BadgeNotificationReceiver;
import com.torritix.myetraining.v2.LicenseExpirationReceiver;
import com.torritix.myetraining.v2.basetraining.BaseTrainingControllerActivity;
import com.torritix.myetraining.v2.music.MusicDisplayFragment;
import com.torritix.myetraining.v2.music.PlaylistFragment;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomDisplayWizardControllerActivity extends FragmentActivity implements CustomDisplayWizardController, NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Created in the constructor but holds no handlers until initializeMatcher runs in onCreate.
     */
    private final Matcher matcher;
    private User user;
    private Parameters parameters;
    private NavigationDrawerFragment navigationDrawer;
    private BadgeNotificationReceiver badgeNotificationReceiver;
    private LicenseExpirationReceiver licenseExpirationReceiver;
    private final static String BACKSTACK = BaseTrainingControllerActivity.class.getName() + ".backstack";
    /**
     * Taken from EXTRA_TRAINING_MODE on first launch, 0 when the extra is absent, and written into
     * the finished template.
     */
    private int selectedMode;
    /**
     * Starts at 0 and is compared with each new selection to decide whether the configured fields
     * are kept.
     */
    private int selectedTemplateIndex;
    /**
     * Shared with the fragments through getSelectedFieldTypes, which returns this same list; it
     * holds at most one entry per slot index because CUSTOM_FIELD_CONFIGURED updates a matching
     * entry instead of adding another.
     */
    private final ArrayList<CustomDisplayWizardController.Step2SettingsData> selectedFieldTypes;
    private final static KeyCreator KEY_CREATOR = KeyCreator.forClass(BaseTrainingControllerActivity.class);
    public static final String EXTRA_TRAINING_MODE = KEY_CREATOR.extra("TRAINING_MODE_EXTRA");
    /**
     * Result extra holding the built TrainingTemplate, or null after RESTORE_DEFAULT.
     */
    public static final String EXTRA_CUSTOM_DISPLAY_CONFIGURATION = KEY_CREATOR.extra("EXTRA_CUSTOM_DISPLAY_CONFIGURATION");


    public CustomDisplayWizardControllerActivity() {
        this.matcher = new Matcher();
        selectedFieldTypes = new ArrayList<>();
    }

    @Override
    public void handleEvent(final Bundle arguments) {
        this.matcher.process(arguments);
    }

    @Override
    public StateFragment getState() {
        return StateFragment.get(this);
    }

    private void initializeMatcher() {
        this.matcher
                .add(CustomDisplayWizardController.Events.BACK, new Handler() {
                    @Override
                    public void handle(final Bundle arguments) {
                        try {
                            onBackPressed();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).add(CustomDisplayWizardController.Events.TEMPLATE_SELECTED, new Handler() {
                    @Override
                    public void handle(final Bundle arguments) {
                        // Configured slots belong to the previous template. For example, going
                        // from template 2 to template 3 clears the list, while selecting 2 again
                        // keeps it.
                        final int newTemplateIndex = arguments.getInt(CustomDisplayWizardController.Keys.VALUE);
                        if (newTemplateIndex != selectedTemplateIndex) {
                            selectedFieldTypes.clear();
                        }
                        selectedTemplateIndex = newTemplateIndex;
                        final CustomDisplayWizardStep2Fragment customDisplayWizardStep2Fragment = CustomDisplayWizardStep2Fragment.newInstance(selectedTemplateIndex);
                        changeContent(customDisplayWizardStep2Fragment);
                    }

                }).add(CustomDisplayWizardController.Events.CUSTOM_FIELD_CONFIGURATION_REQUESTED, new Handler() {
                    @Override
                    public void handle(final Bundle arguments) {
                        final CustomDisplayWizardStep3Fragment customDisplayWizardStep3Fragment = CustomDisplayWizardStep3Fragment.newInstance(arguments.getInt(CustomDisplayWizardController.Keys.INDEX));
                        changeContent(customDisplayWizardStep3Fragment);
                    }

                }).add(CustomDisplayWizardController.Events.CUSTOM_FIELD_CONFIGURED, new Handler() {
                    @Override
                    public void handle(final Bundle arguments) {
                        // Runs first so step 3 is popped and step 2 shows again; from step 3 the
                        // back stack holds two entries, so onBackPressed pops one.
                        onBackPressed();

                        boolean found = false;
                        // Replace or insert by slot: with [(0,5)], INDEX 0 and VALUE 7 turn the
                        // entry into (0,7), while INDEX 1 and VALUE 3 append (1,3).
                        int index = arguments.getInt(CustomDisplayWizardController.Keys.INDEX);
                        int fieldType = arguments.getInt(CustomDisplayWizardController.Keys.VALUE);
                        // need to replace or insert the data - find if exists
                        for (Step2SettingsData step2SettingsData : selectedFieldTypes)
                        {
                            if (step2SettingsData.getIndex() == index) {
                                found = true;
                                step2SettingsData.setFieldType(fieldType);
                                break;
                            }
                        }

                        if (!found) {
                            Step2SettingsData step2SettingsData = Step2SettingsData.from(index, fieldType);
                            selectedFieldTypes.add(step2SettingsData);
                        }
                    }

                }).add(CustomDisplayWizardController.Events.WIZARD_FINISHED, new Handler() {
                    @Override
                    public void handle(final Bundle arguments) {
                        // wizard finished - build the custom display from the configured fields

                        // order the configured fields by their index
                        Collections.sort(selectedFieldTypes, new Comparator<Step2SettingsData>() {
                            @Override
                            public int compare(Step2SettingsData step2SettingsData, Step2SettingsData t1) {
                                // Sorts ascending by slot index, in place, so array positions
                                // follow slot order: entries (2,9), (0,4), (1,6) give [4,6,9]. The
                                // list the fragments see is reordered too, and only the types, not
                                // the indices, go into the array.
                                int res = step2SettingsData.getIndex() < t1.getIndex() ? -1
                                        : step2SettingsData.getIndex() == t1.getIndex() ? 0 : 1;

                                return res;
                            }
                        });

                        int []fieldTypes = new int[selectedFieldTypes.size()];
                        for (int i = 0; i < selectedFieldTypes.size(); i++)  {
                            fieldTypes[i] = selectedFieldTypes.get(i).getFieldType();
                        }

                        // When too few fields are set, isComplete shows a message and returns
                        // false, and the wizard stays open for more configuration.
                        boolean result = isComplete(fieldTypes);

                        if (result) {
                            final TrainingTemplate trainTemplate = new TrainingTemplate();
                            trainTemplate.setMode(selectedMode);
                            trainTemplate.setTemplateIndex(selectedTemplateIndex);
                            trainTemplate.setFieldTypes(fieldTypes);
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_CUSTOM_DISPLAY_CONFIGURATION, trainTemplate);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                }).add(CustomDisplayWizardController.Events.RESTORE_DEFAULT, new Handler() {
                    @Override
                    public void handle(final Bundle arguments) {
                        Intent intent = new Intent();
                        // The cast picks the Parcelable overload of putExtra, so the caller gets a
                        // present but null template.
                        intent.putExtra(EXTRA_CUSTOM_DISPLAY_CONFIGURATION, (TrainingTemplate)null);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null on first launch and set after StateFragment.saveState has run before a recreation,
        // which selects the branch below.
        final Bundle state = StateFragment.getState(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // 0L when no user id is stored; both the user and the parameters are looked up by this id.
        final long userId = sharedPreferences.getLong(Constants.SharedPreferences.USER_ID, 0L);

        Utils.getInstance(this).setOrientation(this);
        setContentView(R.layout.v2_activity_base_training_controller);

        this.user = UserHelper.getInstance(this).getUser(userId);
        this.parameters = ParametersHelper.getInstance(this).getParameters(userId);
        this.navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.navigationDrawer.setup(drawerLayout, R.id.navigation_drawer, R.id.content_frame, 7);

        if (state == null) {
            // Added as the first content, so changeContent puts no back stack entry for it.
            final CustomDisplayWizardStep1Fragment customDisplayWizardStep1Fragment = CustomDisplayWizardStep1Fragment.newInstance();
            changeContent(customDisplayWizardStep1Fragment);

            final Intent intent = getIntent();
            selectedMode = 0;

            if (intent != null) {
                selectedMode = intent.getIntExtra(EXTRA_TRAINING_MODE, 0);
            }
        } else {
            // On recreation the intent is not read again; all three values come from the saved
            // bundle.
            selectedMode = state.getInt(Keys.SELECTED_MODE);
            selectedTemplateIndex = state.getInt(Keys.SELECTED_TEMPLATE_INDEX);
            ArrayList<CustomDisplayWizardController.Step2SettingsData> selectedFieldTypeConfiguration = state
                    .getParcelableArrayList(Keys.SELECTED_FIELD_TYPES);
            selectedFieldTypes.addAll(selectedFieldTypeConfiguration);
        }

        // Needed before any fragment sends an event; it comes after the state restore and the
        // first screen request in both branches.
        initializeMatcher();
        // The receivers are registered in onResume and unregistered in onPause, so they must exist
        // before the first onResume.
        this.badgeNotificationReceiver = new BadgeNotificationReceiver(this);
        this.licenseExpirationReceiver = new LicenseExpirationReceiver(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (user != null) {
            // Reloads the user record by id when the activity comes back from being stopped, so
            // getCurrentUser reflects changes made meanwhile.
            user = UserHelper.getInstance(this).getUser(user.getId());
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getContent(Fragment.class);
        // Music and playlist screens are popped directly, whatever the back stack count.
        if (fragment instanceof MusicDisplayFragment || fragment instanceof PlaylistFragment) {

            getSupportFragmentManager().popBackStack();

        } else {
            FragmentManager manager = getSupportFragmentManager();

            // Step 1 has no back stack entry, step 2 has one and step 3 has two. So only from step
            // 3 does this pop, back to step 2; otherwise the default handling runs.
            if (manager.getBackStackEntryCount() > 1) {
                try {
                    manager.popBackStack();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onPause() {
        this.badgeNotificationReceiver.unregister();
        this.licenseExpirationReceiver.unregister();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.badgeNotificationReceiver.register();
        this.licenseExpirationReceiver.register();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle stateBundle = new Bundle();
        stateBundle.putInt(Keys.SELECTED_MODE, selectedMode);
        stateBundle.putInt(Keys.SELECTED_TEMPLATE_INDEX, selectedTemplateIndex);
        // These keys must match the reads in onCreate, or a recreated wizard loses its
        // configuration.
        stateBundle.putParcelableArrayList(Keys.SELECTED_FIELD_TYPES, selectedFieldTypes);
        StateFragment.saveState(stateBundle, this);
    }

        @Override
    public Parameters getParameters() {
        return this.parameters;
    }

    public List<Step2SettingsData> getSelectedFieldTypes() { return this.selectedFieldTypes; }


    @Override
    public User getCurrentUser() {
        return this.user;
    }

    @Override
    public void onItemSelected(int position) {
        this.navigationDrawer.handleItemSelection(position, this);
        // No result is set here, so the caller receives the default RESULT_CANCELED.
        finish();
    }

    private boolean isComplete(int[] fieldTypes) {
        boolean result = false;
        // Completeness is judged against the step 2 fragment as the current content. If another
        // fragment is shown, the fragment is null, the result stays false and the message appears.
        CustomDisplayWizardStep2Fragment fragment = getContent(CustomDisplayWizardStep2Fragment.class);
        if (fragment != null) {
            int fCount = fragment.getFieldCount();
            // For example, a template with 4 fields and 3 configured entries fails, and 4 or more
            // pass.
            if (fieldTypes.length >= fCount)
                result = true;
        }

        if (!result) {
            try {
                Toast.makeText(this, R.string.message_missing_fields, Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return  result;
    }

    private <T> T getContent(final Class<T> type) {
        // All wizard screens share the MAIN tag, so this returns whichever screen is current, or
        // null if it is absent or of another type.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(Tags.MAIN);

        if (type.isInstance(fragment)) {
            return type.cast(fragment);
        }

        return null;
    }

    private void changeContent(final Fragment content) {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // The first content is added without a back stack entry, so backing out of it leaves
            // the activity. Later contents replace it and are pushed under BACKSTACK, so each back
            // returns the previous step.
            if (manager.findFragmentByTag(Tags.MAIN) == null) {
                transaction.add(R.id.content_frame, content, Tags.MAIN);
            } else {
                transaction.replace(R.id.content_frame, content, Tags.MAIN).addToBackStack(BACKSTACK);
            }
            // commit schedules the transaction rather than running it at once, so the new fragment
            // is found by tag only after it executes.
            transaction.commit();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read in onCreate.
     */
    private static class Keys {
        public static final String SELECTED_MODE = KEY_CREATOR.key("SELECTED_MODE");
        public static final String SELECTED_TEMPLATE_INDEX = KEY_CREATOR.key("SELECTED_TEMPLATE_INDEX");
        public static final String SELECTED_FIELD_TYPES = KEY_CREATOR.key("SELETED_FIELD_TYPES");
    }

    private static class Tags {
        public static final String MAIN = KEY_CREATOR.tag("MAIN");
    }
}
