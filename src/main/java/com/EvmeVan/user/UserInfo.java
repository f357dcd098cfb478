package com.EvmeVan.user;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.EvmeVan.R;
import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.view.RateDialog;
import com.EvmeVan.ui.view.ShareDialog;
import com.EvmeVan.ui.view.TopSchoolsDialog;

/**
 * Facts about the user that the screens ask for: the language, whether they are logged in, and
 * the engagement popups (rate, share, top schools) with the rewards for rating and sharing.
 */
public class UserInfo {

    /** A popup is offered after this many finished practices since the last one. */
    static final int PRACTICES_BETWEEN_POPUPS = 3;
    private static final String POPUP_COUNTER = "popup_counter";

    private static UserInfo instance;

    public static synchronized UserInfo getInstance() {
        if (instance == null) {
            instance = new UserInfo();
        }
        return instance;
    }

    public User.Language getLanguage() {
        Integer language = User.singleton.get().language.getValue();
        User.Language[] languages = User.Language.values();
        return language == null || language < 0 || language >= languages.length ? User.Language.ENGLISH : languages[language];
    }

    /** True once the server gave the user an id and an API key. */
    public boolean isUserLoggedIn() {
        String id = User.singleton.get().resource_uri.getValue();
        String apiKey = LocalStorage.getInstance().get("user_api_key");
        return id != null && !id.isEmpty() && apiKey != null && !apiKey.isEmpty();
    }

    /** Starts counting practices towards the next popup anew. */
    public void initPopups() {
        LocalStorage.getInstance().set(POPUP_COUNTER, 0);
    }

    /** Counts a finished practice; true when a popup is due and one is left to show. */
    public boolean needToShowPopup() {
        int count = LocalStorage.getInstance().getInteger(POPUP_COUNTER, 0) + 1;
        LocalStorage.getInstance().set(POPUP_COUNTER, count);
        return count >= PRACTICES_BETWEEN_POPUPS && nextPopup() != null;
    }

    public void showPopup(FragmentManager fragmentManager) {
        DialogFragment popup = nextPopup();
        if (popup != null) {
            popup.show(fragmentManager, "popup");
            initPopups();
        }
    }

    /** Rate first, then share, then top schools; none once all are done. */
    DialogFragment nextPopup() {
        User user = User.singleton.get();
        if (!Boolean.TRUE.equals(user.is_rate_us.getValue())) {
            return RateDialog.newInstance();
        }
        if (!Boolean.TRUE.equals(user.is_share.getValue())) {
            return ShareDialog.newInstance();
        }
        if (UserSchool.table.getBy(UserSchool.table.getFields().is_active, true).isEmpty()) {
            return TopSchoolsDialog.newInstance();
        }
        return null;
    }

    /** Opens the app's store page; the first rating earns its points. */
    public void rateTheApp(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
        User user = User.singleton.get();
        if (!Boolean.TRUE.equals(user.is_rate_us.getValue())) {
            user.is_rate_us.set(true);
            User.singleton.save();
            User.singleton.getTable().flush();
            PointsSystem.getInstance().addPointsEvent(PointsEvent.PointsEvents.RATING_EVENT, null);
        }
    }

    /** Opens the share chooser with the app's link. */
    public void shareTheApp(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text,
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_only)));
    }

    /** The first share earns its points. */
    public void userSharedTheApp() {
        User user = User.singleton.get();
        if (!Boolean.TRUE.equals(user.is_share.getValue())) {
            user.is_share.set(true);
            User.singleton.save();
            User.singleton.getTable().flush();
            PointsSystem.getInstance().addPointsEvent(PointsEvent.PointsEvents.SHARING_EVENT, null);
        }
    }
}
