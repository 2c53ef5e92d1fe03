/*
 * Opens each manual screen and checks the view intent it starts: a PDF view action and MIME type,
 * and a copy of the matching asset with identical bytes. viewed() does those checks for every case
 * and returns the name the viewer gets, from the path of a file URI or from the FileProvider's
 * display-name column for a content URI. deviceWithStorage mounts external storage, grants write
 * permission and selects vehicle 311; restoreLocale undoes the Italian locale used for the app
 * manual. PdfActivity and AppManualPdfActivity copy to the root of external storage, the other
 * screens into their private files folder.
 */
package pak.PMPiaggio.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pak.PMPiaggio.BlueDashMethod;
import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.Manual_Activity;
import pak.PMPiaggio.Menu_Activity;
import pak.PMPiaggio.R;
import pak.PMPiaggio.StatoEng_Activity;

/** J10: the manual screens copy a PDF out of the assets and hand it to a viewer. */
@RunWith(RobolectricTestRunner.class)
public class ManualsJobTest {

    private Application app;
    /**
     * Captured when the test instance is built, before a test switches to the Italian locale.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void deviceWithStorage() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GblPref.vehicleSelected = 311;
        // FileProvider keeps its roots in a static cache: drop the last test's storage folders
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            // Reads the whole asset; try-with-resources closes the stream even if the read fails.
            return in.readAllBytes();
        }
    }

    /** The viewer's PDF: its name as the FileProvider gives it, and the copy it points at. */
    private String viewed(Intent view, File copy, String asset) throws Exception {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Byte-for-byte compare of the copy against the shipped asset.
        assertArrayEquals(asset(asset), Files.readAllBytes(copy.toPath()));
        Uri uri = view.getData();
        if ("file".equals(uri.getScheme()))
            return new File(uri.getPath()).getName();
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            // The provider's query gives one row describing the file; its display name is what the
            // viewer sees.
            c.moveToFirst();
            return c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
    }

    @Test
    public void eachManualScreenOpensItsPdf() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class).setup().get();
        ((ListView) pdf.findViewById(R.id.listView)).performItemClick(null, 8, 8);   // Vespa GTS 125 ABS/ASR
        assertEquals("GTS_125_ABSASR.pdf", viewed(shadowOf(app).getNextStartedActivity(),
                new File(sd, "GTS_125_ABSASR.pdf"), "GTS_125_ABSASR.pdf"));

        // The Italian default locale must pick the _it app manual.
        Locale.setDefault(Locale.ITALY);
        Robolectric.buildActivity(AppManualPdfActivity.class).setup();
        assertEquals("app_manual_it.pdf", viewed(shadowOf(app).getNextStartedActivity(),
                new File(sd, "app_manual_it.pdf"), "app_manual_it.pdf"));

        Manual_Activity manual = Robolectric.buildActivity(Manual_Activity.class).setup().get();
        // Manual_Activity copies from the manuals/ asset folder into its own files folder.
        assertEquals("mp3_300.pdf", viewed(shadowOf(manual).getNextStartedActivity(),
                new File(manual.getFilesDir(), "mp3_300.pdf"), "manuals/mp3_300.pdf"));
    }

    /** The manual screen and the menu's and fault screen's manual buttons lend their private copy to the viewer through the FileProvider. */
    @Test
    public void manualScreensLendTheirCopyToTheViewerThroughTheProvider() throws Exception {
        Manual_Activity manual = Robolectric.buildActivity(Manual_Activity.class).setup().get();
        Intent view = shadowOf(manual).getNextStartedActivity();
        File copy = new File(manual.getFilesDir(), "mp3_300.pdf");
        // A content URI with a read grant lets an outside viewer open a copy kept in the app's
        // private folder.
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("mp3_300.pdf", viewed(view, copy, "manuals/mp3_300.pdf"));

        GblPref.CONNECTEDMODE = true;                                  // the menu stays open
        GblPref.ERRKO = true;
        Menu_Activity menu = Robolectric.buildActivity(Menu_Activity.class).setup().get();
        // The menu copies mp3_300.pdf from the asset root rather than manuals/, yet the copy gets
        // the same name.
        menu.OpenPDF(false);
        view = shadowOf(menu).getNextStartedActivity();
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("mp3_300.pdf", viewed(view, new File(menu.getFilesDir(), "mp3_300.pdf"), "mp3_300.pdf"));

        GblPref.vehicleSelected = 11;                                   // the fault screen's manual button
        // BlueDashMethod is rebuilt after the vehicle change; the fault screen must then open
        // x10_125.pdf.
        GblPref.Bd = new BlueDashMethod(app);
        StatoEng_Activity faults = Robolectric.buildActivity(StatoEng_Activity.class).setup().get();
        faults.OpenPDF();
        view = shadowOf(faults).getNextStartedActivity();
        assertEquals("content", view.getData().getScheme());
        assertEquals("x10_125.pdf", viewed(view, new File(faults.getFilesDir(), "x10_125.pdf"), "x10_125.pdf"));
    }

    /** Every row of the vehicle manual list names a PDF that ships, and the viewer gets that copy. */
    @Test
    public void everyListedManualShipsAndIsCopiedUnderItsName() throws Exception {
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class).setup().get();
        ListView list = pdf.findViewById(R.id.listView);
        // 24 rows, and each is clicked in turn below.
        assertEquals(24, list.getCount());
        for (int row = 0; row < list.getCount(); row++) {
            list.performItemClick(null, row, row);
            Intent view = shadowOf(app).getNextStartedActivity();
            // The URI's last segment is the name the copy must have at the storage root and,
            // ignoring case, the name of its asset.
            String shown = view.getData().getLastPathSegment();
            assertEquals(shown, viewed(view, new File(Environment.getExternalStorageDirectory(), shown),
                    assetNamed(shown)));
        }
    }

    /** The shipped asset a listed name stands for (the list matches names case-insensitively). */
    private String assetNamed(String name) throws Exception {
        // Returns the first root asset matching ignoring case; an AssertionError naming the
        // missing file fails the test if none matches.
        for (String f : app.getAssets().list(""))
            if (f.equalsIgnoreCase(name)) return f;
        throw new AssertionError("no asset " + name);
    }

    /** The storage permission dialog pauses and resumes the list; only the viewer's return leaves it. */
    @Test
    public void permissionDialogKeepsTheManualListOpen() {
        // With write permission denied, opening the list must ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PdfActivity> pdf = Robolectric.buildActivity(PdfActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(pdf.get()).getLastRequestedPermission();
        // Robolectric records the permission request as a started ACTION_REQUEST_PERMISSIONS
        // intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(pdf.get()).getNextStartedActivity().getAction());
        // Pause, grant and resume in the order the system dialog causes; no new screen may start
        // after it.
        pdf.pause();
        pdf.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        pdf.resume();
        assertNull(shadowOf(pdf.get()).getNextStartedActivity());

        // A second pause and resume stands for the return from the viewer, which must start
        // DashboardActivity.
        pdf.pause().resume();                                            // back from the viewer
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(pdf.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
