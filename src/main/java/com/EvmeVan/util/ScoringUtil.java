package com.EvmeVan.util;

import android.content.res.Resources;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.Attempt;

import java.util.ArrayList;

/**
 * Estimates a score on the test's scale from attempts. Each question's estimated_difficulty is on
 * that scale: a right answer says the user is above it, a wrong or skipped one says below, by a
 * sixth of the scale. The estimate is the mean of these, clamped to the scale and rounded to its
 * step; 0 when no attempt has a difficulty (no score yet).
 */
public final class ScoringUtil {

    private ScoringUtil() {
    }

    public static Integer calculateScore(ArrayList<Attempt> attempts) {
        Resources resources = LtgApp.getInstance().getResources();
        int min = resources.getInteger(R.integer.ltg_property_score_min);
        int max = resources.getInteger(R.integer.ltg_property_score_max);
        int step = resources.getInteger(R.integer.ltg_property_score_offset);
        int margin = (max - min) / 6;

        long sum = 0;
        int counted = 0;
        if (attempts != null) {
            for (Attempt attempt : attempts) {
                Integer difficulty = attempt.estimated_difficulty.getValue();
                if (difficulty == null) {
                    continue;
                }
                boolean correct = Boolean.TRUE.equals(attempt.is_correct.getValue());
                sum += correct ? difficulty + margin : difficulty - margin;
                counted++;
            }
        }
        if (counted == 0) {
            return 0;
        }
        long score = Math.round((double) sum / counted / step) * step;
        return (int) Math.max(min, Math.min(max, score));
    }
}
