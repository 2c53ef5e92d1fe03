/*
 * Shows the mp3_300.pdf manual. On creation it copies that PDF asset into app-private storage and
 * hands it to an external PDF viewer through FileProvider. The screen then offers buttons back to
 * the menu or on to the engine status screen. The static mCtx holds the latest created instance,
 * and onDestroy detaches drawables from the view tree rooted at R.id.Root.
 */
package pak.PMPiaggio;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pak.PMPiaggio.v2.BaseActivity;
import pak.Utils.Utils;

public class Manual_Activity extends BaseActivity {

    /**
     * Set in onCreate to the most recently created instance and not cleared in this class, so it
     * still refers to that instance after onDestroy.
     */
    public static Manual_Activity mCtx;

    @Override
    protected int getContentView() {
        return R.layout.ly_manu;
    }


    @Override
    public void onLocationChanged(Location location) {

    }


    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById( R.id.Root ));
        System.gc();
    }

    /**
     * Walks the tree depth-first. Each background drawable has its callback cleared so it no
     * longer refers back to its view, and each group is emptied only after its children have been
     * visited.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    // onCreate della attivity per la creazione della activity
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        mCtx = this;
        setContentView(R.layout.ly_manu);

        // Vehicle code 3500, which the menu maps to vespa_Sport.pdf, only swaps the header logo
        // here; every code opens the same PDF.
        if (GblPref.vehicleSelected==3500){
            ImageView img=(ImageView) findViewById(R.id.logo) ;
            img.setImageResource(R.drawable.vespa_logo_grigio);
        }

        CopyReadAssets();
    }

    private void CopyReadAssets() {
        AssetManager assetManager = getAssets();

        // Used only for the log below. openFileOutput takes the bare name, so the copy is written
        // to getFilesDir()/mp3_300.pdf, not under manuals/.
        File outFile = new File( getFilesDir(), "manuals/mp3_300.pdf");
        if( outFile.exists() )
            PLog.d("TAG", "IL FILE ESISTE!" );
        else
            PLog.d("TAG", "IL FILE NON ESISTE!" );

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open("manuals/mp3_300.pdf");
            out =  openFileOutput(outFile.getName(),Context.MODE_PRIVATE);

            copyFile(in, out);

            in.close();
            out.flush();
            out.close();
        } catch(Exception e) {
            PLog.e("tag", e.getMessage() );
        }

        // Built whether or not the copy above succeeded. It points at the file openFileOutput
        // wrote, and the flag below lets the viewer read that content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW); // start a new intent and setting the action for opening pdf file
        intent.setDataAndType(FileProvider.getUriForFile(this, "pak.PMPiaggio", new File(getFilesDir(), "mp3_300.pdf")), "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(intent);

    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies until read returns -1 and writes only the bytes actually read, so a 2500-byte
        // asset is written as 1024, 1024 and 452 bytes. Neither stream is closed here; the caller
        // does that.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }






    /**
     * Opens the menu and finishes, so this screen does not stay on the back stack.
     */
    public void ClickMain(View v)
    {
        try{
            Intent i = new Intent();
            i.setClass( this, Menu_Activity.class);
            startActivity(i);
            finish();
        }
        catch( Exception e ) {Utils.SetError(e.getMessage(),this);}
    }

    public void ClickMenuBardx( View v ) {
    }

    public void ClickMenuBarsx( View v ) {
        try{
            Intent i = new Intent();
            i.setClass( this, StatoEng_Activity.class);
            startActivity(i);
            finish();
        }
        catch( Exception e ) {Utils.SetError(e.getMessage(),this);}
    }


}
