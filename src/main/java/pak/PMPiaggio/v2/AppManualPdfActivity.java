/*
 * Asks for write access to external storage, then copies the manual for the phone's language out
 * of the assets and hands it to a PDF viewer; if access is refused, the screen closes at once.
 * Both onCreate (access already held) and onRequestPermissionsResult (access just granted) lead to
 * openManual. onResume counts resumes so that the return from the viewer ends the screen.
 */
package pak.PMPiaggio.v2;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import pak.PMPiaggio.PLog;
import pak.PMPiaggio.R;

/**
 * The app's own manual in the phone's language (app_manual_it.pdf for Italian, else
 * app_manual_en.pdf), copied from the assets to external storage and opened in a PDF viewer, as
 * PdfActivity does. Coming back from the viewer closes this screen.
 */
public class AppManualPdfActivity extends BaseActivity {

    /**
     * Request code sent with the permission request; onRequestPermissionsResult acts only on a
     * result carrying this same code.
     */
    private static final int REQUEST_WRITE_STORAGE = 113;
    private int count;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resumes are counted from zero for each new instance, so the second resume is always the
        // one after the viewer.
        count = 0;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            openManual();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
        }
    }

    /**
     * Only the language code is compared, so any Italian locale, such as it_IT or it_CH, gets the
     * Italian manual; every other language gets the English one.
     */
    static String manualName() {
        return Locale.getDefault().getLanguage().equals("it") ? "app_manual_it.pdf" : "app_manual_en.pdf";
    }

    private void openManual() {
        String pdf = manualName();
        // The copy goes to the storage root under the asset's own name and overwrites any earlier
        // copy each time the screen opens.
        File file = new File(Environment.getExternalStorageDirectory(), pdf);
        try {
            InputStream in = getAssets().open(pdf);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1 KB chunks until read returns -1; writing only read bytes keeps a short
            // last chunk from adding stale buffer data.
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            in.close();
            out.close();
        } catch (IOException e) {
            // A failed copy is only logged; the viewer is still asked to open whatever file is at
            // that path.
            PLog.e("AppManualPdfActivity", e.getMessage());
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "pak.PMPiaggio", file);
            intent.setDataAndType(contentUri, "application/pdf");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        }
        // Lets the viewer read the content Uri without holding storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Needed because the viewer is started from the application context, which is not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "NO Pdf Viewer", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The first resume follows creation; the next one is the return from the viewer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Pre-increment: the first resume makes count 1 and the screen stays; the second makes it
        // 2 and the screen finishes.
        if (++count == 2)
            finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_STORAGE) {
            // An empty result array, which comes when the request is interrupted, counts as a
            // refusal and closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                openManual();
            else
                finish();
        }
    }

    @Override
    protected int getContentView() {
        // BaseActivity.onCreate inflates this layout.
        return R.layout.ly_app_manual;
    }

    /**
     * Required by the location interfaces BaseActivity implements; this screen ignores location.
     */
    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onLocationChanged(Location location) {}
}
