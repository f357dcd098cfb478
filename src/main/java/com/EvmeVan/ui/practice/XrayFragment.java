/*
 * Holds the questions passed to newInstance. For the question at an index, start fills the panel
 * with one row per keyword and highlights each keyword in that question's QuestionView. openIndex
 * records which question is open, or -1 for none. close removes that page's highlights, restores
 * the dimmed view and slides the panel down. setQuestionsArgument must be called before start for
 * highlighting and dimming to happen; without it only the list shows.
 */
package com.EvmeVan.ui.practice;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.Xray;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;

/**
 * The X-ray of a question: its keywords with their explanations in a panel under the question,
 * the keywords marked in the question's page while it is open.
 */
public class XrayFragment extends Fragment {

    private static final String QUESTIONS = "questions";
    private ArrayList<Question> questions;
    private ArrayList<QuestionView> questionViews = new ArrayList<>();
    private FrameLayout darkSection;
    /**
     * Is -1 when closed; otherwise it is the index whose page carries highlights.
     */
    private int openIndex = -1;

    public static XrayFragment newInstance(ArrayList<Question> questions) {
        XrayFragment fragment = new XrayFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(QUESTIONS, questions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        questions = getArguments().getParcelableArrayList(QUESTIONS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_xray, container, false);
    }

    /** The question pages to mark, and the views the panel dims while it is open. */
    public void setQuestionsArgument(ArrayList<QuestionView> questionViews, FrameLayout flashcardContainer, FrameLayout darkSection) {
        this.questionViews = questionViews;
        this.darkSection = darkSection;
    }

    private ArrayList<Xray> keywords(int index) {
        // Out-of-range or missing questions give an empty list, so haveKeyword is false for them.
        if (questions == null || index < 0 || index >= questions.size()) {
            return new ArrayList<>();
        }
        return questions.get(index).keywords.get();
    }

    public boolean haveKeyword(int index) {
        return !keywords(index).isEmpty();
    }

    public boolean isOpen() {
        return openIndex >= 0;
    }

    /** Opens the X-ray of the question at the index. */
    public void start(int index) {
        ArrayList<Xray> xrays = keywords(index);
        LinearLayout list = (LinearLayout) getView().findViewById(R.id.xray_list);
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        QuestionView questionView = index < questionViews.size() ? questionViews.get(index) : null;
        // Drops the alpha byte and prints six hex digits, so 0xFF336699 gives "#336699".
        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.highlight1));
        for (Xray xray : xrays) {
            View row = inflater.inflate(R.layout.list_item_lesson, list, false);
            ((TextView) row.findViewById(R.id.title)).setText(xray.title.translate());
            ((TextView) row.findViewById(R.id.sub_title)).setText(xray.body.translate());
            list.addView(row);
            if (questionView != null) {
                // The keyword's id is the last segment of its resource_uri; ".../xray/42/" gives
                // "42", since split drops trailing empty parts.
                String[] uri = xray.resource_uri.getValue().split("/");
                questionView.higlight(uri[uri.length - 1], color);
            }
        }
        openIndex = index;
        if (darkSection != null) darkSection.setAlpha(0.5f);
        // The panel that slides up is this fragment's parent view.
        LtgUtilities.showFromBottom((View) getView().getParent());
    }

    public void close() {
        // Closing when already closed does nothing.
        if (!isOpen()) {
            return;
        }
        if (openIndex < questionViews.size()) {
            questionViews.get(openIndex).removePrevHiglights();
        }
        openIndex = -1;
        if (darkSection != null) darkSection.setAlpha(1f);
        if (getView() != null) {
            LtgUtilities.hideToBottom((View) getView().getParent());
        }
    }
}
