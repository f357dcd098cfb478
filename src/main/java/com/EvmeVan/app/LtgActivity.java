/*
 * Base activity shared by the app's screens. It gives subclasses access to the app-wide singletons
 * and keeps LtgApp's current-activity reference pointing at the resumed screen. A static counter
 * of started activities tells LtgApp when the app as a whole starts and stops. It also saves and
 * restores user progress and points when the activity state is saved, shows the update dialog on
 * request, and supplies empty download callbacks for subclasses to override.
 */
package com.EvmeVan.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;

import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.AndroidBug5497Workaround;

public class LtgActivity extends FragmentActivity implements LtgDatabase.ContentCallbacks {

	private boolean isInputActivity = false;
	private UpdateVersionDialog updateVersionDialog;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the home button of the action bar closes the activity
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result =  super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Shared by every LtgActivity instance. Null means no activity is started; otherwise it holds
     * the number of activities between onStart and onStop.
     */
    private static Integer sessionDepth = null;

	public LocalStorage getLocalStorage() {
        return LocalStorage.getInstance();
	}

	public UserInfo getUserInfo() {
        return UserInfo.getInstance();
	}

	public PointsSystem getPointsSystem() {
        return PointsSystem.getInstance();
	}

	public UserProgress getUserProgress() {
        return UserProgress.getInstance();
	}

	public LtgDatabase getDataBase() {
		return LtgDatabase.getInstance();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the launcher sends MAIN again to a task that already has screens, this activity
        // finishes instead of putting a second copy on top.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                Log.d(LtgApp.LTG_TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //*******************************************
        //** saves static fields                   **
        //*******************************************
        UserProgress.getInstance().saveToBundle(outState);
        PointsSystem.getInstance().saveToBundle(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        //*******************************************
        //** restore static fields                **
        //*******************************************
        UserProgress.getInstance().restoreFromBundle(savedInstanceState);
        PointsSystem.getInstance().restoreFromBundle(savedInstanceState);
    }

    @Override
	protected void onResume() {
		super.onResume();
        ((LtgApp) getApplication()).setCurrentActivity(this);
        // Only activities that called setInputActivity(true) get the layout workaround, and it is
        // applied again on each resume.
        if (isInputActivity) AndroidBug5497Workaround.assistActivity(this);
	}

    @Override
    protected void onPause() {
        super.onPause();
        clearReferences();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearReferences();
    }

    /**
     * The reference is cleared only if it still points to this activity, so a screen that was
     * resumed later stays registered when this one is destroyed.
     */
    private void clearReferences(){
        LtgActivity currActivity = ((LtgApp) getApplication()).getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            ((LtgApp) getApplication()).setCurrentActivity(null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only the first start calls the app's onStart. For example: A starts (1), B starts (2), A
        // stops (1), and B stops (0), which resets the counter to null and calls the app's onStop.
        if (sessionDepth == null) {
            sessionDepth = 1;
            ((LtgApp) getApplication()).onStart();
        }
        else {
            sessionDepth++;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        sessionDepth--;
        if (sessionDepth == 0) {
            sessionDepth = null;
            ((LtgApp) getApplication()).onStop();
        }
    }

	protected void setInputActivity(boolean isInputActivity) {
		this.isInputActivity = isInputActivity;
	}

	public void showUpdateVersionDialog() {
		// The dialog is created and shown once per activity. Later calls do nothing, even after
		// the dialog has been dismissed.
		if (updateVersionDialog == null) {
			updateVersionDialog = new UpdateVersionDialog();
			if (!updateVersionDialog.isVisible())
				updateVersionDialog.show(getFragmentManager(), "update version");
		}
	}

	/**
	 * Empty by default; LtgApp calls these on the current activity when a background download
	 * ends.
	 */
	@Override
	public void onDataUploaded() {

	}

	@Override
	public void onDataUploadFailed() {

	}
}
