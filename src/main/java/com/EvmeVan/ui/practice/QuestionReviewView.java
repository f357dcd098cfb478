/*
 * Renders a question in review mode on top of the base question page. Each choice gets a status
 * class from the attempt's answer, and the review placeholder is filled with an elimination and
 * answer history plus the explanation. The base createQuestionHtml drives the calls, and this
 * subclass only overrides the loadTemplates, addChoiceStatus and addReviewSection steps. Video
 * tags are cut out of the explanation by getQuestionWithVideo and appended after the cleaned text.
 */
package com.EvmeVan.ui.practice;

import android.content.Context;
import android.text.TextUtils;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.Elimination;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuestionReviewView extends QuestionView {

  /**
   * Read once on first use and shared by every instance, like the base class's templates.
   */
  private static String reviewTemplate = null;

  public QuestionReviewView(Question question, Attempt attempt) {
    super(question, attempt);
  }

  @Override
  protected void loadTemplates() {
    super.loadTemplates();

    if (reviewTemplate == null) {
      reviewTemplate = LtgUtilities.readFile("html_templates/review");
    }
  }

  /**
   * Builds the CSS class string for one choice, always starting with 'review '. Example: if B is
   * correct and the user picked C, B gets 'review correct', C gets 'review wrong' and the rest
   * just 'review '. Had the user picked B, B would get 'review success'. An unanswered attempt has
   * no selection, so the correct choice is marked 'correct'.
   */
  @Override
  protected String addChoiceStatus(Choice choice, String choiceString) {
    String answerStatus = "review ";
    Choice selectedChoice = null;
    if (attempt.is_answered.getValue()) {
      selectedChoice = attempt.answer.get();
    }

    if (choice.is_correct.getValue()) {
      if (selectedChoice != null && selectedChoice.is_correct.getValue()) {
        answerStatus += "success";
      } else {
        answerStatus += "correct";
      }
    } else {
      if (selectedChoice != null && !selectedChoice.is_correct.getValue() &&
          selectedChoice.getId().toString().equals(choice.getId().toString())) {
        answerStatus += "wrong";
      }
    }

    choiceString = choiceString.replace("<<answerStatus>>", answerStatus);
    return choiceString;
  }

  /**
   * Fills <<review>>, listing the eliminations recorded for this question under the attempt's
   * source session, in the order the table returns them.
   */
  @Override
  protected String addReviewSection(String questionHtml) {
    Context context = LtgApp.getInstance();
    String eliminationBody = "";
    ArrayList<Elimination> eliminations = Elimination.table.getBy(attempt.question.get(), Elimination.table.getFields().sessionUuid,
        attempt.source_session_uuid.getValue());

    if (eliminations.size() > 0) {
      for (Elimination elimination : eliminations) {
        // Adding 65, the ASCII code of 'A', turns a choice index into a letter, so index 0 shows
        // as A and 2 as C.
        char choiceTitle = (char) (elimination.choice.get().index.getValue() + 65);
        if (elimination.isReinstate.getValue()) {
          eliminationBody += String.format(context.getResources().getString(R.string.reinstated_title),
              choiceTitle, elimination.time.getValue()) + "<br>";
        } else {
          eliminationBody += String.format(context.getResources().getString(R.string.eliminated_title),
              choiceTitle, elimination.time.getValue()) + "<br>";
        }
      }
    } else {
      // With no eliminations, question-set questions get a hint line instead, which also makes the
      // body non-empty so the history section still shows.
      if (attempt.question.get().source_type.getValue() == Question.SourceType.QuestionSet.ordinal()) {
        eliminationBody += "<span class='grey_text'>" + context.getResources().getString(R.string.eliminations_help_text) + "</span><br><br>";
      }
    }

    if (attempt.is_answered.getValue()) {
      char choiceTitle = (char) (attempt.answer.get().index.getValue() + 65);
      Object[] params = new Object[]{choiceTitle, attempt.duration.getValue()};
      if (!attempt.is_not_sure.getValue()) {
        eliminationBody += String.format(context.getResources().getString(R.string.selected_title), params);
      } else {
        eliminationBody += String.format(context.getResources().getString(R.string.selected_title_not_sure), params);
      }
    }

    String questionExplanation = question.explanation.translate();
    QuestionWithVideo questionWithVideo = getQuestionWithVideo(questionExplanation);

    String showLabels;
    if (question.flashcards.getIds() != null && question.flashcards.getIds().length > 0) {
      showLabels = "show";
    } else {
      showLabels = "";
    }

    String showHistory;
    // History is hidden only when there is nothing to list: no eliminations, no hint and no
    // answer.
    if (eliminationBody.isEmpty() && !attempt.is_answered.getValue()) {
      showHistory = "";
    } else {
      showHistory = "show";
    }

    String review = reviewTemplate.replace("<<eliminateHistoryTitle>>", context.getResources().getString(R.string.history_title))
        .replace("<<eliminationBody>>", eliminationBody)
        .replace("<<showLabels>>", showLabels)
        .replace("<<showHistory>>", showHistory)
        .replace("<<labelListTitle>>", context.getResources().getString(R.string.label_list_title))
        .replace("<<explanationTitle>>", context.getResources().getString(R.string.explanation_title))
        .replace("<<explanationBody>>", LtgUtilities.getLatexFromImages(LtgUtilities.safeHtml(questionWithVideo.questionExplanation)) + (questionWithVideo.videoURL != null ? questionWithVideo.videoURL : ""));

    questionHtml = questionHtml.replace("<<review>>", review);
    return questionHtml;
  }

  class QuestionWithVideo {
    String questionExplanation;
    String videoURL;

  }

  /**
   * Splits youku and youtube blocks out of the explanation and returns the remaining text with at
   * most one video block. The patterns are greedy with DOTALL, so one match runs from the first
   * opening tag to the last closing tag of that kind, across line breaks.
   */
  public QuestionWithVideo getQuestionWithVideo(String questionExplanation) {
    QuestionWithVideo retVal = new QuestionWithVideo();


    String regex = "<youtube>(?s).*[\\n\\r]?.*</youtube>";
    String youkuFrame = "";
    String youtubeFrame = "";
    Pattern youtube = Pattern.compile(regex, Pattern.DOTALL);
    regex = "<youku>(?s).*[\\n\\r]?.*</youku>";
    Pattern youku = Pattern.compile(regex, Pattern.DOTALL);

    // video frames are cut out of the explanation text and returned separately
    Matcher youkuMatcher = youku.matcher(questionExplanation);
    // Both matchers scan the original text; the removals below change only the local copy.
    Matcher youtubeMatcher = youtube.matcher(questionExplanation);
    while (youkuMatcher.find()) {
      youkuFrame += youkuMatcher.group(0);
      questionExplanation = questionExplanation.replace(youkuFrame, "");
    }
    while (youtubeMatcher.find()) {
      youtubeFrame += youtubeMatcher.group(0);
      questionExplanation = questionExplanation.replace(youtubeFrame, "");
    }
    // A youku frame is kept only for the 'cn' country code, and any youtube frame found replaces
    // it, so youtube wins when both exist.
    if (LtgUtilities.getCountryCode().equals("cn") && !TextUtils.isEmpty(youkuFrame)) {
      retVal.videoURL = youkuFrame;
    }
    if (!TextUtils.isEmpty(youtubeFrame)) {
      retVal.videoURL = youtubeFrame;
    }
    retVal.questionExplanation = questionExplanation;

    return retVal;
  }

}
