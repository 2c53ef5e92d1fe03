/*
 * Reads semicolon-separated text from the app's assets or from external storage. ArrayFromFile
 * returns the fields of a file's last line, while MatrixArrayFromFile parses a whole asset under
 * csv/ into a rectangular matrix of doubles. Both report failure through their return value
 * instead of throwing: an array holding an ArrayError text, or a 1x1 matrix holding -1.
 */
package pak.PMPiaggio.v2;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import pak.Utils.Utils;

public class LogReader {
    private Context ctx;
    public LogReader(Context ctx)
    {
        this.ctx = ctx;
    }
    public String [] ArrayFromFile(String sdFileName,boolean fromSdCard,String folder,String file)
    {
        String strLine;
        String[] row;
        try {
            // The asset is opened even when reading from the SD card, and closed there unused. A
            // missing asset fails the whole call with ArrayError.
            InputStream stream = ctx.getAssets().open(file);
            BufferedReader myReader;
            if(!fromSdCard) {
                myReader = new BufferedReader(new InputStreamReader(stream));
            }else{
                if (Utils.isSdPresent()) {
                    // mkdir creates only one level and fails if its parent is missing.
                    File dir = new File(Environment.getExternalStorageDirectory() + "/assets/csv");
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    // folder and sdFileName are appended to the storage path as plain text, so
                    // folder needs its own slashes. For example, folder "/logs/" and name "a.csv"
                    // give <storage>/logs/a.csv.
                    File sdFile = new File(Environment.getExternalStorageDirectory() + folder + sdFileName);
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(sdFile), 16384);
                    buf.mark(16384);
                    // closed together with the reader below
                    myReader = new BufferedReader(new InputStreamReader(buf));
                    stream.close();
                } else {
                    myReader = new BufferedReader(new InputStreamReader(stream));
                }
            }
            strLine = new String();
            // An empty file leaves row null, and null is what gets returned.
            row=null;

            // keeps only the fields of the last line
            while ((strLine = myReader.readLine()) !=null ){
                row  = strLine.split(";");
            }
            myReader.close();
            return row;
        } catch (Exception e) {
            // The exception message follows the ArrayError: prefix, so callers can spot a failure
            // by that single element.
            row = new String[]{"ArrayError:" + e.getMessage()};
            return row;
        }

    }
    public double[][] MatrixArrayFromFile(String file){
        String strLine;
        List<String> list=new ArrayList<String>();
        int i=0,i1=0,len=1;
        String[] row;
        double[][] matrix;
        try {
            InputStream stream=ctx.getAssets().open("csv/" + file);
            BufferedReader myReader = new BufferedReader(new InputStreamReader(stream));
            strLine = new String();
            // The first pass stores each line and finds the row count i and the widest row length
            // i1.
            while ((strLine = myReader.readLine()) !=null ){
                list.add(strLine);
                row = strLine.split(";");
                len=row.length;
                if(len>i1)
                    i1=len;
                ++i;
            }
            myReader.close();
            // Rows shorter than the widest keep 0.0 in their missing cells. For example, lines
            // "1;2;3" and "4;5" give a 2x3 matrix whose second row is 4, 5, 0.
            matrix = new double[i][i1];
            for (i1 = 0; i1<list.size();++i1)
            {
                row = list.get(i1).split(";");
                for (len = 0; len < row.length;++len)
                {
                    // Any field that is not a number, including the empty field of a blank line,
                    // throws and turns the whole result into the -1 matrix.
                    matrix[i1][len] = Double.valueOf(row[len]);
                }
            }
        }
        catch (Exception e){
            matrix=new double[1][1];
            matrix[0][0]=-1;
        }
        return matrix;
    }
}
