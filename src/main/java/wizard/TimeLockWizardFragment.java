/*
 * Lets the user edit time-lock rules, one inflated row per rule with four time wheels, seven day
 * toggles, and expand and remove buttons. onCreateView posts a task that loads rules from
 * TimeLockStore and builds the rows. Every control in a row carries the row's TimeLockRowTag, and
 * the row view carries its TimeLockRule. Listeners therefore go from control to tag to row to rule
 * and edit the store's rule objects in place. Adding or removing a row changes both the layout and
 * the store's list.
 */
package wizard;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import app.util2.DebugFlags;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TimeLockWizardFragment extends Fragment implements Marker, TimeChangeListener {
    /**
     * WeakMessageHandler wraps this fragment; refreshTask is posted to it.
     */
    private Handler handler = new WeakMessageHandler(this);
    /**
     * Posted from onCreateView so row loading is queued rather than run during view inflation.
     */
    final Runnable refreshTask = new Runnable() {
        public void run() {
            TimeLockWizardFragment.this.loadRows();
        }
    };
    /**
     * Container for rule rows; set in onCreateView, and addRow and the remove animation need it.
     */
    LinearLayout settingsHolder;

    /**
     * Builds one row for a rule and appends it. Toggles and wheels are set from the rule before
     * the rule is attached to the row.
     */
    private void addRow(TimeLockRule rule) {
        LayoutInflater inflater = (LayoutInflater) VaultApp.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.time_lock_row, settingsHolder, false);
        TimeLockRowTag tag = new TimeLockRowTag();
        tag.expanded = false;
        tag.rowView = rowView;

        // Buttons and wheels receive the TimeLockRowTag, not the rule; the rule is reached later
        // through tag.rowView.
        bindRowListeners(tag, rule);

        String summary = TimeLockStore.getInstance().formatTimeRange(rule);
        TextView summaryText = (TextView)tag.rowView.findViewById(R.id.time_info);
        summaryText.setText(summary);

        setupWheels(rowView, rule, tag);

        ImageButton button = (ImageButton) rowView.findViewById(R.id.expand_button);
        button.setTag(tag);
        button.setOnClickListener(expandListener);
        button = (ImageButton) rowView.findViewById(R.id.remove_button);
        button.setTag(tag);
        button.setOnClickListener(removeRuleListener);

        settingsHolder.addView(rowView);

        // Every listener reads the rule back through tag.rowView.getTag(), so this must be set
        // before the user can touch the row. Without it the casts yield null and the listeners
        // throw.
        rowView.setTag(rule);
    }

    /**
     * Runs TimeLockStore.load, which replaces the shared rule list. Rows are appended, not cleared
     * first, so each run adds rows alongside any already in settingsHolder.
     */
    private void loadRows() {
        try {
            TimeLockStore.getInstance().load();
            int count = TimeLockStore.getInstance().rules.size();
            // With no stored rules, one default rule is shown and also added to the store.
            // getValidatedStep then sees at least one rule.
            if (count == 0) {
                TimeLockRule rule = createDefaultRule();
                addRow(rule);
                TimeLockStore.getInstance().rules.add(rule);
            } else {
                for (int i = 0; i < count; i++) {
                    TimeLockRule rule = TimeLockStore.getInstance().rules.get(i);
                    addRow(rule);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Default is 08:00 to 16:00 with all seven days set.
     */
    private TimeLockRule createDefaultRule() {
        TimeLockRule rule = new TimeLockRule();
        rule.hourStart = 8;
        rule.minuteStart = 0;
        rule.hourEnd = 16;
        rule.minuteEnd = 0;
        rule.sunday = true;
        rule.monday = true;
        rule.tuesday = true;
        rule.wednesday = true;
        rule.thursday = true;
        rule.friday = true;
        rule.saturday = true;
        return rule;
    }

    /**
     * Sets each day toggle's checked state from the rule and gives it the row tag for
     * dayToggleListener. It then fills the day summary text from the same rule.
     */
    private void bindRowListeners(TimeLockRowTag tag, TimeLockRule rule) {
        ToggleButton button = (ToggleButton) tag.rowView.findViewById(R.id.num_sunday);
        button.setOnClickListener(dayToggleListener);
        button.setTag(tag);
        button.setChecked(rule.sunday);

        button = (ToggleButton) tag.rowView.findViewById(R.id.num_monday);
        button.setOnClickListener(dayToggleListener);
        button.setTag(tag);
        button.setChecked(rule.monday);

        button = (ToggleButton) tag.rowView.findViewById(R.id.num_tuesday);
        button.setOnClickListener(dayToggleListener);
        button.setTag(tag);
        button.setChecked(rule.tuesday);

        button = (ToggleButton) tag.rowView.findViewById(R.id.num_wednesday);
        button.setOnClickListener(dayToggleListener);
        button.setTag(tag);
        button.setChecked(rule.wednesday);

        button = (ToggleButton) tag.rowView.findViewById(R.id.num_thursday);
        button.setOnClickListener(dayToggleListener);
        button.setTag(tag);
        button.setChecked(rule.thursday);

        button = (ToggleButton) tag.rowView.findViewById(R.id.num_friday);
        button.setOnClickListener(dayToggleListener);
        button.setTag(tag);
        button.setChecked(rule.friday);

        button = (ToggleButton) tag.rowView.findViewById(R.id.num_saturday);
        button.setOnClickListener(dayToggleListener);
        button.setTag(tag);
        button.setChecked(rule.saturday);

        TextView summaryText = (TextView)tag.rowView.findViewById(R.id.day_summary);
        String summary = TimeLockStore.getInstance().formatDays(rule);
        summaryText.setText(summary);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // settingsHolder must be assigned before refreshTask runs, since addRow inflates into it
        // and appends to it.
        View rootView = inflater.inflate(R.layout.time_lock_wizard_step1_new, container, false);
        settingsHolder = (LinearLayout)rootView.findViewById(R.id.settings_holder);

        RelativeLayout myLayout = (RelativeLayout) rootView.findViewById(R.id.al);
        myLayout.setBackgroundColor(AppPreferences.getInstance(getActivity()).getBackgroundColor());

        rootView.findViewById(R.id.add_button).setOnClickListener(addRuleListener);

        // The posted task runs after this method returns, so rows appear once the returned view is
        // in place.
        handler.post(refreshTask);

        return rootView;
    }

    /**
     * The argument is ignored. It returns a PasswordResult marked valid when the store holds at
     * least one rule, and null when it holds none.
     */
    public PasswordResult getValidatedStep(PasswordResult result) {
        PasswordResult pass = null;
        int count = TimeLockStore.getInstance().rules.size();
        if (count > 0) {
            pass = new PasswordResult();
            pass.valid = true;
        }
        return pass;
    }

    /**
     * Overwritten by each setupWheels call, so these end up pointing at the most recently added
     * row's wheels; listeners use the wheel passed to them instead.
     */
    WheelView hourStartWheel;
    WheelView minuteStartWheel;
    WheelView hourEndWheel;
    WheelView minuteEndWheel;

    // Wheel changed listener
    OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (DebugFlags.traceEnabled) {
                Log.d("Vault", "wheelTimeListener");
            }

            // The wheel's tag leads to the row, and the row's tag leads to the rule being edited.
            TimeLockRowTag tag = (TimeLockRowTag)wheel.getTag();
            TimeLockRule rule = (TimeLockRule)tag.rowView.getTag();
            TextView summaryText = (TextView)tag.rowView.findViewById(R.id.time_info);
            if (wheel.getId() == R.id.wheel_hour_start) {
                rule.hourStart = newValue;
            } else if (wheel.getId() == R.id.wheel_minute_start) {
                rule.minuteStart = newValue;
            } else if (wheel.getId() == R.id.wheel_hour_end) {
                rule.hourEnd = newValue;
            } else if (wheel.getId() == R.id.wheel_minute_end) {
                rule.minuteEnd = newValue;
            }

            String summary =
                    TimeLockStore.getInstance().formatTimeRange(rule);
            summaryText.setText(summary);
        }
    };

    /**
     * ToggleButton flips its checked state before onClick runs, so isChecked already holds the new
     * value. Unchecking Sunday on a default rule shows Monday through Saturday.
     */
    View.OnClickListener dayToggleListener = new View.OnClickListener() {
        public void onClick(View view) {
            ToggleButton toggle = (ToggleButton)view;
            TimeLockRowTag tag = (TimeLockRowTag)toggle.getTag();
            TimeLockRule rule = (TimeLockRule)tag.rowView.getTag();
            TextView summaryText = (TextView)tag.rowView.findViewById(R.id.day_summary);
            if (toggle.getId() == R.id.num_sunday) {
                rule.sunday = toggle.isChecked();
            } else if (toggle.getId() == R.id.num_monday) {
                rule.monday = toggle.isChecked();
            } else if (toggle.getId() == R.id.num_tuesday) {
                rule.tuesday = toggle.isChecked();
            } else if (toggle.getId() == R.id.num_wednesday) {
                rule.wednesday = toggle.isChecked();
            } else if (toggle.getId() == R.id.num_thursday) {
                rule.thursday = toggle.isChecked();
            } else if (toggle.getId() == R.id.num_friday) {
                rule.friday = toggle.isChecked();
            } else if (toggle.getId() == R.id.num_saturday) {
                rule.saturday = toggle.isChecked();
            }


            String summary =
                    TimeLockStore.getInstance().formatDays(rule);
            summaryText.setText(summary);
        }
    };

    /**
     * Adds a default rule both as a new row at the bottom and to the store's list, keeping the two
     * in the same order.
     */
    View.OnClickListener addRuleListener = new View.OnClickListener() {
        public void onClick(View view) {
            TimeLockRule rule = createDefaultRule();
            addRow(rule);
            TimeLockStore.getInstance().rules.add(rule);
        }
    };

    /**
     * The rule leaves the store at once, while the row stays visible until the slide-out animation
     * ends.
     */
    View.OnClickListener removeRuleListener = new View.OnClickListener() {
        public void onClick(View view) {
            ImageButton button = (ImageButton) view;
            final TimeLockRowTag tag = (TimeLockRowTag) button.getTag();
            TimeLockRule rule = (TimeLockRule) tag.rowView.getTag();
            TimeLockStore.getInstance().rules.remove(rule);

            // Slides the row left by the container's full width. With a 1080-pixel holder it goes
            // from 0 to -1080 over 340 ms, speeding up, and RowRemoveListener then removes the row
            // from settingsHolder.
            ObjectAnimator animation = ObjectAnimator.ofFloat(tag.rowView, "translationX",
                    new float[]{0.0F, -settingsHolder.getWidth()});
            animation.setDuration(340L);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.addListener(new RowRemoveListener(tag.rowView, settingsHolder));
            animation.start();
        }
    };

    /**
     * Expanding gives expand_holder WRAP_CONTENT height so the wheels and toggles show. Collapsing
     * sets it to 1 pixel, and the icon is swapped to match.
     */
    View.OnClickListener expandListener = new View.OnClickListener() {
        public void onClick(View view) {
            ImageButton button = (ImageButton)view;
            TimeLockRowTag tag = (TimeLockRowTag)button.getTag();

            if (!tag.expanded) {
                tag.expanded = true;
                button.setTag(tag);

                LinearLayout.LayoutParams layoutParams
                        = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                LinearLayout expandLayout = (LinearLayout) tag.rowView.findViewById(R.id.expand_holder);
                expandLayout.setLayoutParams(layoutParams);

                button.setImageResource(R.drawable.collapse);
            } else {
                tag.expanded = false;
                button.setTag(tag);
                LinearLayout.LayoutParams layoutParams
                        = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        1, 1.0f);
                LinearLayout expandLayout = (LinearLayout) tag.rowView.findViewById(R.id.expand_holder);
                expandLayout.setLayoutParams(layoutParams);

                button.setImageResource(R.drawable.expand);
            }
        }
    };


    /**
     * Each wheel is cyclic, shows three items, and labels values with two digits: hours 0 to 23
     * and minutes 0 to 59.
     */
    public void setupWheels(View parent, TimeLockRule rule, TimeLockRowTag tag) {
        // Start time
        hourStartWheel = (WheelView) parent.findViewById(R.id.wheel_hour_start);
        minuteStartWheel = (WheelView) parent.findViewById(R.id.wheel_minute_start);

        AbstractWheelTextAdapter adapter = new NumericWheelAdapter(getActivity(), 0, 23, "%02d");

        adapter.setItemResource(R.layout.wheel_text_item);

        hourStartWheel.setViewAdapter(adapter);
        hourStartWheel.setCyclic(true);
        hourStartWheel.setVisibleItems(3);
        // The current item is set before the change listener is added, so placing the wheel does
        // not write back into the rule.
        hourStartWheel.setCurrentItem(rule.hourStart);
        hourStartWheel.addChangingListener(wheelListener);
        hourStartWheel.setTag(tag);

        adapter = new NumericWheelAdapter(getActivity(), 0, 59, "%02d");
        adapter.setItemResource(R.layout.wheel_text_item);

        minuteStartWheel.setViewAdapter(adapter);
        minuteStartWheel.setCyclic(true);
        minuteStartWheel.setVisibleItems(3);
        minuteStartWheel.setCurrentItem(rule.minuteStart);
        minuteStartWheel.addChangingListener(wheelListener);
        minuteStartWheel.setTag(tag);

        // End time
        hourEndWheel = (WheelView) parent.findViewById(R.id.wheel_hour_end);
        minuteEndWheel = (WheelView) parent.findViewById(R.id.wheel_minute_end);

        adapter = new NumericWheelAdapter(getActivity(), 0, 23, "%02d");
        adapter.setItemResource(R.layout.wheel_text_item);

        hourEndWheel.setViewAdapter(adapter);
        hourEndWheel.setCyclic(true);
        hourEndWheel.setVisibleItems(3);
        hourEndWheel.setCurrentItem(rule.hourEnd);
        hourEndWheel.addChangingListener(wheelListener);
        hourEndWheel.setTag(tag);

        // Each wheel gets its own adapter instance, since the hour and minute ranges differ.
        adapter = new NumericWheelAdapter(getActivity(), 0, 59, "%02d");
        adapter.setItemResource(R.layout.wheel_text_item);

        minuteEndWheel.setViewAdapter(adapter);
        minuteEndWheel.setCyclic(true);
        minuteEndWheel.setVisibleItems(3);
        minuteEndWheel.setCurrentItem(rule.minuteEnd);

        // Apply Change Listeners
        minuteEndWheel.addChangingListener(wheelListener);
        minuteEndWheel.setTag(tag);
    }

    @Override
    public void onTimeChanged(int hours, int minutes, int seconds) {

    }
}
