/*
 * Lists the stored tutors, featured first and then by score from high to low; opening the screen
 * marks the user as having visited tutors, with the date. A row tap shows the tutor's description
 * and rate with a Contact button. contact posts to the server with the tutor's id, the last part
 * of resource_uri. On success it stores a UserTutorConnection, marks the user as having contacted
 * a tutor and flushes both tables. The same sorted list is used for the rows and for the taps, so
 * a position means the same tutor in both.
 */
package com.EvmeVan.ui.tutors;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.comm.AsyncHttpHelper;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserTutorConnection;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The tutors, featured first and then by score. A tutor's details offer Contact: the server
 * puts the user in touch, and the connection is kept.
 */
public class TutorListActivity extends LtgActivity {

    private ArrayList<Tutor> tutors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutor_list);
        tutors = sortedTutors();
        User user = User.singleton.get();
        // Stored as the text "true" with the UTC date and saved right away, on every opening of
        // the screen.
        user.tutor_visited.set("true");
        user.tutor_visited_date.set(LtgUtilities.getUtcDate());
        User.singleton.save();
        ListView list = (ListView) findViewById(R.id.tutor_list);
        // With no tutors the list is hidden and the empty text shows instead.
        list.setEmptyView(findViewById(R.id.empty_text));
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return tutors.size(); }
            @Override public Object getItem(int position) { return tutors.get(position); }
            @Override public long getItemId(int position) { return position; }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows that scroll out are reused and every field is set again, so no earlier
                // tutor's data stays on a reused row.
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.list_item_tutor, parent, false);
                Tutor tutor = tutors.get(position);
                ((TextView) row.findViewById(R.id.title)).setText(tutor.first_name + " " + tutor.last_name);
                ((TextView) row.findViewById(R.id.sub_title)).setText(tutor.speciality.getValue() + " · " + tutor.city.getValue());
                String avatar = tutor.avatar.getValue();
                ((SimpleDraweeView) row.findViewById(R.id.icon)).setImageURI(avatar == null ? null : Uri.parse(avatar));
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showTutor(tutors.get(position));
            }
        });
    }

    /**
     * Package-level and static so the same order can be used without this activity.
     */
    static ArrayList<Tutor> sortedTutors() {
        ArrayList<Tutor> tutors = Tutor.table.getAll();
        Collections.sort(tutors, new Comparator<Tutor>() {
            @Override
            public int compare(Tutor a, Tutor b) {
                boolean featuredA = Boolean.TRUE.equals(a.is_featured.getValue());
                boolean featuredB = Boolean.TRUE.equals(b.is_featured.getValue());
                // Featured wins first: a featured tutor with score 1 comes before an unfeatured
                // one with score 9. A null is_featured counts as not featured.
                if (featuredA != featuredB) return featuredA ? -1 : 1;
                int scoreA = a.score.getValue() == null ? 0 : a.score.getValue();
                int scoreB = b.score.getValue() == null ? 0 : b.score.getValue();
                // Higher scores first, with a null score counted as 0; for example 9 and 5 give
                // -4, so the tutor scoring 9 goes first.
                return scoreB - scoreA;
            }
        });
        return tutors;
    }

    private void showTutor(final Tutor tutor) {
        new AlertDialog.Builder(this)
                .setTitle(tutor.first_name + " " + tutor.last_name)
                .setMessage(tutor.description.getValue() + "\n\n" + tutor.rate.getValue())
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.contact, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        contact(tutor);
                    }
                }).show();
    }

    void contact(final Tutor tutor) {
        // With "/api/tutor/42" the last part is "42"; String.split drops trailing empty strings,
        // so "/api/tutor/42/" also gives "42".
        String[] uri = tutor.resource_uri.getValue().split("/");
        AsyncHttpHelper.getInstance().contactTutor(uri[uri.length - 1], this, new AsyncHttpHelper.HttpPostCallback() {
            @Override
            public void onSuccess(String message) {
                // One date is shared by the connection and the user's contacted date so the two
                // match.
                String date = LtgUtilities.getUtcDate();
                UserTutorConnection connection = new UserTutorConnection();
                connection.tutor.setElement(tutor);
                connection.connect_code.set(tutor.connect_code.getValue());
                connection.device_uuid.set(com.EvmeVan.app.LtgApp.ANDROID_UID);
                connection.client_creation_date.set(date);
                // The connection is added and flushed before the user flags are changed.
                UserTutorConnection.table.add(connection);
                UserTutorConnection.table.flush();
                User user = User.singleton.get();
                user.tutor_contacted.set("true");
                user.tutor_contacted_date.set(date);
                User.singleton.save();
                User.singleton.getTable().flush();
                Toast.makeText(TutorListActivity.this, R.string.tutor_contacted, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(TutorListActivity.this, R.string.default_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
