/*
 * Runs a timed test on top of the practice screen. Questions come from ids passed in the launching
 * intent, elimination and the x-ray panel are turned off, and the action bar shows the question
 * position and a countdown. In swipe mode, finishing first asks through a dialog whether to finish
 * or revisit, while a timeout finishes at once. Afterwards the user is sent to the recap screen
 * for the session and this activity closes.
 */
package com.EvmeVan.ui.practice;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.view.TestFinishDialog;

import java.util.ArrayList;

public class TestActivity extends PracticeQuestionsActivity {

  public static final String EXTRA_QUESTION_IDS = "question_ids";

  /**
   * Null until the options menu is created; updateQuestionIndicator skips the title until then.
   */
  private Menu actionBarMenu;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    actionBarMenu = menu;
    menu.findItem(R.id.question_indicator).setVisible(true);
    // Shows '1 / N' right away; -1 as the previous index means there is no earlier question.
    updateQuestionIndicator(0, -1);
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((TextView) findViewById(R.id.finish_practice_button)).setText(getResources().getString(R.string.finish_test));
  }

  @Override
  protected ArrayList<Question> loadQuestions() {
    // Ids arrive as a string array under EXTRA_QUESTION_IDS.
    String[] questionIds = getIntent().getStringArrayExtra(EXTRA_QUESTION_IDS);
    return Question.table.getByIds(questionIds);
  }

  @Override
  protected void showEliminationPopup() {
  }


  @Override
  protected void initQuestionViews(final ArrayList<Question> questions) {
    super.initQuestionViews(questions);
    for (QuestionView questionView : questionViews) {
      // Runs after the base setup, so it overrides whatever eliminable state that setup applied.
      questionView.setEliminable(false);
    }

  }

  @Override
  protected void initXrayFragment(ArrayList<Question> questions) {
    findViewById(R.id.xray_button).setVisibility(View.GONE);
  }

  @Override
  protected void updateXraySection() {
  }

  @Override
  protected void initQuestionIndicator() {
    super.initQuestionIndicator();
    PracticeProgressBar practiceProgressBar = (PracticeProgressBar) findViewById(R.id.questions_progress);
    practiceProgressBar.showPoints(false);
  }

  @Override
  protected void updateQuestionIndicator(int questionIndex, int prevQuestionIndex) {
    super.updateQuestionIndicator(questionIndex, prevQuestionIndex);

    if (actionBarMenu != null) {
      int questionIndexToShow = questionIndex + 1;
      actionBarMenu.findItem(R.id.question_indicator).setTitle(questionIndexToShow + " / " + questionViews.size());
    }
  }

  /**
   * Values are seconds shown as mm:ss, e.g. 125 gives '02:05'. At exactly 10 seconds left the text
   * is swapped for an orange animated alert icon; below 10 nothing is updated here.
   */
  @Override
  protected void showTotalDuration(final Menu menu) {
    if (TestActivity.this.totalDurationRemained == 10) {
      menu.findItem(R.id.practice_duration).setVisible(false);
      menu.findItem(R.id.practice_clock).setVisible(false);
      menu.findItem(R.id.practice_clock_alert).setVisible(true);
      AnimationDrawable animation = (AnimationDrawable)
          menu.findItem(R.id.practice_clock_alert).getIcon();
      animation.setColorFilter(Color.parseColor("#ff7f00"), PorterDuff.Mode.SRC_ATOP);
      animation.start();
    } else if (totalDurationRemained > 10) {
      String durationString = String.format("%02d", totalDurationRemained / 60) + ":" + String.format("%02d", totalDurationRemained % 60);
      menu.findItem(R.id.practice_duration).setTitle(durationString);
      // Tests of up to 300 s blink at 15% left, e.g. 200 * 15 / 100 = 30 s, while longer tests
      // blink under 120 s. The title is cleared 500 ms later and rewritten on the next update,
      // which produces the blink.
      boolean toBlink = ((totalDuration <= 300 && totalDurationRemained <= totalDuration * 15 / 100)
          || (totalDuration > 300 && totalDurationRemained < 120));
      if (toBlink) {
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            menu.findItem(R.id.practice_duration).setTitle("");
          }
        }, 500);
      }
    }
  }

  @Override
  protected void showCurrentBigButton() {
    super.showCurrentBigButton();
    if (isPracticeCanSwipe()) {
      // In swipe mode the bottom bar shows only on the last question or while that question's
      // passage is open.
      if (isPassageOpen[questionIndex] || questionIndex == questionViews.size() - 1) {
        findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
      } else {
        findViewById(R.id.bottom_bar).setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void promoteAttemptDurationClock(Attempt attempt) {
    super.promoteAttemptDurationClock(attempt);
    if (isTimeEnd()) {
      // Straight to the end, without the dialog that asks whether to revisit questions.
      super.finishPractice(null);
    }
  }

  /**
   * True only at exactly zero seconds remaining.
   */
  protected boolean isTimeEnd() {
    return totalDurationRemained == 0;
  }

  @Override
  public void finishPractice(final View view) {
    // The test is paused while the dialog is open. Revisiting resumes it, and finishing calls the
    // base finish directly so the dialog is not shown again.
    if (isPracticeCanSwipe()) {
      isPaused = true;
      final TestFinishDialog finishDialog = new TestFinishDialog();
      finishDialog.show(getFragmentManager(), "finish test dialog");

      finishDialog.setOnChoiceListener(new TestFinishDialog.OnChoiceSelected() {
        @Override
        public void onFinishTest() {
          finishDialog.dismiss();
          TestActivity.super.finishPractice(view);
        }

        @Override
        public void onRevisitAll() {
          finishDialog.dismiss();
          isPaused = false;
        }
      });
    } else {
      super.finishPractice(view);
    }
  }

  @Override
  protected void goToNextPage() {
    Intent intent = new Intent(TestActivity.this, TestRecapActivity.class);
    // Uses the first attempt's session uuid, so attempts must not be empty; finish() then ends
    // this activity so the test is closed once the recap opens.
    intent.putExtra("extra_session_uuid", attempts.get(0).source_session_uuid.getValue());
    startActivity(intent);
    this.finish();
  }
}
