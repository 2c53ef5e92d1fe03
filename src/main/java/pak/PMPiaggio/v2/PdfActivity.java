/*
 * Lists the bundled manuals and opens the one the user picks in an external PDF viewer. onCreate
 * asks for storage write permission, fills two parallel lists of file base names and display
 * labels, and binds them to PdfAdapter; listAssetFiles also copies each file of the "manuals"
 * asset folder into private app storage. A click builds "<model>.pdf", copies that asset to
 * external storage if it is not there yet and starts a viewer, through a FileProvider uri on
 * Android 7 and later. onResume counts resumes so that a later return sends the user to the
 * dashboard.
 */
package pak.PMPiaggio.v2;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.PLog;
import pak.PMPiaggio.R;

/**
 * Classe VIEWPDF
 */
public class PdfActivity extends  BaseActivity{

    private PdfAdapter listAdapter;
    /**
     * Asset base names without ".pdf"; position i must match position i of names, so an entry
     * added here needs its label added there.
     */
    private ArrayList<String> models = new ArrayList<String>();
    private ArrayList<String> names  = new ArrayList<String>();
    private PdfActivity mContext;
    /**
     * Resume counter read by onResume and reset to 0 by onRequestPermissionsResult.
     */
    private int count;
    private static final int REQUEST_WRITE_STORAGE = 112 ;
    private static final int REQUEST_READ_STORAGE = 114 ;
    public static PdfActivity mCtx;
    /**
     * The empty override swallows Back, so the screen is left only through navigation code.
     */
    @Override
    public void onBackPressed() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        count = 0;
        mCtx = this;
        // Only write permission is requested here; REQUEST_READ_STORAGE appears only in the result
        // handler.
        boolean hasPermission = (ContextCompat.checkSelfPermission(mCtx,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // The request is asynchronous: onCreate continues and the list is shown before the
            // user answers.
            ActivityCompat.requestPermissions(mCtx,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
        }
        setContentView(R.layout.ly_manu);
        if(GblPref.vehicleSelected == 3500){
            ImageView logo = findViewById(R.id.logo);
            logo.setImageResource(R.drawable.vespa_logo_grigio);
        }

        models.add("X10_125");
        models.add("X10_125_ABSASR");
        models.add("X10_350");
        models.add("X10_350_ABSASR");
        models.add("X10_500_ABSASR");
        models.add("MP3_300");
        models.add("MP3_500");
        models.add("MP3_500_ABSASR");
        models.add("GTS_125_ABSASR");
        models.add("GTS_300_ABSASR");
        models.add("vespa_946_itaeng");
        models.add("vespa_Sport");
        // Names repeat, so the labels at positions 12 and 13 open the same PDF, as do those at 15
        // and 16.
        models.add("liberty");
        models.add("liberty");
        models.add("mp3_300abs");
        models.add("medley");
        models.add("medley");

        models.add("mp3_300_E4_ita_eng");
        models.add("mp3_300_HPE_ita_eng");
        models.add("mp3_350_E4_ita_eng");
        models.add("mp3_500_E4_ita_eng");
        models.add("vespa_300_E4_ita_en");
        models.add("Bevery300_ita_eng");
        models.add("Bevery350_ita_eng");

        names.add("X10 125");
        names.add("X10 125 ABS/ASR");
        names.add("X10 350");
        names.add("X10 350 ABS/ASR");
        names.add("X10 500 ABS/ASR");
        names.add("MP3 300");
        names.add("MP3 500");
        names.add("MP3 500 ABS/ASR");
        names.add("Vespa GTS 125 ABS/ASR");
        names.add("Vespa GTS 300 ABS/ASR");
        names.add("Vespa 946");
        names.add("Vespa Sport");
        names.add("Liberty 125");
        names.add("Liberty 150");
        names.add("MP3 300 ABS/ASR");
        names.add("Medley 125");
        names.add("Medley 150");

        names.add("MP3 300 E4");
        names.add("MP3 300 HPE");
        names.add("MP3 350");
        names.add("MP3 500 E4");
        names.add("Vespa GTS 300 E4");
        names.add("Beverly 300 E4");
        names.add("Beverly 350 E4");


        ListView listView = findViewById(R.id.listView);
        // Besides copying, this appends every asset name it meets to names, so names grows past
        // models; the adapter takes its row count from models, so the extra labels are not shown.
        listAssetFiles("manuals");
        listAdapter = new PdfAdapter(this, R.layout.list_simple, models, names);
        listView.setAdapter(listAdapter);
        //Registers a callback to be invoked when an item in this AdapterView has been clicked.
        mContext = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // position indexes models, so the file opened is the base name plus ".pdf",
                // searched for in the asset root.
                String pdfs = models.get(position)+".pdf";

                copyReadAssets(pdfs);
            }
        });
    }

    /**
     * Walks an asset path recursively: for each entry it records the name, copies "manuals/<name>"
     * to app storage and lists path/name, where a plain file lists as empty and ends the descent.
     * An IOException returns false, and a false from a child stops its parent's loop.
     */
    private boolean listAssetFiles(String path) {
        String [] list;
        try {
            list = getAssets().list(path);
            if (list.length > 0) {
                // This is a folder
                for (String file : list) {
                    names.add(file);
                    // CopyReadAssets, with a capital C, copies into app storage; copyReadAssets
                    // below opens a PDF.
                    CopyReadAssets(file);
                    PLog.d("TAG","traferisco file "+file);

                    if (!listAssetFiles(path + "/" + file))
                        return false;

                }
            }

        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * count is 1 on the first resume, after creation or after the permission dialog. The second
     * resume, such as returning from the PDF viewer, moves to the dashboard. Later resumes do
     * nothing.
     */
    protected void onResume() {
        super.onResume();
        count++;
        if (count == 2) {
            goTo(DashboardActivity.class);
        }
    }

    /**
     * Copies one asset from "manuals/" into the private files directory, replacing any earlier
     * copy; an error is only logged.
     */
    private void CopyReadAssets(String pdfs )
    {
        AssetManager assetManager = getAssets();
        File destFile = new File(getFilesDir(),"/manuals/"+pdfs);
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = assetManager.open("manuals/"+pdfs);
            // openFileOutput accepts a bare name without separators, so only destFile.getName() is
            // used and the file lands flat in getFilesDir, not in a manuals subfolder.
            out = openFileOutput(destFile.getName(), Context.MODE_PRIVATE);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        }
        catch(Exception e)
        {
            PLog.e("tag", e.getMessage());
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1, writing only the bytes actually read, so a
     * short last chunk is not padded; closing both streams is left to the caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    /* Visualizzazione PDF */
    private void copyReadAssets(String pdfs)
    {
        // The PDF is looked for in the external storage root and copied from assets only when
        // absent, so an existing file of that name is used as it is.
        File file = new File(Environment.getExternalStorageDirectory().getPath()+"/"+pdfs);
        if (!file.exists()){
            CopyAssetsbrochure(pdfs);
        }

        // Built again from the same path, so a copy made just above is included.
        File file1 = new File(Environment.getExternalStorageDirectory().getPath()+"/"+pdfs);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android 7 a file uri may not be handed to another app, so a content uri from the
        // FileProvider with authority "pak.PMPiaggio" is used; that authority must match the
        // provider declared in the manifest.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "pak.PMPiaggio", file1);
            intent.setDataAndType(contentUri, "application/pdf");
        }else{intent.setDataAndType(Uri.fromFile(file1), "application/pdf");}
        // The read grant lets the viewer open the content uri; NEW_TASK is needed because the
        // start goes through the application context rather than this activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            getApplicationContext().startActivity(intent);
        }
        catch(ActivityNotFoundException e)
        {
            // Reached when no installed app handles application/pdf.
            Toast.makeText(PdfActivity.this, "NO Pdf Viewer", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Searches the asset root case-insensitively, copies the first match to external storage under
     * the asked name (the one the viewer is given) and returns.
     */
    private void CopyAssetsbrochure(String pdfs) {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }

        for(int i=0; i < files.length; i++)
        {
            String fileName = files[i];
            if (fileName.equalsIgnoreCase(pdfs)) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open(files[i]);
                    // The target is the external storage root under the requested name, the same
                    // path copyReadAssets checks and gives to the viewer.
                    out = new FileOutputStream(Environment.getExternalStorageDirectory().getPath()+"/" + pdfs);

                    copyFile(in, out);
                    in.close();
                    in = null;
                    out.flush();
                    out.close();
                    out = null;
                    return;
                } catch (Exception e) {
                    // After a failed copy the loop goes on, so a later case-insensitive match is
                    // tried.
                    Log.e("tag", e.getMessage());
                }
            }
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.ly_manu;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dialog paused this screen: the resume after it is the first one again.
        count = 0;

        // Only the first grant result is read; a grant does nothing more, while a denial of the
        // write request shows both the write and the read message.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    ;
                else
                    Toast.makeText(mCtx, "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    ;
                else
                    Toast.makeText(mCtx, "The app was not allowed to read to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
                break;
            case REQUEST_READ_STORAGE :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    ;
                else
                    Toast.makeText(mCtx, "The app was not allowed to read to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Left empty, as are location changes below; this screen uses neither connection nor location
     * events.
     */
    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onLocationChanged(Location location) {}

}
