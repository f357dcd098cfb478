/*
 * Builds one radio button per User.Language in enum order and checks the current one. On a change
 * it stores the choice on the user, switches the locale, records the choice in the default shared
 * preferences and sets the result. Choosing the language already in use changes nothing.
 */
package com.EvmeVan.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.flatpages.AboutusActivity;
import com.EvmeVan.ui.notifications.NotificationsActivity;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.util.LtgUtilities;

/**
 * The app's settings: its language, the study reminders and about us. A language change is
 * stored on the user and reported to the dashboard (language=true), which restarts in it.
 */
public class SettingsActivity extends LtgActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        RadioGroup languages = (RadioGroup) findViewById(R.id.language_list);
        User.Language current = UserInfo.getInstance().getLanguage();
        for (User.Language language : User.Language.values()) {
            RadioButton button = new RadioButton(this);
            // Ids are ordinal + 1, which onCheckedChanged undoes: the first language gets id 1 and
            // maps back to values()[0].
            button.setId(language.ordinal() + 1);
            button.setText(language.getTitle());
            button.setChecked(language == current);
            languages.addView(button);
        }
        languages.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                setLanguage(User.Language.values()[checkedId - 1]);
            }
        });
    }

    void setLanguage(User.Language language) {
        if (language == UserInfo.getInstance().getLanguage()) {
            return;
        }
        User.singleton.get().language.set(language.ordinal());
        User.singleton.save();
        User.singleton.getTable().flush();
        LtgUtilities.setLocale(language);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("language", getResources().getStringArray(R.array.languages_values)[language.ordinal()]).apply();
        // The result is only set here; the activity stays open until the user leaves it.
        setResult(RESULT_OK, new Intent().putExtra("language", true));
    }

    public void openNotifications(View view) {
        startActivity(new Intent(this, NotificationsActivity.class));
    }

    public void openAboutUs(View view) {
        startActivity(new Intent(this, AboutusActivity.class));
    }
}
