/*
 * Builds a question page from HTML templates, shows it in a JavaScript-enabled WebView and relays
 * page events back to the app. createQuestionHtml fills the templates step by step through
 * protected hooks that subclasses override, and load hands the result to the WebView and reports
 * completion through a callback. isLoaded is tri-state: null before load or after clear, false
 * while loading, true once the page has finished. choiceIdList maps a choice's position in the
 * page to its id, so scripts work with indices while the app works with ids.
 */
package com.EvmeVan.ui.practice;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.view.LtgWebView;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;

public class QuestionView {

  /**
   * Template text is read once and shared by every instance through these static fields.
   */
  private static String questionTemplate = null;
  private static String questionAnswerTemplate = null;

  private Boolean isLoaded;
  private LtgWebView questionWebView;

  private boolean isEliminable = false;

  protected Question question;
  protected Attempt attempt;
  /**
   * Filled by addQuestionChoices in display order; position i holds the id of the choice rendered
   * with <<choiceIndex>> i.
   */
  private ArrayList<String> choiceIdList = new ArrayList<>();
  /**
   * Receives page events; it must be set before the page calls the forwarding methods of
   * QuestionInterface, which use it without a null check.
   */
  private IQuestionsJsInterface questionJsInterface;

  @SuppressLint("SetJavaScriptEnabled")
  public QuestionView(Question question, Attempt attempt) {
    this.question = question;
    this.attempt = attempt;
    questionWebView = new LtgWebView(LtgApp.getInstance());
    questionWebView.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    WebSettings webSettings = questionWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // Exposes QuestionInterface to page scripts under the global name Android.
    questionWebView.addJavascriptInterface(new QuestionInterface(), "Android");
  }

  public QuestionView(Question question) {
    this(question, null);
  }

  public void setEliminable(boolean isEliminable) {
    this.isEliminable = isEliminable;
  }

  public boolean isReady() {
    return isLoaded != null && isLoaded;
  }

  public boolean isLoading() {
    return isLoaded != null && !isLoaded;
  }

  /**
   * Polls every 100 ms on the calling thread's looper until the page is loaded, then runs the
   * callback. It keeps polling for as long as the view is not ready, including when load was never
   * called.
   */
  public void isReady(final LtgUtilities.LtgCallback callback) {
    if (isReady()) {
      callback.done();
    } else {
      Handler h = new Handler();
      h.postDelayed(new Runnable() {
        @Override
        public void run() {
          isReady(callback);
        }
      }, 100);
    }
  }

  public LtgWebView getWebView() {
    return questionWebView;
  }

  public void load(final LtgUtilities.LtgCallback callback) {
    if (isLoaded == null) {
      isLoaded = false;
      String questionHtml = createQuestionHtml();
      questionWebView.loadDataWithBaseURL("file:///android_asset/", questionHtml, "text/html", null, null);
      questionWebView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
          isLoaded = true;
          // Removing the client after the first finish keeps later navigations, such as the
          // about:blank from clear, from firing the callback again.
          questionWebView.setWebViewClient(null);
          callback.done();
        }
      });
    }
  }

  /**
   * Blanks the page and returns to the null state so load can run again.
   */
  public void clear() {
    if (isLoaded != null) {
      questionWebView.loadUrl("about:blank");
      isLoaded = null;
    }
  }

  public void setQuestionJsInterface(IQuestionsJsInterface questionJsInterface) {
    this.questionJsInterface = questionJsInterface;
  }

  public interface IQuestionsJsInterface {
    void selectAnswer(String choiceId);

    void mathjaxMessage(String message);

    void eliminateAnswer(String choiceId);

    void reinstateAnswer(String choiceId);

    void startSwipeAnswer();

    void endSwipeAnswer();

    void startLongPress();

    void endLongPress();

    void showMessage(String message);

    void goToPassage();

    void goToFlashcards();
  }

  public void removePrevHiglights() {
    runJsFunction("removePrevHiglights()");
  }

  public void setPadding(int bottomPadding) {
    runJsFunction("setPadding(" + bottomPadding + ")");
  }

  public void higlight(String keywordUuid, String color) {
    runJsFunction("higlight(" + keywordUuid + ",'" + color + "')");
  }

  public void markAnswer(String choiceId, boolean isChecked) {
    // indexOf gives -1 for an id not in choiceIdList, and that -1 is passed to the script
    // unchanged.
    Integer choiceIndex = choiceIdList.indexOf(choiceId);
    runJsFunction("markAnswer(" + choiceIndex + "," + isChecked + ")");
  }

  public void eliminateAnswer(String choiceId) {
    Integer choiceIndex = choiceIdList.indexOf(choiceId);
    runJsFunction("eliminateAnswer(" + choiceIndex + ")");
  }

  protected void loadTemplates() {
    if (questionTemplate == null || questionAnswerTemplate == null) {
      questionTemplate = LtgUtilities.readFile("html_templates/question");
      questionAnswerTemplate = LtgUtilities.readFile("html_templates/question_answer");
    }
  }

  protected String initQuestionHtml() {
    // Color resources read as strings take the form #AARRGGBB; substring(3) drops the '#' and the
    // alpha pair, and the prefix adds '#' back, giving #RRGGBB for CSS.
    String blueColor = "#" + LtgApp.getInstance().getResources().getString(R.color.primary).substring(3);
    String redColor = "#" + LtgApp.getInstance().getResources().getString(R.color.red).substring(3);
    String greenColor = "#" + LtgApp.getInstance().getResources().getString(R.color.green).substring(3);
    String greyBackground = "#" + LtgApp.getInstance().getResources().getString(R.color.very_light_gray).substring(3);
    String questionHtml = questionTemplate.replace("<<blueColor>>", blueColor)
        .replace("<<redColor>>", redColor)
        .replace("<<greenColor>>", greenColor)
        .replace("<<greyBackground>>", greyBackground);
    return questionHtml;
  }

  protected String addQuestionBody(String questionHtml) {
    // Only the property names are removed, so 'background-color:#fff;' becomes '#fff;', a
    // declaration the browser ignores. Inline background colors and line heights in the content
    // therefore give way to the page's own styles.
    String questionBodyHtml = question.body.getValue().replace("BACKGROUND-COLOR:", "")
        .replace("background-color:", "").replace("line-height:", "");
    questionHtml = questionHtml.replace("<<questionBody>>", questionBodyHtml);
    return questionHtml;
  }


  protected String addQuestionIntro(String questionHtml) {
    String questionIntroHtml = question.preface.getValue();
    String resultHtml;
    // A null or empty preface just removes the placeholder; otherwise the preface is wrapped in a
    // question-intro paragraph.
    if (questionIntroHtml == null || questionIntroHtml.isEmpty()) {
      resultHtml = questionHtml.replace("<<questionIntro>>", "");
    } else {
      questionIntroHtml = "<p class='question-intro'>" + questionIntroHtml + "</p>";
      resultHtml = questionHtml.replace("<<questionIntro>>", questionIntroHtml);
    }
    return resultHtml;
  }

  protected String addChoiceStatus(Choice choice, String choiceString) {
    // Choices get the 'eliminable' class only when setEliminable(true) ran before the HTML was
    // built.
    choiceString = choiceString.replace("<<answerStatus>>", isEliminable ? "eliminable" : "");
    return choiceString;
  }

  protected String addQuestionChoices(String questionHtml) {

    // Choices are appended in the order Choice.table.getBy returns them, and that order defines
    // the indices used by the page.
    ArrayList<Choice> choices = Choice.table.getBy(question);
    String questionAnswers = "";
    for (Integer i = 0; i < choices.size(); i++) {
      Choice choice = choices.get(i);
      choiceIdList.add(choice.getId().toString());
      String answerBodyHtml = choice.body.toString().replace("BACKGROUND-COLOR:", "")
          .replace("background-color:", "").replace("line-height:", "");

      String choiceString = questionAnswerTemplate.replace("<<choiceIndex>>", i.toString())
          .replace("<<answerBody>>", answerBodyHtml);
      choiceString = addChoiceStatus(choice, choiceString);

      questionAnswers += choiceString;
    }
    return questionHtml.replace("<<questionAnswers>>", questionAnswers);
  }

  /**
   * Outside review mode the placeholder is still removed, leaving no review block.
   */
  protected String addReviewSection(String questionHtml) {
    return questionHtml.replace("<<review>>", "");
  }

  protected String addPassageSection(String questionHtml) {
    if (question.passage.getId() != null) {
      return questionHtml.replace("<<passageStatus>>", "show");
    } else {
      return questionHtml.replace("<<passageStatus>>", "");
    }
  }

  /**
   * loadTemplates must run first because every step reads the static templates. LaTeX conversion
   * and safeHtml then run once over the whole assembled page, including whatever the hooks
   * inserted.
   */
  protected String createQuestionHtml() {
    loadTemplates();

    String questionHtml = initQuestionHtml();
    questionHtml = addQuestionIntro(questionHtml);
    questionHtml = addQuestionBody(questionHtml);
    questionHtml = addQuestionChoices(questionHtml);
    questionHtml = addReviewSection(questionHtml);
    questionHtml = addPassageSection(questionHtml);
    questionHtml = LtgUtilities.getLatexFromImages(questionHtml);

    return LtgUtilities.safeHtml(questionHtml);
  }

  /**
   * Posting to the WebView's own queue lets callers on any thread run a script, which executes
   * through a javascript: URL.
   */
  public void runJsFunction(final String scriptSrc) {
    questionWebView.post(new Runnable() {
      @Override
      public void run() {
        questionWebView.loadUrl("javascript:" + scriptSrc);
      }
    });
  }

  /**
   * Bridge called by page scripts; JavascriptInterface methods run on a WebView background thread,
   * not the UI thread. Choice indices from the page are mapped back to ids through choiceIdList,
   * and an index outside that list throws IndexOutOfBoundsException.
   */
  public class QuestionInterface {

    @JavascriptInterface
    public void selectAnswer(int choiceIndex) {
      String choiceId = choiceIdList.get(choiceIndex);
      questionJsInterface.selectAnswer(choiceId);
    }

    @JavascriptInterface
    public void mathjaxMessage(String message) {
      questionJsInterface.mathjaxMessage(message);
    }

    @JavascriptInterface
    public void eliminateAnswer(int choiceIndex) {
      String choiceId = choiceIdList.get(choiceIndex);
      questionJsInterface.eliminateAnswer(choiceId);
    }


    @JavascriptInterface
    public void reinstateAnswer(int choiceIndex) {
      String choiceId = choiceIdList.get(choiceIndex);
      questionJsInterface.reinstateAnswer(choiceId);
    }

    /**
     * Swipe start and end are accepted from the page but not forwarded to questionJsInterface.
     */
    @JavascriptInterface
    public void startSwipeAnswer() {
    }

    @JavascriptInterface
    public void endSwipeAnswer() {
    }

    @JavascriptInterface
    public void startLongPress() {
      questionJsInterface.startLongPress();
    }

    @JavascriptInterface
    public void endLongPress() {
      questionJsInterface.endLongPress();
    }

    @JavascriptInterface
    public void showMessage(String message) {
      questionJsInterface.showMessage(message);
    }

    @JavascriptInterface
    public void goToPassage() {
      questionJsInterface.goToPassage();
    }

    @JavascriptInterface
    public void goToFlashcards() {
      questionJsInterface.goToFlashcards();
    }
  }

}
