/*
 * Keeps the user's learning progress in memory as maps keyed by id strings of categories,
 * sections, lessons, concepts and question sets, rebuilt from the local tables on each update
 * call. An update first counts question sets per lesson and section from the content tables. It
 * then replays every stored attempt to fill the solved, correct, skipped, score and mean-duration
 * figures, derives the overall total and its change, and reloads learned lessons. Last, it writes
 * per-section and per-concept statistics rows. The getters only read these maps, so they reflect
 * the last update or bundle restore, and one shared instance is reached through getInstance and
 * replaced through clear.
 */
package com.EvmeVan.user;

import android.os.Bundle;
import android.util.Log;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.content.Concept;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.Question.SourceType;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.TheoryLearned;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserConceptStatistics;
import com.EvmeVan.db.user.UserSectionStatistics;
import com.EvmeVan.util.LtgUtilities;
import com.EvmeVan.util.ScoringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * All state lives in instance fields of the shared object, so what one update computes is what
 * every getter returns until the next update, restoreFromBundle or clear.
 */
public class UserProgress {

    // Singleton
    private static UserProgress userProgress;

    /**
     * Read once from the app resources when the class is first loaded, so LtgApp.getInstance()
     * must already return the app at that point; it is used in place of a zero score when the
     * total is formed.
     */
    private final static int DEFAULT_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_default);

    /**
     * Private so instances come only from getInstance or clear.
     */
    private UserProgress() {
    }

    public static UserProgress getInstance() {
        // Created lazily on the first call; the check and the assignment are not synchronized.
        if (userProgress == null)
            userProgress = new UserProgress();

        return userProgress;
    }

    public static void clear() {
        // Swaps in an empty instance instead of clearing fields, so references taken earlier keep
        // the old data. Getters on the new instance read 0 or null until the next update.
        userProgress = new UserProgress();
    }

    /* User Scores */

    private HashMap<String, Integer> categoryIdToScore = new HashMap<>();
    /**
     * Like categoryIdToScore above, these score maps are filled by updateProgress through
     * ScoringUtil.calculateScore over each id's attempts. They are overwritten key by key and
     * never cleared, so an id with no attempts in a later pass keeps its earlier score.
     */
    private HashMap<String, Integer> sectionIdToScore = new HashMap<>();
    private HashMap<String, Integer> conceptIdToScore = new HashMap<>();
    private HashMap<String, Integer> lessonIdToScore = new HashMap<>();

    /* Content(To compare with Solved) */

    private HashMap<String, Integer> sectionIdToNumSets = new HashMap<>();
    /**
     * Question sets in the content, counted per lesson and summed per section by
     * updateStaticContentStatistics; the solved counts below are their counterparts.
     */
    private HashMap<String, Integer> lessonIdToNumSets = new HashMap<>();
    /**
     * Distinct question sets with at least one attempt, per section and per lesson; a set is
     * counted once, on the first replayed attempt for a question not seen before.
     */
    private HashMap<String, Integer> sectionIdToNumSolvedSets = new HashMap<>();
    private HashMap<String, Integer> lessonIdToNumSolvedSets = new HashMap<>();

    /* IsSolved */

    private HashMap<String, HashMap<SourceType, HashMap<String, Integer>>> sectionIdToSolvedQuestions = new HashMap<>();
    /**
     * The nested map above goes section id, then source type, then question id, to the number of
     * attempts with a positive duration. The counts here use only the first attempt replayed for
     * each question id: correct when is_correct is true, skipped when is_answered is false or
     * null.
     */
    private HashMap<String, Integer> sectionIdToNumCorrectQuestions = new HashMap<>();
    private HashMap<String, Integer> sectionIdToNumSkippedQuestions = new HashMap<>();
    /**
     * Concept counts also use only the first attempt per question; solved additionally needs a
     * duration above zero, while correct does not.
     */
    private HashMap<String, Integer> conceptIdToNumSolvedQuestions = new HashMap<>();
    private HashMap<String, Integer> conceptIdToNumCorrectQuestions = new HashMap<>();

    /**
     * Ids of question sets with any attempt, and ids of lessons that have a TheoryLearned row.
     */
    private HashSet<String> solvedQuestionSets = new HashSet<>();
    private HashSet<String> learnedLessons = new HashSet<>();

    /**
     * Integer means of positive attempt durations; like the score maps, they are replaced per key
     * and never cleared.
     */
    private HashMap<String, Integer> sectionIdToMeanDuration = new HashMap<>();
    private HashMap<String, Integer> conceptIdToMeanDuration = new HashMap<>();

    /**
     * Change in totalScore measured by the last update that asked for it, or the stored value;
     * null before that, which getDiffScore reports as 0.
     */
    private Integer diffScore;

    /**
     * Overall figures stay null until the first update or restoreFromBundle, and the getters below
     * pass that null through.
     */
    private Integer numSets;
    private Integer numSolvedSets;
    private Integer totalScore;
    private Integer totalMeanDuration;

    public Integer getNumSets() {
        return numSets;
    }

    public Integer getNumSolvedSets() {
        return numSolvedSets;
    }

    public Integer getScore() {
        return totalScore;
    }

    public Integer getDiffScore() {
        return diffScore == null ? 0 : diffScore;
    }

    /**
     * Section, category, concept and lesson getters look up by getId().toString() and return 0
     * when an id has no entry, such as a section with no sets or no attempts.
     */
    public Integer getNumSets(Section section) {
        Integer num = sectionIdToNumSets.get(section.getId().toString());
        return num == null ? 0 : num;
    }

    public Integer getNumSolvedSets(Section section) {
        Integer num = sectionIdToNumSolvedSets.get(section.getId().toString());
        return num == null ? 0 : num;
    }

    public Integer getScore(Category category) {
        Integer score = categoryIdToScore.get(category.getId().toString());
        return score == null ? 0 : score;
    }

    public Integer getScore(Section section) {
        Integer score = sectionIdToScore.get(section.getId().toString());
        return score == null ? 0 : score;
    }

    public Integer getScore(Concept concept) {
        Integer score = conceptIdToScore.get(concept.getId().toString());
        return score == null ? 0 : score;
    }

    public Integer getNumSets(Lesson lesson) {
        Integer num = lessonIdToNumSets.get(lesson.getId().toString());
        return num == null ? 0 : num;
    }

    public Integer getNumSolvedSets(Lesson lesson) {
        Integer num = lessonIdToNumSolvedSets.get(lesson.getId().toString());
        return num == null ? 0 : num;
    }

    public Integer getScore(Lesson lesson) {
        Integer score = lessonIdToScore.get(lesson.getId().toString());
        return score == null ? 0 : score;
    }

    /**
     * A question counts as solved if any section has a positive-duration attempt for it under its
     * source type.
     */
    public Boolean isSolved(Question question) {
        for (Object sectionId : sectionIdToSolvedQuestions.keySet().toArray()) {
            HashMap<SourceType, HashMap<String, Integer>> solvedQuestions = sectionIdToSolvedQuestions.get(sectionId);

            // The source type is found by position, using question.source_type.getValue() as an
            // index into SourceType.values().
            SourceType sourceType = SourceType.values()[question.source_type.getValue()];

            if (solvedQuestions.get(sourceType).containsKey(question.getId().toString()))
                return true;
        }

        return false;
    }

    /**
     * A set counts as solved once any of its questions has been attempted, whatever the outcome or
     * duration.
     */
    public Boolean isSolved(QuestionSet questionSet) {
        return solvedQuestionSets.contains(questionSet.getId().toString());
    }

    public Boolean isLearned(Lesson lesson) {
        return learnedLessons.contains(lesson.getId().toString());
    }

    public Integer getMeanDuration() {
        return totalMeanDuration;
    }

    /**
     * Returns the stored nested map itself when the section has attempts, so changes to it alter
     * this object's state. Otherwise it returns a fresh map with an empty inner map for every
     * SourceType, so callers can index any type without null checks.
     */
    public HashMap<SourceType, HashMap<String, Integer>> getSolvedQuestionIds(Section section) {
        HashMap<SourceType, HashMap<String, Integer>> result = sectionIdToSolvedQuestions.get(section.getId().toString());
        if (result == null) {
            result = new HashMap<>();
            for (SourceType sourceType : SourceType.values()) {
                if (result.get(sourceType) == null)
                    result.put(sourceType, new HashMap<String, Integer>());
            }
        }
        return result;
    }

    /**
     * Merges all sections into new inner maps per SourceType. putAll copies counts by question id,
     * so when one id appears under two sections the count from the section iterated later wins.
     */
    public HashMap<SourceType, HashMap<String, Integer>> getSolvedQuestionIds() {
        HashMap<SourceType, HashMap<String, Integer>> result = new HashMap<>();
        for (SourceType sourceType : SourceType.values()) {
            result.put(sourceType, new HashMap<String, Integer>());
        }
        for (Object sectionId : sectionIdToSolvedQuestions.keySet().toArray()) {
            HashMap<SourceType, HashMap<String, Integer>> solvedQuestions = sectionIdToSolvedQuestions.get(sectionId);
            for (SourceType sourceType : SourceType.values()) {
                result.get(sourceType).putAll(solvedQuestions.get(sourceType));
            }
        }
        return result;
    }

    /**
     * These concept and section counters look up by getId().getValue() rather than toString(), and
     * return 0 when no entry exists.
     */
    public Integer getNumSolved(Concept concept) {
        Integer num = conceptIdToNumSolvedQuestions.get(concept.getId().getValue());
        return num == null ? 0 : num;
    }

    public Integer getNumCorrect(Concept concept) {
        Integer num = conceptIdToNumCorrectQuestions.get(concept.getId().getValue());
        return num == null ? 0 : num;
    }

    public Integer getNumCorrect(Section section) {
        Integer num = sectionIdToNumCorrectQuestions.get(section.getId().getValue());
        return num == null ? 0 : num;
    }

    public Integer getNumSkipped(Section section) {
        Integer num = sectionIdToNumSkippedQuestions.get(section.getId().getValue());
        return num == null ? 0 : num;
    }

    public Integer getMeanDuration(Section section) {
        Integer pace = sectionIdToMeanDuration.get(section.getId().toString());
        return pace == null ? 0 : pace;
    }

    public Integer getMeanDuration(Concept concept) {
        Integer pace = conceptIdToMeanDuration.get(concept.getId().toString());
        return pace == null ? 0 : pace;
    }

    /**
     * With no flag, the score change is recomputed; with no list, statistics rows are written for
     * every stored attempt.
     */
    public void update() {
        update(true, null);
    }

    public void update(boolean toChangeDiff) {
        update(toChangeDiff, null);
    }

    public void update(ArrayList<Attempt> attempts) {
        update(true, attempts);
    }

    /**
     * Recomputes everything from the full attempt table even when newAttempts is given. The order
     * matters: updateTotalProgress reads the category scores and solved sets that updateProgress
     * builds, and sendProgressStatistics reads the per-section and per-concept values.
     */
    public void update(boolean toChangeDiff, ArrayList<Attempt> newAttempts) {
        Log.d("LTG", "start update the local data statistics");

        updateStaticContentStatistics();

        ArrayList<Attempt> attempts = Attempt.table.getAll();
        updateProgress(attempts);
        updateTotalProgress(attempts, toChangeDiff);

        updateTheoryLearned();

        Log.d("LTG", "succes to update the local data statistics");

        Log.d("LTG", "send the statistics");

        // New attempts only narrow which rows are rewritten; the values written still come from
        // all attempts.
        if (newAttempts != null)
            sendProgressStatistics(newAttempts);
        else
            sendProgressStatistics(attempts);
        Log.d("LTG", "success to send the statistics");
    }

    /**
     * Lessons are counted first because the section sum reads each lesson's count back through
     * getNumSets(lesson). For example, lessons with 3 and 2 sets in one section give that section
     * 5, and a lesson with no sets adds 0.
     */
    private void updateStaticContentStatistics() {
        // Update Sets
        ArrayList<QuestionSet> questionSets = QuestionSet.table.getAll();
        numSets = questionSets.size();
        lessonIdToNumSets.clear();
        sectionIdToNumSets.clear();
        for (QuestionSet questionSet : questionSets) {
            String lessonId = questionSet.lesson.getId().toString();
            Integer lessonNumSets = lessonIdToNumSets.get(lessonId);
            lessonNumSets = lessonNumSets == null ? 0 : lessonNumSets;
            lessonIdToNumSets.put(lessonId, lessonNumSets + 1);
        }

        // A section with no lessons gets no entry and reads as 0.
        ArrayList<Lesson> lessons = Lesson.table.getAll();
        for (Lesson lesson : lessons) {
            String sectionId = lesson.section.getId().toString();
            Integer sectionNumSets = sectionIdToNumSets.get(sectionId);
            sectionNumSets = sectionNumSets == null ? 0 : sectionNumSets;
            sectionIdToNumSets.put(sectionId, sectionNumSets + getNumSets(lesson));
        }
    }

    /**
     * Replays attempts in table order to rebuild the counters, then groups the attempts by
     * concept, lesson, section and category and scores each group.
     */
    private void updateProgress(ArrayList<Attempt> attempts) {

        // Only the counters are cleared here; the score and mean-duration maps are written per key
        // further down.
        sectionIdToSolvedQuestions.clear();
        sectionIdToNumCorrectQuestions.clear();
        sectionIdToNumSkippedQuestions.clear();
        conceptIdToNumCorrectQuestions.clear();
        conceptIdToNumSolvedQuestions.clear();
        solvedQuestionSets.clear();
        lessonIdToNumSolvedSets.clear();
        sectionIdToNumSolvedSets.clear();

        HashMap<String, ArrayList<Attempt>> conceptIdToAttempts = new HashMap<>();
        HashMap<String, ArrayList<Attempt>> lessonIdToAttempts = new HashMap<>();
        HashMap<String, ArrayList<Attempt>> sectionIdToAttempts = new HashMap<>();
        HashMap<String, ArrayList<Attempt>> categoryIdToAttempts = new HashMap<>();

        // Keyed by question id alone, so the first attempt for a question decides its counts
        // across all sections.
        HashSet<String> checkedQuestions = new HashSet<>();

        for (Attempt attempt : attempts) {
            String questionId = attempt.question.getId();
            String questionSetId = attempt.question_set.getId();
            String lessonId = attempt.lesson.getId();
            String conceptId = attempt.concept.getId();
            String sectionId = attempt.section.getId();
            SourceType questionType;

            // An attempt with a question set id is filed under SourceType.QuestionSet, otherwise
            // under StandardTest.
            if (attempt.question_set.getId() != null)
                questionType = SourceType.QuestionSet;
            else
                questionType = SourceType.StandardTest;

            boolean isCheckedQuestion = checkedQuestions.contains(questionId);
            checkedQuestions.add(questionId);

            // Example: attempts on q1 that are wrong, right, right add 0 correct for its section,
            // because only the first one is counted here.
            if (!isCheckedQuestion) {
                if (sectionIdToNumCorrectQuestions.get(sectionId) == null)
                    sectionIdToNumCorrectQuestions.put(sectionId, 0);
                if (attempt.is_correct.getValue() != null && attempt.is_correct.getValue())
                    sectionIdToNumCorrectQuestions.put(sectionId, sectionIdToNumCorrectQuestions.get(sectionId) + 1);
                if (sectionIdToNumSkippedQuestions.get(sectionId) == null)
                    sectionIdToNumSkippedQuestions.put(sectionId, 0);
                // A null answered flag counts as skipped, while a null correct flag counts as not
                // correct.
                if (attempt.is_answered.getValue() == null || !attempt.is_answered.getValue())
                    sectionIdToNumSkippedQuestions.put(sectionId, sectionIdToNumSkippedQuestions.get(sectionId) + 1);

                if (conceptId != null) {
                    if (conceptIdToNumCorrectQuestions.get(conceptId) == null)
                        conceptIdToNumCorrectQuestions.put(conceptId, 0);
                    if (attempt.is_correct.getValue() != null && attempt.is_correct.getValue())
                        conceptIdToNumCorrectQuestions.put(conceptId, conceptIdToNumCorrectQuestions.get(conceptId) + 1);

                    // If the first attempt on a question has no positive duration, the question is
                    // not counted as solved for its concept, even when later attempts have one.
                    if (attempt.duration.getValue() > 0) {
                        if (conceptIdToNumSolvedQuestions.get(conceptId) == null)
                            conceptIdToNumSolvedQuestions.put(conceptId, 0);
                        conceptIdToNumSolvedQuestions.put(conceptId, conceptIdToNumSolvedQuestions.get(conceptId) + 1);
                    }
                }

                // Each set is counted once, for the lesson and section named by the attempt that
                // first reaches it, however many of its questions are tried.
                if (questionSetId != null && !solvedQuestionSets.contains(questionSetId)) {
                    solvedQuestionSets.add(questionSetId);

                    Integer numLessonSolvedSets = lessonIdToNumSolvedSets.get(lessonId);
                    numLessonSolvedSets = numLessonSolvedSets == null ? 0 : numLessonSolvedSets;
                    lessonIdToNumSolvedSets.put(lessonId, numLessonSolvedSets + 1);

                    Integer numSectionSolvedSets = sectionIdToNumSolvedSets.get(sectionId);
                    numSectionSolvedSets = numSectionSolvedSets == null ? 0 : numSectionSolvedSets;
                    sectionIdToNumSolvedSets.put(sectionId, numSectionSolvedSets + 1);
                }
            }

            // Each section seen gets a map for every SourceType up front, which isSolved and
            // getSolvedQuestionIds depend on when they call get(sourceType) without a null check.
            if (sectionIdToSolvedQuestions.get(sectionId) == null) {
                sectionIdToSolvedQuestions.put(sectionId, new HashMap<SourceType, HashMap<String, Integer>>());
                for (SourceType sourceType : SourceType.values()) {
                    sectionIdToSolvedQuestions.get(sectionId).put(sourceType, new HashMap<String, Integer>());
                }
            }

            // Unlike the counters above, this runs for every attempt; for example, durations 30, 0
            // and 40 on one question give it a count of 2.
            if (attempt.duration.getValue() > 0) {
                int num;
                if (sectionIdToSolvedQuestions.get(sectionId).get(questionType).containsKey(questionId))
                    num = sectionIdToSolvedQuestions.get(sectionId).get(questionType).get(questionId) + 1;
                else
                    num = 1;
                sectionIdToSolvedQuestions.get(sectionId).get(questionType).put(questionId, num);
            }

            // Attempts without a concept or lesson stay out of those groups, but every attempt
            // joins its section's group.
            if (conceptId != null) {
                if (conceptIdToAttempts.get(conceptId) == null)
                    conceptIdToAttempts.put(conceptId, new ArrayList<Attempt>());
                conceptIdToAttempts.get(conceptId).add(attempt);
            }

            if (lessonId != null) {
                if (lessonIdToAttempts.get(lessonId) == null)
                    lessonIdToAttempts.put(lessonId, new ArrayList<Attempt>());
                lessonIdToAttempts.get(lessonId).add(attempt);
            }

            if (sectionIdToAttempts.get(sectionId) == null)
                sectionIdToAttempts.put(sectionId, new ArrayList<Attempt>());
            sectionIdToAttempts.get(sectionId).add(attempt);
        }

        // Categories are reached only through sections. A category whose sections have no attempts
        // still gets an empty list and is scored below.
        ArrayList<Section> sections = Section.table.getAll();
        for (Section section : sections) {
            String categoryId = section.category.getId();

            if (categoryIdToAttempts.get(categoryId) == null)
                categoryIdToAttempts.put(categoryId, new ArrayList<Attempt>());
            ArrayList<Attempt> sectionAttempts = sectionIdToAttempts.get(section.getId().getValue());

            if (sectionAttempts != null)
                categoryIdToAttempts.get(categoryId).addAll(sectionAttempts);
        }

        // Groups are scored over all their attempts, not just first ones; mean durations are kept
        // for concepts and sections only.
        for (String conceptId : conceptIdToAttempts.keySet()) {
            ArrayList<Attempt> conceptAttempts = conceptIdToAttempts.get(conceptId);
            Integer score = ScoringUtil.calculateScore(conceptAttempts);
            conceptIdToScore.put(conceptId, score);

            int meanDuration = getMeanDuration(conceptAttempts);
            conceptIdToMeanDuration.put(conceptId, meanDuration);
        }

        for (String lessonId : lessonIdToAttempts.keySet()) {
            ArrayList<Attempt> lessonAttempts = lessonIdToAttempts.get(lessonId);
            Integer score = ScoringUtil.calculateScore(lessonAttempts);
            lessonIdToScore.put(lessonId, score);
        }

        for (String sectionId : sectionIdToAttempts.keySet()) {
            ArrayList<Attempt> sectionAttempts = sectionIdToAttempts.get(sectionId);
            Integer score = ScoringUtil.calculateScore(sectionAttempts);
            sectionIdToScore.put(sectionId, score);

            int meanDuration = getMeanDuration(sectionAttempts);
            sectionIdToMeanDuration.put(sectionId, meanDuration);
        }


        for (String categoryId : categoryIdToAttempts.keySet()) {
            ArrayList<Attempt> categoryAttempts = categoryIdToAttempts.get(categoryId);
            Integer score = ScoringUtil.calculateScore(categoryAttempts);
            categoryIdToScore.put(categoryId, score);
        }
    }

    /**
     * Durations of zero or less are ignored, and integer division truncates: 30, 0 and 45 give (30
     * + 45) / 2 = 37. With no positive durations the result is 0.
     */
    private Integer getMeanDuration(ArrayList<Attempt> attempts) {
        int totalDuration = 0, numAttempts = 0;

        for (Attempt attempt : attempts) {
            if (attempt.duration.getValue() > 0) {
                totalDuration += attempt.duration.getValue();
                numAttempts += 1;
            }
        }

        return numAttempts > 0 ? totalDuration / numAttempts : 0;
    }

    private void updateTotalProgress(ArrayList<Attempt> attempts, boolean toChangeDiff) {
        // The total before this update, to measure the change against.
        Integer prevSocre = totalScore == null ? 0 : totalScore;
        totalScore = 0;
        numSolvedSets = solvedQuestionSets.size();

        // A resource flag picks the total: either the sum of category scores, each 0 replaced by
        // DEFAULT_SCORE, or one score over all attempts, replaced the same way when 0. For
        // example, categories scored 40, 0 and 25 sum to 65 + DEFAULT_SCORE.
        if (LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_is_total_score_sum)) {
            for (String categoryId : categoryIdToScore.keySet()) {
                Integer currentScore = categoryIdToScore.get(categoryId);
                totalScore += currentScore == 0 ? DEFAULT_SCORE : currentScore;
            }
        } else {
            totalScore = ScoringUtil.calculateScore(attempts);
            totalScore = totalScore == 0 ? DEFAULT_SCORE : totalScore;
        }

        // The user record is written only when attempts exist, so with none the stored score is
        // left as it was.
        if (attempts.size() > 0) {
            User user = User.singleton.get();

            user.score.set(totalScore);
            user.client_creation_date.set(LtgUtilities.getUtcDate());
            user.device_uuid.set(LtgApp.ANDROID_UID);
            User.singleton.save();
            User.singleton.getTable().flush();
        }

        // A previous total of 0, as on the first update after getInstance or clear, gives nothing
        // to compare with, so the stored diff is reused. Otherwise the change is computed and
        // stored, so 120 before and 135 now give 15. When toChangeDiff is false, diffScore keeps
        // its old value.
        if (toChangeDiff) {
            if (prevSocre == 0)
                diffScore = LocalStorage.getInstance().getInteger("diff_score", 0);
            else {
                diffScore = totalScore - prevSocre;
                LocalStorage.getInstance().set("diff_score", diffScore);
            }
        }

        // Uses the same positive-duration rule as the per-section means, over all attempts.
        totalMeanDuration = getMeanDuration(attempts);
    }

    /**
     * Public so learned lessons can be refreshed on their own; it rebuilds the set from every
     * TheoryLearned row.
     */
    public void updateTheoryLearned() {
        learnedLessons.clear();
        ArrayList<TheoryLearned> theoryLearneds = TheoryLearned.table.getAll();
        for (TheoryLearned theoryLearned : theoryLearneds) {
            learnedLessons.add(theoryLearned.lesson.getId().toString());
        }
    }

    /**
     * Writes one statistics row for each section and concept the given attempts touch, removing
     * any existing row for that id first so each id ends with only the new row. Both tables are
     * flushed once at the end.
     */
    protected void sendProgressStatistics(ArrayList<Attempt> attempts) {
        HashSet<String> sectionIds = new HashSet<>();
        HashSet<String> conceptIds = new HashSet<>();

        // Collect the sections and concepts touched by the attempts
        for (Attempt attempt : attempts) {
            // Ids here come from toString() of the section and concept references, and an attempt
            // whose concept has no id adds no concept.
            String sectionId = attempt.section.toString();
            sectionIds.add(sectionId);

            if (attempt.concept.getId() != null) {
                String conceptId = attempt.concept.toString();
                conceptIds.add(conceptId);
            }
        }

        // Update data in the table
        for (String sectionId : sectionIds) {
            // A bare Section carrying only the id is enough for the getters, which look up by id
            // alone.
            Section section = new Section();
            section.getId().set(sectionId);

            int score = getScore(section);
            HashMap<SourceType, HashMap<String, Integer>> solvedQuestions = getSolvedQuestionIds(section);
            // Answered counts distinct question ids with a positive-duration attempt in the
            // section, summed over source types; the empty inner maps from getSolvedQuestionIds
            // keep this loop working for a section with none.
            int answeredQuestions = 0;
            for (SourceType sourceType : SourceType.values()) {
                answeredQuestions += solvedQuestions.get(sourceType).size();
            }
            int averageDuration = getMeanDuration(section);
            int correctQuestions = getNumCorrect(section);

            UserSectionStatistics sectionStatistics = new UserSectionStatistics();
            sectionStatistics.section.setId(sectionId);
            sectionStatistics.score.set(score);
            sectionStatistics.answered_questions.set(answeredQuestions);
            sectionStatistics.average_duration.set(averageDuration);
            sectionStatistics.correct_questions.set(correctQuestions);
            sectionStatistics.client_creation_date.set(LtgUtilities.getUtcDate());
            sectionStatistics.device_uuid.set(LtgApp.ANDROID_UID);

            UserSectionStatistics.table.removeBy(section);
            UserSectionStatistics.table.add(sectionStatistics);
        }

        for (String conceptId : conceptIds) {
            Concept concept = new Concept();
            concept.getId().set(conceptId);

            int score = getScore(concept);
            // For concepts, answered comes from the first-attempt solved count rather than from
            // distinct question ids.
            int answeredQuestions = getNumSolved(concept);
            int averageDuration = getMeanDuration(concept);
            int correctQuestions = getNumCorrect(concept);

            UserConceptStatistics conceptStatistics = new UserConceptStatistics();
            conceptStatistics.concept.setId(conceptId);
            conceptStatistics.score.set(score);
            conceptStatistics.answered_questions.set(answeredQuestions);
            conceptStatistics.average_duration.set(averageDuration);
            conceptStatistics.correct_questions.set(correctQuestions);
            conceptStatistics.client_creation_date.set(LtgUtilities.getUtcDate());
            conceptStatistics.device_uuid.set(LtgApp.ANDROID_UID);

            UserConceptStatistics.table.removeBy(concept);
            UserConceptStatistics.table.add(conceptStatistics);
        }

        UserSectionStatistics.table.flush();
        UserConceptStatistics.table.flush();
    }

    /**
     * Null totals are left out rather than written as 0.
     */
    public void saveToBundle(Bundle bundle) {
        bundle.putSerializable("categoryIdToScore", categoryIdToScore);
        bundle.putSerializable("sectionIdToScore", sectionIdToScore);
        bundle.putSerializable("conceptIdToScore", conceptIdToScore);
        bundle.putSerializable("lessonIdToScore", lessonIdToScore);
        bundle.putSerializable("sectionIdToNumSets", sectionIdToNumSets);
        bundle.putSerializable("lessonIdToNumSets", lessonIdToNumSets);
        bundle.putSerializable("sectionIdToNumSolvedSets", sectionIdToNumSolvedSets);
        bundle.putSerializable("lessonIdToNumSolvedSets", lessonIdToNumSolvedSets);
        bundle.putSerializable("sectionIdToSolvedQuestions", sectionIdToSolvedQuestions);
        bundle.putSerializable("sectionIdToNumCorrectQuestions", sectionIdToNumCorrectQuestions);
        bundle.putSerializable("sectionIdToNumSkippedQuestions", sectionIdToNumSkippedQuestions);
        bundle.putSerializable("conceptIdToNumSolvedQuestions", conceptIdToNumSolvedQuestions);
        bundle.putSerializable("conceptIdToNumCorrectQuestions", conceptIdToNumCorrectQuestions);
        bundle.putSerializable("solvedQuestionSets", solvedQuestionSets);
        bundle.putSerializable("learnedLessons", learnedLessons);
        bundle.putSerializable("sectionIdToMeanDuration", sectionIdToMeanDuration);
        bundle.putSerializable("conceptIdToMeanDuration", conceptIdToMeanDuration);

        if (numSolvedSets != null)
            bundle.putInt("numSolvedSets", numSolvedSets);
        if (numSets != null)
            bundle.putInt("numSets", numSets);
        if (diffScore != null)
            bundle.putInt("diffScore", diffScore);
        if (totalScore != null)
            bundle.putInt("totalScore", totalScore);
        if (totalMeanDuration != null)
            bundle.putInt("totalMeanDuration", totalMeanDuration);
    }

    /**
     * Restores only when computed totals are missing, as after a fresh getInstance or clear, so
     * data from an update is not overwritten. Bundle.getInt returns 0 for a missing key, so a
     * total that was null when saved comes back as 0.
     */
    public void restoreFromBundle(Bundle savedInstance) {
        if (numSets == null || numSolvedSets == null || totalScore == null) {
            categoryIdToScore = (HashMap<String, Integer>) savedInstance.getSerializable("categoryIdToScore");
            sectionIdToScore = (HashMap<String, Integer>) savedInstance.getSerializable("sectionIdToScore");
            conceptIdToScore = (HashMap<String, Integer>) savedInstance.getSerializable("conceptIdToScore");
            lessonIdToScore = (HashMap<String, Integer>) savedInstance.getSerializable("lessonIdToScore");
            sectionIdToNumSets = (HashMap<String, Integer>) savedInstance.getSerializable("sectionIdToNumSets");
            lessonIdToNumSets = (HashMap<String, Integer>) savedInstance.getSerializable("lessonIdToNumSets");
            sectionIdToNumSolvedSets = (HashMap<String, Integer>) savedInstance.getSerializable("sectionIdToNumSolvedSets");
            lessonIdToNumSolvedSets = (HashMap<String, Integer>) savedInstance.getSerializable("lessonIdToNumSolvedSets");
            sectionIdToSolvedQuestions = (HashMap<String, HashMap<SourceType, HashMap<String, Integer>>>) savedInstance.getSerializable("sectionIdToSolvedQuestions");
            sectionIdToNumCorrectQuestions = (HashMap<String, Integer>) savedInstance.getSerializable("sectionIdToNumCorrectQuestions");
            sectionIdToNumSkippedQuestions = (HashMap<String, Integer>) savedInstance.getSerializable("sectionIdToNumSkippedQuestions");
            conceptIdToNumSolvedQuestions = (HashMap<String, Integer>) savedInstance.getSerializable("conceptIdToNumSolvedQuestions");
            conceptIdToNumCorrectQuestions = (HashMap<String, Integer>) savedInstance.getSerializable("conceptIdToNumCorrectQuestions");
            solvedQuestionSets = (HashSet<String>) savedInstance.getSerializable("solvedQuestionSets");
            learnedLessons = (HashSet<String>) savedInstance.getSerializable("learnedLessons");
            sectionIdToMeanDuration = (HashMap<String, Integer>) savedInstance.getSerializable("sectionIdToMeanDuration");
            conceptIdToMeanDuration = (HashMap<String, Integer>) savedInstance.getSerializable("conceptIdToMeanDuration");

            numSolvedSets = savedInstance.getInt("numSolvedSets");
            numSets = savedInstance.getInt("numSets");
            diffScore = savedInstance.getInt("diffScore");
            totalScore = savedInstance.getInt("totalScore");
            totalMeanDuration = savedInstance.getInt("totalMeanDuration");
        }
    }
}
