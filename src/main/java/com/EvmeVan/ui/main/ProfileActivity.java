/*
 * Edits the stored user. onCreate fills the form from User.singleton, and save checks both scores
 * against the range in the integer resources, writes the fields back and flushes the user table
 * before closing. The test date is written to the user as soon as it is picked, not on save. A new
 * photo goes through the system picker, is copied into the cache directory and is uploaded by
 * ImageUploader; only on success is the returned address stored and shown.
 */
package com.EvmeVan.ui.main;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.comm.ImageUploader;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.ImageUtil;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/** The user's profile: photo, names, scores and test date. Save stores and sends it. */
public class ProfileActivity extends LtgActivity {

    /**
     * Request code that onActivityResult matches to recognise the picker's reply.
     */
    static final int PICK_PHOTO = 127;
    /**
     * Starts at the current date, so the picker opens on today until a date is picked, and after
     * that on the last date picked.
     */
    private final Calendar testDate = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        User user = User.singleton.get();
        text(R.id.nickname, user.nickname.getValue());
        text(R.id.first_name, user.first_name.getValue());
        text(R.id.last_name, user.last_name.getValue());
        ((TextView) findViewById(R.id.email)).setText(user.email.getValue());
        // An absent score shows as an empty field, because text maps null to an empty string.
        text(R.id.target_score, user.target_test_score.getValue() == null ? null : String.valueOf(user.target_test_score.getValue()));
        text(R.id.previous_score, user.previous_test_score.getValue() == null ? null : String.valueOf(user.previous_test_score.getValue()));
        ((EditText) findViewById(R.id.test_date)).setText(HamburgerMenuFragment.formatTestDate(user.test_date.getValue()));
        showAvatar(user.avatar.getValue());
    }

    private void text(int id, String value) {
        ((EditText) findViewById(id)).setText(value == null ? "" : value);
    }

    /**
     * Returns the trimmed field text, or null when it is blank, so an emptied field clears the
     * stored value on save.
     */
    private String read(int id) {
        String value = ((EditText) findViewById(id)).getText().toString().trim();
        return value.isEmpty() ? null : value;
    }

    private void showAvatar(String url) {
        ((SimpleDraweeView) findViewById(R.id.user_photo)).setImageURI(url == null ? null : Uri.parse(url));
    }

    public void pickTestDate(View view) {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                // DatePicker and Calendar both count months from 0, so month passes through
                // unchanged (June arrives as 5).
                testDate.set(year, month, day);
                // The date goes onto the user here rather than in save, and the field is then
                // redrawn from the stored value.
                User.singleton.get().test_date.set(LtgUtilities.getUtcDate(testDate.getTime()));
                ((EditText) findViewById(R.id.test_date)).setText(HamburgerMenuFragment.formatTestDate(User.singleton.get().test_date.getValue()));
            }
        }, testDate.get(Calendar.YEAR), testDate.get(Calendar.MONTH), testDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Stores the fields; a score must lie on the test's scale. */
    public void save(View view) {
        int min = getResources().getInteger(R.integer.ltg_property_score_min);
        int max = getResources().getInteger(R.integer.ltg_property_score_max);
        Integer target;
        Integer previous;
        try {
            // A blank field gives null and skips parsing; read is called once for the check and
            // again for the value.
            target = read(R.id.target_score) == null ? null : Integer.valueOf(read(R.id.target_score));
            previous = read(R.id.previous_score) == null ? null : Integer.valueOf(read(R.id.previous_score));
        } catch (NumberFormatException e) {
            // Text that is not a whole number, such as "7a" or "12.5", makes both scores -1, so
            // the range check below rejects the form whenever min is above -1.
            target = previous = -1;
        }
        // A score may be null (left blank), but when given it must lie in min..max inclusive; with
        // a range of 200..800, 150 is refused and 800 accepted.
        if ((target != null && (target < min || target > max)) || (previous != null && (previous < min || previous > max))) {
            Toast.makeText(this, getString(R.string.score_range_error, min, max), Toast.LENGTH_SHORT).show();
            return;
        }
        User user = User.singleton.get();
        user.nickname.set(read(R.id.nickname));
        user.first_name.set(read(R.id.first_name));
        user.last_name.set(read(R.id.last_name));
        user.target_test_score.set(target);
        user.previous_test_score.set(previous);
        // The creation date is reset to the current UTC time on every save.
        user.client_creation_date.set(LtgUtilities.getUtcDate());
        User.singleton.save();
        // Flushing after save writes the user table out before the activity finishes.
        User.singleton.getTable().flush();
        Toast.makeText(this, R.string.profile_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    public void changePhoto(View view) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and replies without a content address are ignored.
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                uploadPhoto(copyToFile(data.getData()));
            } catch (IOException e) {
                Toast.makeText(this, R.string.default_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private File copyToFile(Uri uri) throws IOException {
        String type = getContentResolver().getType(uri);
        // The resolver gives no type for a file link; the file's name tells it then.
        if (type == null) type = ImageUtil.getMimeType(uri.getPath());
        // The extension follows the type: "image/png" gives avatar.png, and any other type gives
        // avatar.jpg. The same cache file is overwritten by each new pick.
        File file = new File(getCacheDir(), "avatar." + (type.endsWith("png") ? "png" : "jpg"));
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            // Copies the stream in 8 KB chunks until read stops returning bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    /** Sends the photo (signed upload) and makes its address the user's avatar. */
    void uploadPhoto(File file) {
        ImageUploader.getInstance().upload(file, new ImageUploader.ImageUploadListener() {
            @Override
            public void onSuccess(String photoUrl) {
                // The avatar changes only after the upload succeeds; on failure the old photo
                // stays and a toast is shown.
                User.singleton.get().avatar.set(photoUrl);
                User.singleton.save();
                User.singleton.getTable().flush();
                showAvatar(photoUrl);
            }

            @Override
            public void onFailed(Exception e) {
                Toast.makeText(ProfileActivity.this, R.string.default_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
