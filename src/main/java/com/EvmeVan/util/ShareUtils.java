/*
 * The Builder collects a subject, a message and a map from package name to link text, and build
 * hands them to a ShareUtils. share asks the PackageManager for every activity that accepts a
 * plain-text ACTION_SEND, then builds one explicit intent per activity. It opens the system
 * chooser with those intents. An app whose package is a key in the map gets the message, a newline
 * and its link; every other app gets the message alone.
 */
package com.EvmeVan.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.LabeledIntent;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shares a text through the apps that take one. An app with its own link in the map gets that
 * link's text instead of the general message.
 */
public class ShareUtils {

    private final Context context;
    private final String subject;
    private final String message;
    /**
     * This is the builder's own map, not a copy, so a later addLinks on the same builder also
     * changes an already built ShareUtils.
     */
    private final Map<String, String> links;

    private ShareUtils(Builder builder) {
        context = builder.context;
        subject = builder.subject;
        message = builder.message;
        links = builder.links;
    }

    public static class Builder {
        private final Context context;
        /**
         * An unset subject or message is sent as an empty string extra, never null.
         */
        private String subject = "";
        private String message = "";
        private final Map<String, String> links = new HashMap<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder addMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder addLinks(Map<String, String> links) {
            // putAll merges, so a package given twice keeps the later link; a null map throws
            // NullPointerException.
            this.links.putAll(links);
            return this;
        }

        public ShareUtils build() {
            return new ShareUtils(this);
        }
    }

    Intent textIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /** Opens the chooser: one entry per app that takes text, each with its own text. */
    public void share() {
        PackageManager packageManager = context.getPackageManager();
        // The query only matches on action and type, so the text here does not affect which apps
        // are found.
        List<ResolveInfo> apps = packageManager.queryIntentActivities(textIntent(message), 0);
        List<Intent> targeted = new ArrayList<>();
        for (ResolveInfo app : apps) {
            String packageName = app.activityInfo.packageName;
            String link = links.get(packageName);
            // For example, message "Try it" with link "promo" becomes "Try it\npromo".
            Intent intent = textIntent(link == null ? message : message + "\n" + link);
            intent.setClassName(packageName, app.activityInfo.name);
            // LabeledIntent keeps each app's own label and icon in the chooser list.
            targeted.add(new LabeledIntent(intent, packageName, app.loadLabel(packageManager), app.icon));
        }
        Intent chooser;
        if (targeted.isEmpty()) {
            chooser = Intent.createChooser(textIntent(message), subject);
        } else {
            // createChooser takes one target, so the last intent is removed to avoid listing it
            // twice, and the rest go in EXTRA_INITIAL_INTENTS.
            chooser = Intent.createChooser(targeted.remove(targeted.size() - 1), subject);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targeted.toArray(new Parcelable[0]));
        }
        if (!(context instanceof android.app.Activity)) {
            // A context that is not an Activity can start an activity only with
            // FLAG_ACTIVITY_NEW_TASK.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
