/*
 * Unit tests of LtgUtilities' UTC date text, ScoringUtil.calculateScore and the score change
 * UserProgress keeps. attempt builds unsaved Attempts with only the fields scoring reads set. The
 * last test saves two attempts and calls update(true) after each, so the difference is taken
 * between two computed totals.
 */
package com.EvmeVan.util;

import com.EvmeVan.AppTest;
import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.user.UserProgress;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: the date format, scoring, and the score's change. */
public class RulesTest extends AppTest {

    @Test
    public void utcDatesRoundTripAndSortAsText() {
        // The last three digits, 123, make the milliseconds non-zero so the round trip shows they
        // are kept.
        Date date = new Date(1465209600123L);
        String text = LtgUtilities.getUtcDate(date);
        assertEquals("2016-06-06T10:40:00.123Z", text);
        assertEquals(date, LtgUtilities.convertToDate(text));
        // the menu cuts the last five characters off the stored test date
        assertEquals("2016-06-06T10:40:00", text.substring(0, text.length() - 5));
        // the server's forms: no millis, micros, an offset; and nothing readable at all
        assertEquals(new Date(1465209600000L), LtgUtilities.convertToDate("2016-06-06T10:40:00"));
        // Six fractional digits are cut to three: .123456 is read as 123 milliseconds, the same
        // instant as date.
        assertEquals(date, LtgUtilities.convertToDate("2016-06-06T10:40:00.123456"));
        // 12:40 at +02:00 is 10:40 UTC, the same instant as the seconds-only form above.
        assertEquals(new Date(1465209600000L), LtgUtilities.convertToDate("2016-06-06T12:40:00+02:00"));
        assertEquals(new Date(0), LtgUtilities.convertToDate(""));
        // The fixed-width, zero-padded form makes text order match time order: 5 ms gives
        // ...00.005Z, which sorts before ...01.000Z.
        assertTrue(LtgUtilities.getUtcDate(new Date(5)).compareTo(LtgUtilities.getUtcDate(new Date(1000))) < 0);
    }

    /**
     * A null correct marks a skipped question, so is_answered becomes false; duration is fixed at
     * 20 so only difficulty and correctness vary.
     */
    private static Attempt attempt(int difficulty, Boolean correct) {
        Attempt attempt = new Attempt();
        attempt.estimated_difficulty.set(difficulty);
        attempt.is_correct.set(correct);
        attempt.is_answered.set(correct != null);
        attempt.duration.set(20);
        return attempt;
    }

    @Test
    public void scoreIsOnTheTestScaleAndZeroWithoutData() {
        // With no attempts the result is 0, not the 200 floor of the scale.
        assertEquals(Integer.valueOf(0), ScoringUtil.calculateScore(new ArrayList<Attempt>()));
        // right at 600 says above it, wrong at 500 below it
        assertEquals(Integer.valueOf(700), ScoringUtil.calculateScore(new ArrayList<>(Arrays.asList(attempt(600, true)))));
        // With the line before, 700 and 400 average to 550, which the next assertion expects when
        // the wrong answer is a skip instead.
        assertEquals(Integer.valueOf(400), ScoringUtil.calculateScore(new ArrayList<>(Arrays.asList(attempt(500, false)))));
        // a skipped question counts as wrong; the mean is rounded to the scale's step
        assertEquals(Integer.valueOf(550), ScoringUtil.calculateScore(new ArrayList<>(Arrays.asList(attempt(600, true), attempt(500, null)))));
        // clamped to 200..800
        assertEquals(Integer.valueOf(800), ScoringUtil.calculateScore(new ArrayList<>(Arrays.asList(attempt(790, true)))));
        // A wrong answer at 210 would land under the scale, and the result is raised to its floor
        // of 200.
        assertEquals(Integer.valueOf(200), ScoringUtil.calculateScore(new ArrayList<>(Arrays.asList(attempt(210, false)))));
    }

    @Test
    public void scoreChangeIsMeasuredAgainstThePreviousTotal() throws Exception {
        seedContent();
        Question question = Question.table.getById("/api/v1/question/3");
        Attempt first = new Attempt(question);
        first.is_correct.set(false);
        first.is_answered.set(true);
        first.duration.set(10);
        first.estimated_difficulty.set(650);
        Attempt.table.add(first);
        // update(true) runs after the attempt is added, so before is the score with this one wrong
        // answer counted.
        UserProgress.getInstance().update(true);
        int before = UserProgress.getInstance().getScore();

        Attempt second = new Attempt(Question.table.getById("/api/v1/question/6"));
        second.is_correct.set(true);
        second.is_answered.set(true);
        second.duration.set(10);
        second.estimated_difficulty.set(650);
        Attempt.table.add(second);
        UserProgress.getInstance().update(true);
        int after = UserProgress.getInstance().getScore();
        assertTrue(after > before);
        // The change is after minus before, measured from the previous total rather than from the
        // first score ever computed.
        assertEquals(Integer.valueOf(after - before), UserProgress.getInstance().getDiffScore());
        // The same difference is also stored under diff_score; 0 is only the default returned when
        // that key is missing.
        assertEquals(Integer.valueOf(after - before), LocalStorage.getInstance().getInteger("diff_score", 0));
    }
}
