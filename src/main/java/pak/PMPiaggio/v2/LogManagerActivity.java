/*
 * Lists the files in the PMPiaggio_log folder of external storage, newest first, and lets the user
 * delete, mail or open the picked one in Telemetry_Activity. onCreate fills four parallel lists
 * (names, dates, sizes and file URIs) with one index per row. The adapter reads the first three,
 * so every change must touch all four at the same index and then call notifyDataSetChanged. A list
 * tap stores the row index in selected. Each of the three buttons checks it, asks for confirmation
 * in a dialog and then acts on files.get(selected).
 */
package pak.PMPiaggio.v2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import pak.PMPiaggio.R;
import pak.Utils.Utils;

public class LogManagerActivity extends BaseActivity {

    Button btnDelete;
    Button btnMail;
    Button btnTelemetry;
    FragmentManager fragmentManager;
    String nameFile;
    String tag="";
    private LogManagerAdapter listAdapter;
    /**
     * names, dates, sizes and files are parallel: index i of each describes the same row. The
     * adapter holds the first three lists themselves, so edits here show up after
     * notifyDataSetChanged.
     */
    private ArrayList<String> names = new ArrayList<String>();
    private ArrayList<String> dates = new ArrayList<String>();
    private ArrayList<String> sizes = new ArrayList<String>();
    /**
     * -1 means no row is picked. A list item click sets it, a delete clears it, and each button
     * checks it before acting.
     */
    private int selected = -1;
    /**
     * Holds the URI strings of the listed files, in file: form; delete and mail turn them back
     * into File objects with URI.create.
     */
    ArrayList <String> files;

    /**
     * Static handle to the most recently created instance, set in onCreate.
     */
    public static LogManagerActivity mCtx;

    @Override
    public void onBackPressed() {
        finish();
    }
    /**
     * Divides the count by powers of 1000 (si) or 1024 and picks the prefix by exponent, where exp
     * is the integer part of the base-unit logarithm of bytes. For example, 1500 with si gives exp
     * 1, prefix k and 1.5 kB, and 2048 without si gives exp 1, prefix Ki and 2.0 KiB. Counts under
     * one unit are printed as whole bytes, and the decimal separator follows the default locale.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
    @Override
    protected int getContentView() {
        return R.layout.ly_log_mngr;
    }
    @Override
    public void onLocationChanged(Location location) {
    }
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mCtx = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ly_log_mngr);
        File root;
        ListView list;
        this.btnDelete = findViewById(R.id.btn_delete);
        this.btnMail = findViewById(R.id.btn_mail);
        this.btnTelemetry = this.findViewById(R.id.btn_telemetry);
        this.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickDelete(view);
            }
        });
        this.btnMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMail(view);
            }
        });
        this.btnTelemetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickTelemetry(view);
            }
        });

        // The rows are rebuilt from disk on every onCreate; nothing is kept across recreation.
        files = new ArrayList<String>();
        root = Environment.getExternalStorageDirectory();
        File logDir = new File(root,"PMPiaggio_log");
        list = findViewById(R.id.listView);
        // The adapter is attached before the lists are filled, and each add in the loop is
        // followed by notifyDataSetChanged.
        listAdapter = new LogManagerAdapter(this,R.layout.list_title_detail, names, dates, sizes);
        list.setAdapter(listAdapter);
        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty.
        if(logDir.listFiles() != null){
            File [] filelist = logDir.listFiles();
            // Sorts oldest first by modification time; the reverses after the loop turn all four
            // lists newest first.
            Arrays.sort( filelist, new Comparator<File>(){
                public int compare(File f1, File f2)
                {
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                } });
            for(int i = 0; i < filelist.length ; i++)
            {
                File file = filelist[i];
                // Subfolders are skipped, so a row index and the position in filelist can differ.
                if (file.isFile()){
                    Date lastModDate = new Date(file.lastModified());
                    Log.d("LogMan", "file: " + file.toString());

                    sizes.add(humanReadableByteCount(file.length(), true));
                    names.add(file.getName());
                    // The date is shown in GMT text form.
                    dates.add(lastModDate.toGMTString());
                    files.add(file.toURI().toString());
                    listAdapter.notifyDataSetChanged();
                }
                Log.d("LogManagerFragment", "children AFTER:"+ file.toString());
            }
            // All four lists are reversed together so their indices stay aligned.
            Collections.reverse(sizes);
            Collections.reverse(names);
            Collections.reverse(dates);
            Collections.reverse(files);
        }

        list.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position, long arg){
                        // Stores the tapped row index for the buttons; a later tap replaces it.
                        selected = position;
                    }
                }
        );
    }

    /**
     * Walks every network the ConnectivityManager reports and returns true if any network of type
     * WIFI or MOBILE is connected. Other types do not count.
     */
    private boolean haveNetworkConnection() {
        boolean haveWifi = false;
        boolean haveMobile = false;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = connManager.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveMobile = true;
        }
        return haveWifi || haveMobile;
    }
    /**
     * Deletes the selected row's file (its URI in files); the loop over the folder listing lets
     * the delete run once.
     */
    public void deleteRow(){
        File root;
        // Without external storage nothing is deleted and only a toast is shown, while the dialog
        // in onClickDelete still removes the row from the lists.
        if(Utils.isSdPresent()){
            root = Environment.getExternalStorageDirectory();
            File logDir = new File(root,"PMPiaggio_log");
            if (logDir != null) {
                if(logDir.listFiles() != null){
                    for(int i = 0; i < logDir.listFiles().length ; i++){
                        // This test holds for exactly one i when selected is below the folder's
                        // entry count. The file deleted comes from files, not from the listing.
                        if(i==logDir.listFiles().length - this.selected - 1){
                            File file = new File(URI.create(files.get(this.selected)));
                            if (file.isFile()){
                                file.delete();
                            }
                        }
                    }
                }
            }
        }else{
            Toast.makeText(this, getResources().getString(R.string.LogManagerActivity_file_manager_no_sd_card), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * With no row picked, shows a toast. Otherwise it asks for confirmation, and on yes deletes
     * the file and then the row.
     */
    public void onClickDelete(View v) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        if(this.selected<0){
            Toast.makeText(this, getResources().getString(R.string.LogManagerActivity_file_manager_no_file_selected), Toast.LENGTH_SHORT).show();
        }else{
            // The name shown is the last 27 characters of the row's URI string, so that string
            // must be at least 27 characters long.
            nameFile=files.get(this.selected).substring(files.get(this.selected).length()-27);
            builder.setMessage(getResources().getString(R.string.LogManagerActivity_want_to_delete) + nameFile + "?")
                    .setPositiveButton(getResources().getString(R.string.LogManagerActivity_delete2), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // deleteRow reads files.get(selected), so it must run before the four
                            // entries are removed below.
                            deleteRow();
                            File logDir=null;
                            File root;
                            if(Utils.isSdPresent()){
                                root = Environment.getExternalStorageDirectory();
                                logDir = new File(root,"PMPiaggio_log");
                            }else{
                                Toast.makeText(LogManagerActivity.this, getResources().getString(R.string.LogManagerActivity_file_manager_no_sd_card), Toast.LENGTH_SHORT).show();
                            }
                            if(logDir != null && logDir.isDirectory()){
                                logDir.list();
                            }
                            // Removes the same index from all four lists to keep them aligned,
                            // then resets selected so the next button press needs a new tap.
                            names.remove(selected);
                            dates.remove(selected);
                            sizes.remove(selected);
                            files.remove(selected);
                            selected = -1;
                            listAdapter.notifyDataSetChanged();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.LogManagerActivity_dismiss), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();

        }

    }
    public void onClickMail(View v) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        if(this.selected<0) {
            Toast.makeText(this, getResources().getString(R.string.LogManagerActivity_file_manager_no_file_selected), Toast.LENGTH_SHORT).show();
        }else {
            // Here the shown name is the last 29 characters of the URI string.
            nameFile = files.get(this.selected).substring(files.get(this.selected).length()-29);
            builder.setMessage(getResources().getString(R.string.LogManagerActivity_want_to_send) + nameFile + "?")
                    .setPositiveButton(getResources().getString(R.string.LogManagerActivity_send), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Sending needs a connected Wi-Fi or mobile network; otherwise a
                            // dialog offers the Wi-Fi settings instead.
                            if(haveNetworkConnection())
                            {
                                Intent sendIntent=new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/log");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Piaggio Trip Log");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, "go on read the emails");
                                // FileProvider turns the file into a content URI under the
                                // authority pak.PMPiaggio, which must match a provider declared in
                                // the manifest whose paths cover the log folder.
                                sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(LogManagerActivity.this, "pak.PMPiaggio", new File(URI.create(files.get(selected)))));
                                // Lets the app picked in the chooser read that content URI.
                                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(Intent.createChooser(sendIntent, "Send mail..."));
                            }
                            else
                            {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LogManagerActivity.this);
                                // set title
                                alertDialogBuilder.setTitle(Utils.Lang(R.string.lb_warn,LogManagerActivity.this));
                                // set dialog message
                                alertDialogBuilder
                                        .setMessage("There is no internet connection")
                                        .setPositiveButton( "Connect", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                // Opens the system Wi-Fi settings; the mail is not
                                                // retried on return.
                                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                                dialog.dismiss();
                                            }
                                        })
                                        .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                // create alert dialog
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                // show it
                                alertDialog.show();
                            }
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.LogManagerActivity_dismiss), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();

        }
    }
    public void onClickTelemetry(View v) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        if(this.selected<0) {
            Toast.makeText(this, getResources().getString(R.string.LogManagerActivity_file_manager_no_file_selected), Toast.LENGTH_SHORT).show();
        }else {
            // nameFile, the last 29 characters of the URI string, is what Telemetry_Activity
            // receives as the nameFile extra, not a full path.
            nameFile = files.get(this.selected).substring(files.get(this.selected).length()-29);
            builder.setMessage(getResources().getString(R.string.LogManagerActivity_want_to_open) + nameFile + "?")
                    .setPositiveButton(getResources().getString(R.string.LogManagerActivity_open), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Skips the launch if selected was reset to -1 while the dialog was
                            // open.
                            if (selected != -1) {
                                Intent intent = new Intent();
                                intent.putExtra("nameFile", nameFile);
                                intent.setClass(LogManagerActivity.this, Telemetry_Activity.class);
                                startActivity(intent);
                                // This activity is finished, so leaving Telemetry_Activity does
                                // not come back to this list.
                                finish();
                                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            }
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.LogManagerActivity_dismiss), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();

        }
    }



}
