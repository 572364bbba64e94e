/*
 * Holds text-widget styling settings: a map from each TextView class to the theme attribute for
 * its default style, plus tinting flags and an optional font path. The defaults are filled once
 * when the class loads, with AppCompat widgets added only when they can be found, and each
 * instance copies them and lays the builder's custom styles on top. Instances come from
 * Builder.build, and setInstance keeps one as the shared instance.
 */
package com.evveto.smoothplayer.tint;

import android.os.Build;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evveto.smoothplayer.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TintManager {
    /**
     * Keys are widget classes and values are theme attributes for their default style;
     * MultiAutoCompleteTextView shares the AutoCompleteTextView attribute.
     */
    private static final Map<Class<? extends TextView>, Integer> defaultStyles = new HashMap<>();

    static {
        defaultStyles.put(TextView.class, android.R.attr.textViewStyle);
        defaultStyles.put(Button.class, android.R.attr.buttonStyle);
        defaultStyles.put(EditText.class, android.R.attr.editTextStyle);
        defaultStyles.put(AutoCompleteTextView.class, android.R.attr.autoCompleteTextViewStyle);
        defaultStyles.put(MultiAutoCompleteTextView.class, android.R.attr.autoCompleteTextViewStyle);
        defaultStyles.put(CheckBox.class, android.R.attr.checkboxStyle);
        defaultStyles.put(RadioButton.class, android.R.attr.radioButtonStyle);
        defaultStyles.put(ToggleButton.class, android.R.attr.buttonStyleToggle);

        // The AppCompat classes are registered only when TintSupport finds them at runtime.
        if (TintSupport.isSupportWidgetsAvailable()) {
            registerSupportWidgets();
        }
    }

    private static void registerSupportWidgets() {
        defaultStyles.put(AppCompatTextView.class, android.R.attr.textViewStyle);
        defaultStyles.put(AppCompatButton.class, android.R.attr.buttonStyle);
        defaultStyles.put(AppCompatEditText.class, android.R.attr.editTextStyle);
        defaultStyles.put(AppCompatAutoCompleteTextView.class, android.R.attr.autoCompleteTextViewStyle);
        defaultStyles.put(AppCompatMultiAutoCompleteTextView.class, android.R.attr.autoCompleteTextViewStyle);
        defaultStyles.put(AppCompatCheckBox.class, android.R.attr.checkboxStyle);
        defaultStyles.put(AppCompatRadioButton.class, android.R.attr.radioButtonStyle);
        // This is the only checked-text-view entry; the platform list above has no
        // CheckedTextView.
        defaultStyles.put(AppCompatCheckedTextView.class, android.R.attr.checkedTextViewStyle);
    }

    private static TintManager instance;

    private final Map<Class<? extends TextView>, Integer> customStyles;
    private final Set<Class<?>> ignoredClasses;
    private final boolean honeycombOrLater;
    private final boolean tintEnabled;
    private final boolean tintBackground;
    private final boolean useFontPath;
    private final int fontPathAttr;
    private final String fontPath;

    /**
     * Custom styles are added after the defaults are copied, so a custom entry for a class
     * replaces that class's default. The resulting map and the ignored classes are exposed only as
     * unmodifiable views.
     */
    protected TintManager(Builder builder) {
        this.useFontPath = builder.fontPathSet;
        this.fontPath = builder.fontPath;
        this.fontPathAttr = builder.fontPathAttr;
        this.honeycombOrLater = builder.honeycombOrLater;
        this.tintEnabled = builder.tintEnabled;
        this.tintBackground = builder.ignoreBackground;

        Map<Class<? extends TextView>, Integer> map = new HashMap<>(defaultStyles);
        map.putAll(builder.customStyles);

        customStyles = Collections.unmodifiableMap(map);
        ignoredClasses = Collections.unmodifiableSet(builder.ignoredClasses);
    }


    /**
     * Replaces any shared instance that was set before.
     */
    public static void setInstance(TintManager tintManager) {
        instance = tintManager;
    }

    public static class Builder {
        /**
         * Version 11 is Honeycomb, which gives the flag its name.
         */
        private boolean honeycombOrLater = Build.VERSION.SDK_INT >= 11;
        private boolean tintEnabled = true;
        private boolean ignoreBackground = false;


        private int fontPathAttr = R.attr.fontPath;
        private boolean fontPathSet = false;
        private String fontPath = null;

        private Map<Class<? extends TextView>, Integer> customStyles = new HashMap<>();
        private Set<Class<?>> ignoredClasses = new HashSet<>();

        public Builder setFontPath(String fontPath) {
            // The flag is true only for a non-null, non-empty path.
            fontPathSet = !TextUtils.isEmpty(fontPath);
            this.fontPath = fontPath;
            return this;
        }


        public TintManager build() {
            // The flag is worked out again from the final path, so it matches the path the
            // instance receives.
            fontPathSet = !TextUtils.isEmpty(fontPath);
            return new TintManager(this);
        }

    }

}
