/*
 * Checks two rules the logs rest on: the row format CTimers writes while its log timer runs, and
 * which file LogManagerActivity acts on. setUp mounts storage, makes a fresh BlueDashMethod and
 * loads DataLoggerJobTest's ride values; restoreLocale puts back the default locale the row test
 * changes. The row test drives Start_Log and StopTimer_log directly through rows(), while the
 * manager tests write small log files into PMPiaggio_log and work the list, buttons and confirm
 * dialogs.
 */
package pak.PMPiaggio.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import pak.Functions.CTimers;
import pak.PMPiaggio.BlueDashMethod;
import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.R;

/** The rules the logs rest on: the row format, and which log the log manager acts on. */
@RunWith(RobolectricTestRunner.class)
public class LogRulesTest {

    private Application app;
    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GblPref.Bd = new BlueDashMethod(app);
        DataLoggerJobTest.ride();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static List<String> rows(CTimers timers, File f, int n) throws Exception {
        // The FileWriter appends, so a second call adds after the earlier rows instead of
        // overwriting them.
        timers.Start_Log(new FileWriter(f, true));
        long end = System.currentTimeMillis() + 3000;
        // Waits up to 3 s for n lines, then stops the timer and returns every line in the file,
        // old and new.
        while (Files.readAllLines(f.toPath()).size() < n && System.currentTimeMillis() < end)
            Thread.sleep(20);
        timers.StopTimer_log();
        return Files.readAllLines(f.toPath());
    }

    @Test
    public void rowsAreSixteenDotDecimalFieldsWithAClockFromEachStart() throws Exception {
        // Italian formatting uses a comma as decimal separator, so any locale-dependent number in
        // a row would show up as a comma.
        Locale.setDefault(Locale.ITALY);                // a comma-decimal phone
        GblPref.LATITUDINE = 45.123456789;
        CTimers timers = new CTimers(app);
        File f = File.createTempFile("log", ".txt");
        List<String> first = rows(timers, f, 3);
        String raw = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII);
        // The last line ends in CRLF, and splitting on CRLF gives as many pieces as readAllLines
        // finds lines, so no bare newline or carriage return breaks a row.
        assertTrue(raw.endsWith("\r\n"));
        assertEquals(raw.split("\r\n").length, first.size());
        for (int i = 0; i < first.size(); i++) {
            String[] cells = first.get(i).split(";", -1);
            assertEquals(16, cells.length);
            assertFalse(first.get(i), first.get(i).contains(","));
            // Double.parseDouble accepts only a dot as decimal separator, so every cell must parse
            // whatever the locale.
            for (String c : cells) Double.parseDouble(c);
            assertEquals(String.format(Locale.US, "%.3f", 0.2 * (i + 1)), cells[0]);
            // Latitude is written with all nine decimals, unlike the two-decimal ride values.
            assertEquals("45.123456789", cells[10]);
        }
        // 300 ms is more than one 200 ms period; the count must not grow after StopTimer_log.
        Thread.sleep(300);
        assertEquals("stopped", first.size(), Files.readAllLines(f.toPath()).size());

        // Asking for one line more waits for at least one row of the second run, whose clock must
        // start again at 0.200.
        List<String> again = rows(timers, f, first.size() + 1);     // off and on: the clock restarts
        assertEquals("0.200", again.get(first.size()).split(";")[0]);
    }

    @Test
    public void logManagerListsNewestFirstAndActsOnTheSelectedLog() throws Exception {
        DataLoggerJobTest.namedNetworks(app);
        File dir = new File(Environment.getExternalStorageDirectory(), "PMPiaggio_log");
        dir.mkdirs();
        for (String n : new String[]{"logfile_20240105_10-00-00.txt", "logfile_20240103_09-30-05.txt",
                "logfile_20240104_23-59-59.txt"})
            Files.write(new File(dir, n).toPath(), "CLOCK (s)\r\n".getBytes());
        // modification times falling in the folder's own listing order
        File[] listed = dir.listFiles();
        List<String> newestFirst = new ArrayList<>();
        for (int i = 0; i < listed.length; i++) {
            // Times one minute apart, falling with listing position, so listing order is newest
            // first.
            listed[i].setLastModified(1_700_000_000_000L - i * 60_000L);
            newestFirst.add(listed[i].getName());
        }

        LogManagerActivity manager = Robolectric.buildActivity(LogManagerActivity.class).setup().get();
        ListView list = manager.findViewById(R.id.listView);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) shown.add((String) list.getItemAtPosition(i));
        assertEquals(newestFirst, shown);

        // With no row selected, telemetry only shows the no-file toast and starts nothing.
        manager.findViewById(R.id.btn_telemetry).performClick();         // nothing selected yet
        assertEquals(manager.getString(R.string.LogManagerActivity_file_manager_no_file_selected),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(manager).getNextStartedActivity());

        // Row 0 is the newest; after the confirmation that file is gone and the list holds the
        // other two.
        list.performItemClick(null, 0, 0);                               // delete the newest
        manager.findViewById(R.id.btn_delete).performClick();
        DataLoggerJobTest.click(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(new File(dir, newestFirst.get(0)).exists());
        assertTrue(new File(dir, newestFirst.get(1)).exists() && new File(dir, newestFirst.get(2)).exists());
        assertEquals(2, list.getAdapter().getCount());

        // After the deletion row 1 is newestFirst.get(2), the oldest; every network is then set
        // disconnected.
        list.performItemClick(null, 1, 1);                               // no network: Wi-Fi settings
        for (android.net.NetworkInfo ni : ((android.net.ConnectivityManager) app.getSystemService(
                android.content.Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
            shadowOf(ni).setConnectionStatus(android.net.NetworkInfo.State.DISCONNECTED);
        manager.findViewById(R.id.btn_mail).performClick();
        // Two confirmations: the mail dialog and the one that follows with no connected network,
        // which must lead to the Wi-Fi settings screen.
        DataLoggerJobTest.click(ShadowAlertDialog.getLatestAlertDialog());
        DataLoggerJobTest.click(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(manager).getNextStartedActivity().getAction());

        manager.findViewById(R.id.btn_telemetry).performClick();
        DataLoggerJobTest.click(ShadowAlertDialog.getLatestAlertDialog());
        Intent open = shadowOf(manager).getNextStartedActivity();
        // The row picked before the mail attempt is still the one telemetry opens.
        assertEquals(newestFirst.get(2), open.getStringExtra("nameFile"));
        assertEquals(Telemetry_Activity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void logFolderWithASubfolderOpensAndADeletedRowIsNoLongerSelected() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "PMPiaggio_log");
        // A subfolder among the logs; the list must show only the log file.
        new File(dir, "sent").mkdirs();                                   // a folder among the logs
        File log = new File(dir, "logfile_20240105_10-00-00.txt");
        Files.write(log.toPath(), "CLOCK (s)\r\n".getBytes());

        LogManagerActivity manager = Robolectric.buildActivity(LogManagerActivity.class).setup().get();
        ListView list = manager.findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        assertEquals(log.getName(), list.getItemAtPosition(0));

        list.performItemClick(null, 0, 0);                               // delete the only (last) row
        manager.findViewById(R.id.btn_delete).performClick();
        DataLoggerJobTest.click(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(log.exists());
        // Deleting the last row leaves nothing selected, so a second delete only shows the no-file
        // toast.
        manager.findViewById(R.id.btn_delete).performClick();            // no row picked any more
        assertEquals(manager.getString(R.string.LogManagerActivity_file_manager_no_file_selected),
                ShadowToast.getTextOfLatestToast());
    }
}
