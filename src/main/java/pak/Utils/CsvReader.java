/*
 * Loads semicolon-separated text files into Java arrays, either from the app's csv asset folder
 * or, for the single-row readers, optionally from a csv folder on external storage. The single-row
 * readers keep only the last line of the file. The matrix readers read every line from assets in
 * two passes, first to size a rectangular array and then to fill it. Failures are caught inside
 * each method and show up in the return value instead of being thrown.
 */
package pak.Utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.util.ArrayList;

import pak.PMPiaggio.PLog;

public class CsvReader{
    private Context ctx;

    public CsvReader(Context ctx){
        this.ctx=ctx;
    }

    public double[] ArrayFromFileToDouble(String fileName,boolean includeInSd){
        PLog.d("TAG", "ArrayFromFile");
        double double_rows[] = null;

        try {
            // The asset is opened before the source is chosen, so it must exist even when the file
            // is read from storage; if it doesn't, the method ends in the catch block.
            InputStream is = ctx.getAssets().open("csv/" +fileName);
            BufferedReader reader;
            if(!includeInSd) reader = new BufferedReader(new InputStreamReader(is));    // assets
            else{
                if(Utils.isSdPresent()){
                    File file = new File(Environment.getExternalStorageDirectory() + "/GuzziMultimediaPlatform_log/csv");
                    if (!file.exists())file.mkdir();
                    file=new File(Environment.getExternalStorageDirectory() + "/GuzziMultimediaPlatform_log/csv/"+fileName);
                    BufferedInputStream bif = new BufferedInputStream( new FileInputStream(file),16 * 1024);
                    bif.mark(16 * 1024);
                    reader = new BufferedReader(new InputStreamReader(bif));       // sd card
                }else{
                    reader = new BufferedReader(new InputStreamReader(is));        // assets
                }
            }

            String strLine = new String();
            String[] rows = null;
            // Each line replaces the one before, so only the fields of the final line are used: a
            // file ending in 1;2.5;3 gives 1.0, 2.5 and 3.0.
            while ((strLine = reader.readLine()) != null)
            {
                rows = strLine.split(";");

            }
            // An empty file leaves rows null, so this line throws and null is returned; a bad
            // number later returns the array with that field and the ones after it left at 0.
            double_rows = new double[rows.length];
            int count=0;
            for (String el : rows){
                double_rows[count]=Double.parseDouble(el);
                count++;
            }
            return double_rows;

        } catch (Exception ex) {
            PLog.d("ERROR", "ex " + ex.getMessage());
            return double_rows;
        }
    }

    public String [] ArrayFromFile(String nameFile,boolean includeInSd)
    {
        PLog.d("TAG", "ArrayFromFile");

        try
        {
            InputStream is = ctx.getAssets().open("csv/" +nameFile);
            BufferedReader reader;
            if(!includeInSd) reader = new BufferedReader(new InputStreamReader(is));    // assets
            else{
                if(Utils.isSdPresent()){
                    File file = new File(Environment.getExternalStorageDirectory() + "/PMPiaggio_log/csv");
                    if (!file.exists())file.mkdir();
                    file=new File(Environment.getExternalStorageDirectory() + "/PMPiaggio_log/csv/"+nameFile);
                    BufferedInputStream bif = new BufferedInputStream( new FileInputStream(file),16 * 1024);
                    bif.mark(16 * 1024);
                    reader = new BufferedReader(new InputStreamReader(bif));        // sd card
                }else{
                    reader = new BufferedReader(new InputStreamReader(is));        //assets
                }
            }

            String [] rows = null;
            String readline = new String();
            // As above, only the last line is kept. An empty file returns null without an error,
            // while a failure returns one element made of ArrayError: and the exception message.
            while ((readline = reader.readLine()) != null)
            {
                rows = readline.split(";");
            }
            return rows;
        }
        catch (Exception e)
        {
            PLog.d("ERROR", "ex " + e.getMessage());
            return new String[] {new String("ArrayError:"+e.getMessage())};
        }
    }

    public String[][] MatrixArrayFromFile(String nameFile){


        ArrayList<String> Lines = new ArrayList<String>();
        int max_size_right=0;
        int max_size_left=0;

        try
        {
            InputStream is = ctx.getAssets().open("csv/"+nameFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));


            String line_tmp = new String();
            // First pass: store each line, count the lines and track the widest line in fields.
            while ((line_tmp = reader.readLine()) != null){
                Lines.add(line_tmp);
                String [] array = line_tmp.split(";");
                if(array.length > max_size_right) max_size_right = array.length;
                max_size_left++;
            }

            reader.close();

            int[] dim = {max_size_left,max_size_right};
            // Array.newInstance with a dimension array builds a rows-by-columns String matrix,
            // like new String[rows][cols].
            String[][] temp_Lines = (String[][])Array.newInstance(String.class,dim);

            // Cells past the end of a shorter line stay null, and split drops trailing empty
            // fields, so a;b;; fills only two cells. Lines a;b;c and d give a 2 by 3 matrix whose
            // second row is d, null, null.
            for (int i_left = 0; i_left < max_size_left; i_left++) {
                String [] line = Lines.get(i_left).split(";");
                for (int i_right = 0; i_right < line.length; i_right++)
                    temp_Lines[i_left][i_right] = line[i_right];

            }
            return temp_Lines;
        }
        catch (Exception e){
            // Any failure yields a 1 by 1 matrix holding ArrayError: and the exception message, so
            // callers have to check the first cell.
            int[] dim = {1,1};
            String[][] temp_Lines = (String[][])Array.newInstance(String.class,dim);
            temp_Lines[0][0] = "ArrayError:"+e.getMessage();
            return temp_Lines;
        }
    }

    public double[][] MatrixArrayFromFileToDouble(String nameFile){


        ArrayList<String> Lines = new ArrayList<String>();
        int max_size_right=0;
        int max_size_left=0;

        try
        {
            InputStream is = ctx.getAssets().open("csv/"+nameFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));


            String line_tmp = new String();
            while ((line_tmp = reader.readLine()) != null){
                Lines.add(line_tmp);
                String [] array = line_tmp.split(";");
                if(array.length > max_size_right) max_size_right = array.length;
                max_size_left++;
            }

            reader.close();

            int[] dim = {max_size_left,max_size_right};
            double[][] temp_Lines = (double[][])Array.newInstance(double.class,dim);

            // Same layout as the string version. Cells past a short line stay 0.0, and one
            // unparsable field turns the whole result into the error matrix.
            for (int i_left = 0; i_left < max_size_left; i_left++) {
                String [] line = Lines.get(i_left).split(";");
                for (int i_right = 0; i_right < line.length; i_right++)
                    temp_Lines[i_left][i_right] = Double.valueOf(line[i_right]);

            }
            return temp_Lines;
        }
        catch (Exception e){
            // Errors give a 1 by 1 matrix holding -1.
            int[] dim = {1,1};
            double[][] temp_Lines = (double[][])Array.newInstance(double.class,dim);
            temp_Lines[0][0] = -1;
            return temp_Lines;
        }
    }

}
