/*
 * Shows a message that includes the user's email, read from the user singleton when the view is
 * created, along with a back button that leaves the whole flow.
 */
package com.EvmeVan.ui.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.user.User;

/** After a password reset was asked for: check your mail, then back to log-in. */
public class ChangePasswordFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null email becomes an empty string, so the formatted message never shows the word
        // null.
        String email = User.singleton.get().email.getValue();
        ((TextView) view.findViewById(R.id.message)).setText(getString(R.string.change_password_text, email == null ? "" : email));
        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, returning
                // the host to its state before any back-stack transaction.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }
}
