/*
 * Shows a full-screen, non-cancelable loading overlay with an optional title and top title,
 * animating a row of progress points and staying up for at least one second. newInstance puts the
 * titles into the fragment arguments. onCreateDialog copies them into fields, from the arguments
 * or from saved state, and it runs before onViewCreated reads them. onViewCreated builds the point
 * colors, starts the promoteProgressPoints chain and records when the loader appeared. dismiss
 * uses that time to delay closing until one second has passed.
 */
package com.EvmeVan.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.util.LtgUtilities;

public class LoaderDialog extends DialogFragment {

    /**
     * Minimum display time in milliseconds, also used as the dismissal delay base.
     */
    private static final long ONE_SECOND = 1000;
    /**
     * Stays 0 until onViewCreated runs, which dismiss treats as just shown.
     */
    private long timeTheDialogShowed;
    private String title;
    private String topTitle;
    /**
     * Bright colors, one per progress point, indexed by the point's child position.
     */
    private int[] progressPointsColors;
    /**
     * Dimmed versions of progressPointsColors at the same indexes, used for points that are not
     * currently lit.
     */
    private int[] progressPointsDarkColors;

    public static LoaderDialog newInstance() {
        return newInstance("", "");
    }

    public static LoaderDialog newInstance(String title) {
        return newInstance(title, "");
    }

    /**
     * Null titles become empty strings, so onViewCreated can call isEmpty on them without a null
     * check.
     */
    public static LoaderDialog newInstance(String title, String topTitle) {
        if (title == null) {
            title = "";
        }

        if (topTitle == null) {
            topTitle = "";
        }

        LoaderDialog fragment = new LoaderDialog();
        final Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_TOP_TITLE, topTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_loader, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty title leaves the view at whatever visibility the layout gives it.
        if (!title.isEmpty()) {
            view.findViewById(R.id.title).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.title)).setText(title);
        }

        if (!topTitle.isEmpty()) {
            view.findViewById(R.id.top_title).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.top_title)).setText(topTitle);
        }

        progressPointsColors = new int[] {
            getResources().getColor(R.color.sky),
            getResources().getColor(R.color.highlight2),
            getResources().getColor(R.color.red)
        };
        // Each dark color is the bright one passed through darkenColor with a factor of 0.6.
        progressPointsDarkColors = new int[] {
            LtgUtilities.darkenColor(progressPointsColors[0], 0.6f),
            LtgUtilities.darkenColor(progressPointsColors[1], 0.6f),
            LtgUtilities.darkenColor(progressPointsColors[2], 0.6f)
        };
        final LinearLayout progressPoints = (LinearLayout)view.findViewById(R.id.progress_points);
        // Every point starts dimmed. The loop indexes the three-entry color arrays by child
        // position, so the layout is expected to hold at most three points.
        for (int i = 0; i < progressPoints.getChildCount(); i++) {
            LtgUtilities.changeShapeBackgroundColor(progressPoints.getChildAt(i), progressPointsDarkColors[i]);
        }

        // Alpha is set to 0.8 before showView is called on the same view.
        view.findViewById(R.id.get_results_dialog).setAlpha(0.8f);
        LtgUtilities.showView(view.findViewById(R.id.get_results_dialog));

        promoteProgressPoints(0);

        // Taken after the view is ready, so the one-second minimum counts from the moment the
        // loader is drawn.
        timeTheDialogShowed = System.currentTimeMillis();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On a re-creation the titles come from onSaveInstanceState rather than the original
        // arguments.
        if (savedInstanceState == null) {
            title = getArguments().getString(EXTRA_TITLE);
            topTitle = getArguments().getString(EXTRA_TOP_TITLE);
        } else {
            title = savedInstanceState.getString(EXTRA_TITLE);
            topTitle = savedInstanceState.getString(EXTRA_TOP_TITLE);
        }

        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is added to the window, so this has to
        // happen here, ahead of onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Lights one point and schedules the next step. Point 0 lights at 0 ms, point 1 at 150, point
     * 2 at 300. Point 2 dims at 450, and the cycle restarts at 750 ms.
     */
    private void promoteProgressPoints(final int pointIndex) {
        // The chain ends here once the view is gone, the fragment is detached or the dialog view
        // is GONE. Without this check the posted runnables would keep running after the loader
        // closes.
        if (getView() == null || !isAdded() || getView().findViewById(R.id.dialog).getVisibility() == View.GONE) {
            return;
        }

        final LinearLayout progressPoints = (LinearLayout)getView().findViewById(R.id.progress_points);
        // Dims the point lit on the previous step. Point 0 has no predecessor, and the last point
        // is dimmed separately in the final step.
        if (pointIndex > 0) {
            LtgUtilities.changeShapeBackgroundColor(progressPoints.getChildAt(pointIndex - 1), progressPointsDarkColors[pointIndex - 1]);
        }
        LtgUtilities.changeShapeBackgroundColor(progressPoints.getChildAt(pointIndex), progressPointsColors[pointIndex]);

        if (pointIndex < 2) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    promoteProgressPoints(pointIndex + 1);
                }
            }, 150);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LtgUtilities.changeShapeBackgroundColor(progressPoints.getChildAt(pointIndex), progressPointsDarkColors[pointIndex]);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            promoteProgressPoints(0);
                        }
                    }, 300);
                }
            }, 150);
        }
    }

    /**
     * Example: called 400 ms after the loader appeared, diff is 400, so closing and the listener
     * wait 600 ms. Called at 1500 ms, both happen at once.
     */
    public void dismiss(final boolean allowingStateLoss, final LoaderDialogListener listener) {
        final long currentTime = System.currentTimeMillis();
        // Not shown yet counts as shown just now, so the full second is kept.
        final long diff = timeTheDialogShowed == 0 ? 0 : currentTime - timeTheDialogShowed;
        if (diff > ONE_SECOND) {
            dismissInternally(allowingStateLoss);
            if (listener != null) {
                listener.onDismissed();
            }
        } else {
            // Keep the loader visible for at least one second
            new Handler(){
                // The Handler is bound to the calling thread's looper, so the delayed dismissal
                // and the listener run on that thread.
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    dismissInternally(allowingStateLoss);
                    if (listener != null) {
                        listener.onDismissed();
                    }
                }
            }
            .sendEmptyMessageDelayed(0, ONE_SECOND - diff);
        }
    }

    private void dismissInternally(boolean allowingStateLoss) {
        // The host may have gone in the meantime, and the loader with it.
        if (!isAdded()) {
            return;
        }
        // dismissAllowingStateLoss lets the dismissal go through even after the host has saved its
        // state, whereas plain dismiss does not.
        if (allowingStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }

    /**
     * Keeps the titles so onCreateDialog can restore them after re-creation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_TITLE, title);
        outState.putString(EXTRA_TOP_TITLE, topTitle);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() != null) {
            // Stretches the window to fill the screen, matching the full-screen flag set in
            // onCreateDialog.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The loader cannot be closed with the back button, only through dismiss.
            getDialog().setCancelable(false);
        }
    }

    /**
     * onDismissed is called after every dismiss request, even when dismissInternally skipped the
     * dismissal because the fragment was no longer added.
     */
    public interface LoaderDialogListener {
        public void onDismissed();
    }

    /**
     * Keys shared by the arguments bundle and the saved-state bundle.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TOP_TITLE = "top_title";
}
