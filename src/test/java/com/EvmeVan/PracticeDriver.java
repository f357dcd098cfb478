package com.EvmeVan;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.QuestionView;
import com.EvmeVan.ui.view.LtgViewPager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the question pages' part, which Robolectric's WebView can't: a page reports that it
 * finished loading and that MathJax is done, and calls back when the user taps an answer or
 * swipes one away, as the page's script does through its "Android" interface.
 */
public final class PracticeDriver {

    private PracticeDriver() {
    }

    @SuppressWarnings("unchecked")
    public static List<QuestionView> questionViews(PracticeQuestionsActivity activity) throws Exception {
        Field field = PracticeQuestionsActivity.class.getDeclaredField("questionViews");
        field.setAccessible(true);
        return (List<QuestionView>) field.get(activity);
    }

    /** The page's script interface. */
    public static Object page(PracticeQuestionsActivity activity, int index) throws Exception {
        WebView webView = questionViews(activity).get(index).getWebView();
        return shadowOf(webView).getJavascriptInterface("Android");
    }

    public static void call(Object page, String method, Object... args) throws Exception {
        for (Method m : page.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.invoke(page, args);
                return;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The page at the index finishes loading and typesetting. */
    public static void load(final PracticeQuestionsActivity activity, final int index) throws Exception {
        final QuestionView view = questionViews(activity).get(index);
        AppTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(view.getWebView()).getWebViewClient() != null || view.isReady();
            }
        });
        WebViewClient client = shadowOf(view.getWebView()).getWebViewClient();
        if (client != null) {
            client.onPageFinished(view.getWebView(), "file:///android_asset/");
        }
        call(page(activity, index), "mathjaxMessage", "begin");
        call(page(activity, index), "mathjaxMessage", "end");
    }

    /** The countdown runs out (about three seconds). */
    public static void waitForCountdown(final PracticeQuestionsActivity activity) throws Exception {
        AppTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Method finished = PracticeQuestionsActivity.class.getDeclaredMethod("isCountdownFinished");
                finished.setAccessible(true);
                return (Boolean) finished.invoke(activity);
            }
        });
    }

    /** The user taps the choice on the current page. */
    public static void answer(PracticeQuestionsActivity activity, int index, int choice) throws Exception {
        call(page(activity, index), "selectAnswer", choice);
        AppTest.settle(50);
    }

    /** In a test the finish asks first (TestFinishDialog): the user confirms. */
    public static void confirmFinishTest(final PracticeQuestionsActivity activity) throws Exception {
        AppTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getFragmentManager().findFragmentByTag("finish test dialog") != null;
            }
        });
        android.app.DialogFragment dialog = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("finish test dialog");
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The user swipes to the next page. */
    public static void next(PracticeQuestionsActivity activity) throws Exception {
        LtgViewPager pager = (LtgViewPager) activity.findViewById(R.id.practice_questions_pager);
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        AppTest.settle(50);
    }
}
