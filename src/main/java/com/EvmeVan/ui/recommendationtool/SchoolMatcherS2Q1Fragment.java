/*
 * Configures the undergraduate GPA question and replaces the shared picker dialog with
 * GpaPickerDialog, which shows each grade in three columns. getPickerDialog hands that dialog the
 * fragment's answerTitles and answers lists. The dialog inflates its own layout, skips the title
 * set-up and swaps the list adapter for GpaPickerAdapter. Each row shows the title as the letter
 * grade. It then uses the matching answer's enum value as the name of a string resource and splits
 * that string at a comma into grade point and percentage.
 */
package com.EvmeVan.ui.recommendationtool;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SchoolMatcherS2Q1Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.s2q1_title);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.score;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.s2q1_info);
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.UNDERGRADUATE_GPA;
    }

    @Override
    protected String getHint() {
        return getString(R.string.s2q1_hint);
    }

    @Override
    protected boolean isPickerDialogBox() {
        return true;
    }

    @Override
    protected String getFirstEventName() {
        return "GPA";
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_GPA;
    }

    @Override
    protected PickerDialogFragment getPickerDialog() {
        // The dialog receives the fragment's own answerTitles and answers objects, not copies, so
        // its adapter sees the same index order the fragment uses.
        GpaPickerDialog dialogFragment = new GpaPickerDialog(getTitle(), answerTitles, answers, new PickerDialogListener());
        return dialogFragment;
    }

    public static class GpaPickerDialog extends PickerDialogFragment {

        private final ArrayList<String> answerTitles;
        private final ArrayList<AppGeneralData> answers;

        public GpaPickerDialog(String dialogTitle, ArrayList<String> answerTitles, ArrayList<AppGeneralData> answers,
                               PickerDialogListener listener) {
            // The parent only takes the titles; answers is kept here solely so the adapter can map
            // a row to its AppGeneralData.
            super(dialogTitle, answerTitles, listener);
            this.answerTitles = answerTitles;
            this.answers = answers;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Uses the GPA layout instead of the parent's; initList below requires it to contain
            // R.id.item_list.
            View view = inflater.inflate(R.layout.dialog_fragment_gpa_picker, container, false);
            return view;
        }

        /**
         * Overridden as a no-op, so no title set-up from PickerDialogFragment runs for this
         * layout.
         */
        @Override
        protected void initTitle(View dialogView) {
            // do nothing
        }

        @Override
        protected void initList(View dialogView){
            // The parent's list set-up runs first, and then the adapter is replaced by the
            // three-column one.
            super.initList(dialogView);
            ListView listView = (ListView) dialogView.findViewById(R.id.item_list);
            listView.setAdapter(new GpaPickerAdapter(getActivity(), R.layout.list_item_gpa, answerTitles));
        }

        /**
         * Inner, non-static class so it can reach the dialog's answerTitles, answers, getActivity
         * and getString.
         */
        public class GpaPickerAdapter extends ArrayAdapter<String> {
            public GpaPickerAdapter(Context context, int resource, ArrayList<String> answerTitles) {
                super(context, resource, answerTitles);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A row is inflated only when no recycled view is passed in.
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_gpa, parent, false);
                }
                // A recycled row is filled anew, so it never keeps another grade's values.
                String gpaTitle = getItem(position);
                ((TextView) convertView.findViewById(R.id.gpa_letter_grade)).setText(gpaTitle);
                // Finds the answer by its title, so answerTitles and answers must stay
                // index-aligned; a duplicate title resolves to its first occurrence.
                int gradeNumber = answerTitles.indexOf(gpaTitle);
                // The enum value's string is used as a field name of R.string, looked up by
                // reflection below.
                String gpaValue = answers.get(gradeNumber).enum_value.getValue();
                // Any failure in this block is caught and only logged. Examples are an enum value
                // with no matching resource, or a resource text without a comma, which makes index
                // 1 out of bounds. The row then still shows its letter grade.
                try
                {
                    // the enum value names a string resource holding "gradePoint,percentage"
                    Field resource = R.string.class.getField(gpaValue);
                    // For a static field, the object passed to getInt is ignored, and the resource
                    // id is returned.
                    int gpaGrade = resource.getInt(resource);
                    String gpaText = getString(gpaGrade);
                    // For example, "4.0,95" splits into "4.0" for the grade point and "95" for the
                    // percentage; any text after a second comma is not shown.
                    String[] gpaTextList = gpaText.split(",");
                    ((TextView) convertView.findViewById(R.id.gpa_grade_point)).setText(gpaTextList[0]);
                    ((TextView) convertView.findViewById(R.id.gpa_percentage)).setText(gpaTextList[1]);
                }
                catch (Exception e)
                {
                    Log.d("LTG", "can't parse gpa value: " + e.getMessage());
                }
                return convertView;
            }
        }
    }
}
