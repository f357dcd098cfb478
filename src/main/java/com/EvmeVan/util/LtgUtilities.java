/*
 * Static helpers the screens call directly: UTC date text and parsing, asset reading, the app
 * locale, text and HTML rewriting, the device country and network, dp conversion, colour tweaks
 * and view animations. The animations start at once and, where they take an LtgCallback, report
 * their end through it. The view helpers come in pairs: showView with hideView, and showFromBottom
 * with hideToBottom. Resources and system services come from the application object returned by
 * LtgApp.getInstance().
 */
package com.EvmeVan.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.flashcard.FlashcradOverlayActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers shared by the screens: dates, assets, locale, units, colours and view animations. */
public final class LtgUtilities {

    /**
     * Called once when the animation it was passed to has ended.
     */
    public interface LtgCallback {
        void done();
    }

    /** The app's UTC date format; sortable as text, and its last 5 characters are ".SSSZ". */
    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Milliseconds, used by every overload that takes no duration.
     */
    private static final int DEFAULT_DURATION = 300;
    /**
     * Group 1 captures the query after "latex?" up to the closing quote of src; matching ignores
     * case, so IMG and SRC also match.
     */
    private static final Pattern LATEX_IMAGE = Pattern.compile("<img[^>]*src=\"[^\"]*latex\\?([^\"]*)\"[^>]*>", Pattern.CASE_INSENSITIVE);

    private LtgUtilities() {
    }

    // ---- dates and text ----

    public static String getUtcDate() {
        return getUtcDate(new Date());
    }

    public static String getUtcDate(Date date) {
        // A new formatter on each call, because SimpleDateFormat keeps mutable state and shared
        // instances would clash across threads.
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
        // The formatter is fixed to UTC so the literal Z the pattern writes is true.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** The local "yyyy-MM-dd" of a date that getUtcDate wrote, the day it was chosen on here. */
    public static String getLocalDay(String utcDate) {
        // The formatter uses the device's default zone, so an instant late in the UTC day can come
        // out as the next day east of UTC.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(convertToDate(utcDate));
    }

    /**
     * Reads a UTC date as getUtcDate writes it, or the server's forms (no millis, micros, an
     * offset); anything unreadable is the epoch.
     */
    public static Date convertToDate(String text) {
        // 19 is the length of "yyyy-MM-ddTHH:mm:ss"; shorter text falls back to the epoch.
        if (text == null || text.length() < 19) {
            return new Date(0);
        }
        String base = text.substring(0, 19);
        String rest = text.substring(19);
        long millis = 0;
        Matcher fraction = Pattern.compile("^\\.(\\d+)").matcher(rest);
        if (fraction.find()) {
            // Pads the fraction and keeps three digits: ".5" gives 500 ms and ".123456" gives 123,
            // dropping the micros.
            String digits = (fraction.group(1) + "00").substring(0, 3);
            millis = Long.parseLong(digits);
            rest = rest.substring(fraction.end());
        }
        // What is left is an offset or Z. "+08:00" becomes "GMT+08:00", and nothing or "Z" means
        // UTC; Java's TimeZone reads an ID it can't parse as GMT.
        String zone = rest.isEmpty() || rest.equals("Z") ? "UTC" : "GMT" + rest.replace("Z", "");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        try {
            // The pattern has no fraction, so the millis parsed above are added to the parsed
            // instant.
            return new Date(format.parse(base).getTime() + millis);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    /** A file of the app's assets as UTF-8 text, or "" when it can't be read. */
    public static String readFile(String path) {
        try {
            InputStream in = LtgApp.getInstance().getAssets().open(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                // Decoding the whole buffer at once keeps multi-byte UTF-8 characters whole even
                // when a read splits them.
                return out.toString("UTF-8");
            } finally {
                // Closing in finally releases the asset stream even when reading or decoding
                // throws.
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
    }

    /** Makes the language the app's locale. */
    public static void setLocale(User.Language language) {
        // Only the two Chinese languages map to their own locale; every other value, null
        // included, gives English.
        Locale locale = language == User.Language.SIMPLIFIED_CHINESE ? Locale.SIMPLIFIED_CHINESE
                : language == User.Language.TRADITIONAL_CHINESE ? Locale.TRADITIONAL_CHINESE : Locale.ENGLISH;
        // The JVM default changes too, so capitalize and any other Locale.getDefault() user follow
        // the chosen language.
        Locale.setDefault(locale);
        Resources resources = LtgApp.getInstance().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Upper-cases only the first char in the current default locale; null or empty text gives
        // "".
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** The initials of the words: "Problem Solving" gives "PS". */
    public static String getAbbreviation(String text) {
        StringBuilder initials = new StringBuilder();
        if (text != null) {
            // Trimming first avoids an empty leading word, and the isEmpty check drops the single
            // empty word that blank text splits into.
            for (String word : text.trim().split("\\s+")) {
                if (!word.isEmpty()) initials.append(word.charAt(0));
            }
        }
        return initials.toString();
    }

    /** Turns images rendered from LaTeX (src "...latex?EXPR") back into TeX for MathJax. */
    public static String getLatexFromImages(String html) {
        if (html == null) {
            return "";
        }
        Matcher matcher = LATEX_IMAGE.matcher(html);
        // A StringBuffer, because Matcher.appendReplacement takes one on the Android Java level
        // this code uses.
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String tex;
            try {
                // Example: src="/latex?x%5E2" decodes to x^2 and becomes \(x^2\). A malformed
                // percent escape throws IllegalArgumentException, and then the raw text is kept.
                tex = URLDecoder.decode(matcher.group(1), "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                tex = matcher.group(1);
            }
            // quoteReplacement keeps the backslashes and any $ in the TeX from being read as group
            // references.
            matcher.appendReplacement(out, Matcher.quoteReplacement("\\(" + tex + "\\)"));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Writes characters beyond ASCII as numeric entities, so any page encoding shows them. */
    public static String safeHtml(String html) {
        if (html == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(html.length());
        for (int i = 0; i < html.length(); ) {
            // Reading code points turns a surrogate pair into a single entity: é becomes &#233;
            // and U+1F600 becomes &#128512;.
            int codePoint = html.codePointAt(i);
            if (codePoint < 128) {
                out.append((char) codePoint);
            } else {
                out.append("&#").append(codePoint).append(';');
            }
            // Steps by one char, or by two for a surrogate pair, so the loop never lands inside a
            // pair.
            i += Character.charCount(codePoint);
        }
        return out.toString();
    }

    /** The two-letter country of the SIM or network, else of the locale, in lower case. */
    public static String getCountryCode() {
        // The telephony service can be missing, so every lookup checks for null before falling
        // back to the next source.
        TelephonyManager telephony = (TelephonyManager) LtgApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony == null ? null : telephony.getSimCountryIso();
        if (country == null || country.isEmpty()) {
            country = telephony == null ? null : telephony.getNetworkCountryIso();
        }
        if (country == null || country.isEmpty()) {
            // The locale's country can itself be empty, and then the result is "".
            country = Locale.getDefault().getCountry();
        }
        return country.toLowerCase(Locale.US);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network this reports false.
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Shows the image over the screen once: the storage key remembers it was seen. */
    public static void showOverlayImage(int drawableRes, String storageKey, Activity activity) {
        // The flag is stored before the activity starts, so later calls with the same key do
        // nothing, whatever happens to the overlay.
        if (!LocalStorage.getInstance().getBoolean(storageKey)) {
            LocalStorage.getInstance().set(storageKey, true);
            Intent intent = new Intent(activity, FlashcradOverlayActivity.class);
            intent.putExtra("res_id", drawableRes);
            activity.startActivity(intent);
        }
    }

    // ---- dimensions and colours ----

    public static int convertToPixels(int dp) {
        // dp times the screen density, rounded: at density 1.5, 3 dp gives 4.5, which rounds to 5
        // px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                LtgApp.getInstance().getResources().getDisplayMetrics()));
    }

    public static int darkenColor(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales only the brightness (V) of HSV; 0.8 makes the colour 20% darker and keeps hue,
        // saturation and alpha.
        hsv[2] *= factor;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** Recolours the view's own background shape at once (other views sharing it keep theirs). */
    public static void changeShapeBackgroundColor(View view, int color) {
        Drawable background = view.getBackground();
        // With no background there is no shape to recolour, so a plain colour is set instead.
        if (background == null) {
            view.setBackgroundColor(color);
            return;
        }
        // mutate gives this view its own drawable state before recolouring. Drawable types other
        // than the three handled keep their colour and are only redrawn.
        background = background.mutate();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(color);
        } else if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background).getPaint().setColor(color);
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background).setColor(color);
        }
        view.invalidate();
    }

    private static void animateColor(Object target, String property, int from, int to, int duration) {
        // ArgbEvaluator blends each channel, and the property name reaches the view's setTextColor
        // or setBackgroundColor setter.
        ObjectAnimator animator = ObjectAnimator.ofObject(target, property, new ArgbEvaluator(), from, to);
        animator.setDuration(duration);
        animator.start();
    }

    public static void changeTextColor(TextView view, int from, int to) {
        changeTextColor(view, from, to, DEFAULT_DURATION);
    }

    public static void changeTextColor(TextView view, int from, int to, int duration) {
        animateColor(view, "textColor", from, to, duration);
    }

    public static void changeColorFilter(final ImageView view, int from, int to) {
        // Applied through an update listener that sets each frame's blended colour as the image's
        // colour filter.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.setDuration(DEFAULT_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setColorFilter((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    public static void changeBackgroundColor(View view, int from, int to) {
        animateColor(view, "backgroundColor", from, to, DEFAULT_DURATION);
    }

    // ---- view animations ----

    private static Animation.AnimationListener ending(final Runnable end) {
        return new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override public void onAnimationEnd(Animation animation) { end.run(); }
        };
    }

    public static void showView(View view) {
        showView(view, DEFAULT_DURATION);
    }

    /** Makes the view visible with a fade in; the view keeps its own alpha. */
    public static void showView(View view, int duration) {
        // The view is made visible first, otherwise the fade in would run on a view that isn't
        // drawn.
        view.setVisibility(View.VISIBLE);
        AlphaAnimation fade = new AlphaAnimation(0, 1);
        fade.setDuration(duration);
        view.startAnimation(fade);
    }

    public static void hideView(View view) {
        hideView(view, DEFAULT_DURATION);
    }

    /** Fades the view out, then removes it from the layout (GONE). */
    public static void hideView(final View view, int duration) {
        AlphaAnimation fade = new AlphaAnimation(1, 0);
        fade.setDuration(duration);
        fade.setAnimationListener(ending(new Runnable() {
            @Override
            public void run() {
                // The view stays in the layout while it fades and is set GONE only when the fade
                // ends.
                view.setVisibility(View.GONE);
            }
        }));
        view.startAnimation(fade);
    }

    public static void switchViews(View from, View to) {
        switchViews(from, to, DEFAULT_DURATION, null);
    }

    public static void switchViews(View from, View to, LtgCallback callback) {
        switchViews(from, to, DEFAULT_DURATION, callback);
    }

    /** Cross-fades from one view to the other; the callback runs when both are done. */
    public static void switchViews(final View from, final View to, int duration, final LtgCallback callback) {
        // The AlphaAnimation fades relative to the view's own alpha, so alpha is reset to 1 in
        // case earlier property animations left it lower, 0 included.
        to.setAlpha(1);
        showView(to, duration);
        AlphaAnimation fade = new AlphaAnimation(1, 0);
        fade.setDuration(duration);
        fade.setAnimationListener(ending(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE rather than GONE keeps the old view's space, so the layout doesn't
                // jump. The callback runs when the old view's fade ends, and both fades share one
                // duration.
                from.setVisibility(View.INVISIBLE);
                if (callback != null) callback.done();
            }
        }));
        from.startAnimation(fade);
    }

    public static void moveView(View view, int fromX, int toX, int fromY, int toY, int duration) {
        moveView(view, fromX, toX, fromY, toY, duration, null);
    }

    /** Slides the view's translation from one offset to the other. */
    public static void moveView(View view, int fromX, int toX, int fromY, int toY, int duration, final LtgCallback callback) {
        AnimatorSet move = new AnimatorSet();
        // The translations are offsets from the view's layout position, played at the same time.
        move.playTogether(ObjectAnimator.ofFloat(view, "translationX", fromX, toX),
                ObjectAnimator.ofFloat(view, "translationY", fromY, toY));
        move.setDuration(duration);
        run(move, callback);
    }

    /**
     * The listener is added before start, so the callback fires even for a zero-length animation.
     */
    private static void run(Animator animator, final LtgCallback callback) {
        if (callback != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    callback.done();
                }
            });
        }
        animator.start();
    }

    public static void scaleView(View view, float[] scales, int[] durations, int pivotX, int pivotY) {
        scaleView(view, scales, durations, pivotX, pivotY, null, null);
    }

    public static void scaleView(View view, float[] scales, int[] durations, int pivotX, int pivotY, LtgCallback callback) {
        scaleView(view, scales, durations, pivotX, pivotY, null, callback);
    }

    public static void scaleView(View view, float[] scales, int[] durations, int pivotX, int pivotY, TimeInterpolator interpolator) {
        scaleView(view, scales, durations, pivotX, pivotY, interpolator, null);
    }

    /** Scales the view through scales[0], scales[1], ... taking durations[i] for each step. */
    public static void scaleView(View view, float[] scales, int[] durations, int pivotX, int pivotY,
                                 TimeInterpolator interpolator, LtgCallback callback) {
        // Pivots are in the view's own pixels, from its top-left corner.
        view.setPivotX(pivotX);
        view.setPivotY(pivotY);
        AnimatorSet steps = new AnimatorSet();
        Animator previous = null;
        // scales needs durations.length + 1 entries. For example, scales {1, 1.2, 1} with
        // durations {150, 150} grows and then shrinks back over 300 ms.
        for (int i = 0; i < durations.length; i++) {
            AnimatorSet step = new AnimatorSet();
            step.playTogether(ObjectAnimator.ofFloat(view, "scaleX", scales[i], scales[i + 1]),
                    ObjectAnimator.ofFloat(view, "scaleY", scales[i], scales[i + 1]));
            step.setDuration(durations[i]);
            if (interpolator != null) step.setInterpolator(interpolator);
            // The first step plays on its own, and each later step starts after the one before it,
            // so the steps run in order.
            if (previous == null) steps.play(step); else steps.play(step).after(previous);
            previous = step;
        }
        run(steps, callback);
    }

    public static void hideToBottom(View view) {
        hideToBottom(view, DEFAULT_DURATION);
    }

    /** Slides the view down out of sight. */
    public static void hideToBottom(View view, int duration) {
        // Adding the bottom margin moves the view fully past the edge: a height of 120 and a
        // margin of 16 give a 136 px shift.
        int margin = view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin : 0;
        // Only the translation changes; the view stays VISIBLE and keeps its space in the layout.
        view.animate().translationY(view.getHeight() + margin).setDuration(duration).start();
    }

    /** Shows the view and slides it up into its place. */
    public static void showFromBottom(View view) {
        view.setVisibility(View.VISIBLE);
        // A translation of 0 brings the view back to its layout position, undoing hideToBottom.
        view.animate().translationY(0).setDuration(DEFAULT_DURATION).start();
    }
}
