/*
 * Contact form for MBA consulting: the name fields are filled from the stored user, and send
 * checks the trimmed fields, then posts them with the chosen type. The button stays disabled while
 * the request runs; success closes the screen, and failure enables the button again for another
 * try.
 */
package com.EvmeVan.ui.touchdown;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.comm.AsyncHttpHelper;
import com.EvmeVan.db.user.User;

/** The MBA consulting contact form: name, phone, WeChat or QQ, and the help wanted. */
public class TouchDownActivity extends LtgActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touchdown);
        setTitle(R.string.touchdown);
        User user = User.singleton.get();
        ((EditText) findViewById(R.id.first_name)).setText(user.first_name.getValue());
        ((EditText) findViewById(R.id.last_name)).setText(user.last_name.getValue());
    }

    private String read(int id) {
        // Trimmed, so a field of spaces only counts as empty.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /** Sends the form; the names, the phone and a WeChat or QQ account are needed. */
    public void send(final View view) {
        String first = read(R.id.first_name);
        String last = read(R.id.last_name);
        String phone = read(R.id.phone);
        String wechat = read(R.id.wechat);
        String qq = read(R.id.qq);
        // Both names and the phone are needed, plus at least one of WeChat or QQ; for example, an
        // empty WeChat with a filled QQ passes.
        if (first.isEmpty() || last.isEmpty() || phone.isEmpty() || (wechat.isEmpty() && qq.isEmpty())) {
            Toast.makeText(this, R.string.touchdown_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        // The type sent is the spinner's position as text, e.g. "2" for the third entry, so the
        // spinner's order must match what the server expects.
        String type = String.valueOf(((Spinner) findViewById(R.id.type)).getSelectedItemPosition());
        // Disabled while the request runs so a second tap cannot send twice.
        view.setEnabled(false);
        AsyncHttpHelper.getInstance().contactTouchdown(first, last, phone, wechat, qq, type, new AsyncHttpHelper.HttpPostCallback() {
            @Override
            public void onSuccess(String message) {
                Toast.makeText(TouchDownActivity.this, R.string.touchdown_sent, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onFailure(String message) {
                view.setEnabled(true);
                Toast.makeText(TouchDownActivity.this, R.string.default_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
