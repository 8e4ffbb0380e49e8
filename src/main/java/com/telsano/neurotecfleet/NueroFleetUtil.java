/*
 * Loads fingerprint templates for matching and converts data between files, byte arrays and
 * Android bitmaps. The main path takes a center code or center ID and reads candidate rows from
 * the database file that DbFileManager provides. Each candidate's right-finger and left-finger
 * bytes are imported as ANSI 378-2004 Fmd objects into two CandidateFingerScore entries.
 * candidateTemplate then turns such a list into an Fmd array in the same order. An older,
 * deprecated overload builds the same entries from template files in a folder, and any entry that
 * fails is logged and skipped, so results can be shorter than the input.
 */
package com.telsano.neurotecfleet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import com.selvelin.dbcontoller.CandidateDetail;
import com.selvelin.dbcontoller.DradeTixOpenHelper;
import com.selvelin.dbcontoller.DbFileManager;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Importer;
import com.digitalpersona.uareu.UareUGlobal;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class NueroFleetUtil {

    private static final String TAG = NueroFleetUtil.class.getSimpleName();

    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static NueroFleetUtil _sInstance;

    /**
     * Static, but the constructor assigns it a new empty list, so it is empty right after the
     * instance is created.
     */
    private static List<String> _lComponents;

    public static final String ADDRESS = "/local";

    public static final String LICENSE_FINGER_DETECTION = "Biometrics.FingerDetection";
    public static final String LICENSE_FINGER_EXTRACTION = "Biometrics.FingerExtraction";
    public static final String LICENSE_FINGER_MATCHING = "Biometrics.FingerMatching";
    public static final String LICENSE_FINGER_MATCHING_FAST = "Biometrics.FingerMatchingFast";
    public static final String LICENSE_FINGER_STANDARDS_FINGERS = "Biometrics.Standards.Fingers";
    public static final String LICENSE_FINGER_STANDARDS_FINGER_TEMPLATES = "Biometrics.Standards.FingerTemplates";

    /*******************
     *  Nuerotech
     *********************/
     public static synchronized NueroFleetUtil getInstance() {
        // The method is synchronized, so threads that call it at the same time cannot each create
        // an instance.
        if (_sInstance == null)
            _sInstance = new NueroFleetUtil();
        return _sInstance;
    }


    private NueroFleetUtil() {
        _lComponents = new ArrayList<String>();
    }

    public static Fmd[] candidateTemplate(List<CandidateFingerScore> score)
    {
       // An empty input gives null rather than a zero-length array, so callers must check for
       // null.
       Fmd [] fmdarray = new Fmd[score.size()];
      if(score.size()>0)
      {
          for(CandidateFingerScore candidate : score)
          {
              // indexOf scans from the front for an equal entry, so with distinct entries, slot i
              // receives the Fmd of the i-th list element.
              fmdarray[score.indexOf(candidate)]=candidate.getFmd();
          }
      }
      else{
          fmdarray =null;
      }

      return fmdarray;
    }

    /**
     * Sizes the array from file.length() and fills it with one read call. On a missing file or an
     * IO error it only logs and still returns the array; a missing file has length 0, so the
     * result is empty.
     */
    public static byte[] getBytesFromFile(String path)
    {
        File file = new File(path);
        int intFileLength = (int) file.length();
        byte[] bytes = new byte[intFileLength];

        try
        {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        }
        catch (FileNotFoundException e)
        {
            Log.i(TAG, e.getMessage());
        }
        catch (IOException e)
        {
            Log.i(TAG, e.getMessage());
        }

        return bytes;
    }


    /**
     * Each file name without its extension must contain an underscore, because the part after the
     * first underscore becomes the id.
     */
    @Deprecated
    public static List<CandidateFingerScore> getFingerTemplates (File fingerfolder)
    {
        Importer thisImporter = UareUGlobal.GetImporter();
        File[] files;
        List<CandidateFingerScore> fingertemplates = new ArrayList<>();
      try
      {
        Log.i(TAG, " Entering getFingerTemplates()");
        if(fingerfolder.exists())
        {
            Log.i(TAG, "Checking FingerFolderExists()");

            int count=0;
            // listFiles returns null when the path is not a directory; the sort below then throws,
            // the outer catch handles it, and an empty list is returned.
            files = fingerfolder.listFiles();
            // Sorting by path keeps the order of the returned entries the same across runs.
            Arrays.sort(files);
            if(files.length>0)
            {
                for (File file : files)
                {
                    try
                    {
                        String fullname = file.getName();
                        // For example, "exam_42.dat" gives ["exam", "42"] and id "42". A name with
                        // no underscore throws ArrayIndexOutOfBounds, which the per-file catch
                        // handles by skipping that file.
                        String[] filename = FilenameUtils.removeExtension(fullname).split("_");
                        CandidateFingerScore candidateFingerScore = new CandidateFingerScore();
                        // Here the name field holds the file's absolute path, not an exam number.
                        candidateFingerScore.set_name(file.getAbsolutePath());
                        candidateFingerScore.set_id(filename[1]);
                        byte[] bytearray = NueroFleetUtil.fileToByteArray(file.getAbsolutePath());
                        // The bytes are read and kept as ANSI 378-2004, with no format conversion.
                        Fmd fmd = thisImporter.ImportFmd(bytearray, Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
                        candidateFingerScore.setFmd(fmd);
                        fingertemplates.add(candidateFingerScore);
                        count++;
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, " an error occured "+ e.getMessage());
                        // count is the number of files imported before this failure.
                        Log.e(TAG, count+" times");
                    }
                }
            }

        }
      }
      catch(Exception e)
      {
          Log.e(TAG, "An error occurred - getFingerTemplates()");
      }

      return fingertemplates;
    }


    /**
     * The candidate query runs outside the try, so database exceptions reach the caller. If it
     * returns null, size() throws inside the try, and the method returns an empty list.
     */
    public static List<CandidateFingerScore> getFingerTemplates (String centercode)
    {
        List<CandidateDetail> candidates = loadCandidates(centercode);
        Importer thisImporter = UareUGlobal.GetImporter();
        List<CandidateFingerScore> fingertemplates = new ArrayList<>();
        try
        {
            Log.i(TAG, " Entering getFingerTemplates()");
            if(candidates.size()>0)
            {
                Log.i(TAG, "Checking FingerFolderExists()");
                int count=0;
                for (CandidateDetail candidate : candidates)
                {
                    try
                    {
                        // Each candidate yields two entries that share the exam number and id: the
                        // right finger first, then the left.
                        CandidateFingerScore candidateFingerScore = new CandidateFingerScore();
                        CandidateFingerScore candidateFingerScore1 = new CandidateFingerScore();
                        candidateFingerScore.set_name(candidate.getExamNum());
                        candidateFingerScore.set_id(candidate.getId());

                        candidateFingerScore1.set_name(candidate.getExamNum());
                        candidateFingerScore1.set_id(candidate.getId());
                        // Both imports finish before either add, so a failure on either finger
                        // adds neither entry for that candidate.
                        Fmd fmd = thisImporter.ImportFmd(candidate.getRightFinger(), Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
                        Fmd fmd1 = thisImporter.ImportFmd(candidate.getLeftFinger(), Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
                        candidateFingerScore.setFmd(fmd);
                        candidateFingerScore1.setFmd(fmd1);
                        fingertemplates.add(candidateFingerScore);
                        fingertemplates.add(candidateFingerScore1);
                        count++;
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, " an error occured "+ e.getMessage());
                        Log.e(TAG, count+" times");
                    }
                }
            }

        }
        catch(Exception e)
        {
            Log.e(TAG, "An error occurred - getFingerTemplates()");
        }

        return fingertemplates;
    }


    /**
     * Works like getFingerTemplates(String), except that candidates are selected with
     * getCandidatesByCentreID.
     */
    public static List<CandidateFingerScore> getFingerTemplatesByCenterID (String centerID)
    {
        List<CandidateDetail> candidates = loadCandidatesByCentreID(centerID);
        Importer thisImporter = UareUGlobal.GetImporter();
        List<CandidateFingerScore> fingertemplates = new ArrayList<>();
        try
        {
            Log.i(TAG, " Entering getFingerTemplates()");
            if(candidates.size()>0)
            {
                Log.i(TAG, "Checking FingerFolderExists()");
                int count=0;
                for (CandidateDetail candidate : candidates)
                {
                    try
                    {
                        CandidateFingerScore candidateFingerScore = new CandidateFingerScore();
                        CandidateFingerScore candidateFingerScore1 = new CandidateFingerScore();
                        candidateFingerScore.set_name(candidate.getExamNum());
                        candidateFingerScore.set_id(candidate.getId());

                        candidateFingerScore1.set_name(candidate.getExamNum());
                        candidateFingerScore1.set_id(candidate.getId());
                        Fmd fmd = thisImporter.ImportFmd(candidate.getRightFinger(), Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
                        Fmd fmd1 = thisImporter.ImportFmd(candidate.getLeftFinger(), Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
                        candidateFingerScore.setFmd(fmd);
                        candidateFingerScore1.setFmd(fmd1);
                        fingertemplates.add(candidateFingerScore);
                        fingertemplates.add(candidateFingerScore1);
                        count++;
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, " an error occured "+ e.getMessage());
                        Log.e(TAG, count+" times");
                    }
                }
            }

        }
        catch(Exception e)
        {
            Log.e(TAG, "An error occurred - getFingerTemplates()");
        }

        return fingertemplates;
    }


    private static List<CandidateDetail> loadCandidates(String centercode)
    {
        List<CandidateDetail> templates = null;
        File dbstring = DbFileManager.dynamicDbfile();
        // Each call opens a new helper on the path of the current database file returned by
        // dynamicDbfile.
        DradeTixOpenHelper dradeTixOpenHelper = new DradeTixOpenHelper(dbstring.getAbsolutePath());
        templates = dradeTixOpenHelper.getCandidates(centercode);
        Log.i(TAG, "getFingerTemplates() - Crossmatch");
        return templates;
    }
        private static List<CandidateDetail> loadCandidatesByCentreID(String centerID)
    {
        List<CandidateDetail> templates = null;
        File dbstring = DbFileManager.dynamicDbfile();
        DradeTixOpenHelper dradeTixOpenHelper = new DradeTixOpenHelper(dbstring.getAbsolutePath());
        templates = dradeTixOpenHelper.getCandidatesByCentreID(centerID);
        Log.i(TAG, "getFingerTemplates() - Crossmatch");
        return templates;
    }


    public static byte[] bitmapToBytearray(Bitmap bmp)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 100; the returned bytes are the compressed image, not raw
        // pixels.
        bmp.compress(Bitmap.CompressFormat.JPEG,100, stream);
        byte[] byteArray = stream.toByteArray();
        return byteArray;
    }

    /**
     * Sizes the array from file.length() and fills it with one read call. A missing path throws
     * FileNotFoundException to the caller.
     */
    public static byte[] fileToByteArray(String path) throws IOException {
        File file = new File(path);
        byte[] fileContent = new byte[(int) file.length()];
        FileInputStream fileInputStream = new FileInputStream(file);
        fileInputStream.read(fileContent);
        fileInputStream.close();
        return fileContent;
    }

    /**
     * Grows the output as data arrives instead of trusting file.length(). For example, a 5000-byte
     * file is copied in reads of 2048, 2048 and 904 bytes.
     */
    public static byte[] fileToByteArray(File file) throws IOException {
        // Each read takes up to 2 KB.
        int BUFFER_SIZE = 2048;
        byte[] buffer = new byte[BUFFER_SIZE];
        FileInputStream fileInputStream = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length;
        // read returns -1 at end of stream, which ends the loop.
        while ((length = fileInputStream.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        fileInputStream.close();
        byte[] file_byte_array = out.toByteArray();
        return file_byte_array;
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public static FileInputStream fileToFileInputStream(String path) throws IOException {
        File file = new File(path);
        FileInputStream fileInputStream=new FileInputStream(file);
        return fileInputStream;
    }

    public static void bitmaptoFile(String path, Bitmap bmp, int idn) throws IOException
    {
        File dir = new File(path);
        // The result of mkdirs is not checked; if the directory still does not exist, opening the
        // output stream throws IOException.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name comes only from idn, so the same idn overwrites the earlier image.
        File file = new File(dir, idn +".jpg");
        FileOutputStream fOut = new FileOutputStream(file);

         // The image is written as JPEG at quality 85, the same setting bitmapArraytoFile uses.
         bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
         fOut.flush();
         fOut.close();

    }


    /**
     * Each bitmap goes into its own directory, numbered by its position in the list, under a
     * random UUID file name, so repeated calls add files instead of replacing them.
     */
    public static void bitmapArraytoFile(String path, ArrayList<Bitmap> bmpss) throws IOException
    {
        int count=0;
       for(Bitmap bmp : bmpss)
       {
           UUID idOne = UUID.randomUUID();
           // The index is appended to the path with no separator: "/sd/img" gives "/sd/img0",
           // "/sd/img1" and so on.
           File dir = new File(path+count);
           if (!dir.exists()) {
               dir.mkdirs();
           }
           File file = new File(dir, idOne.toString() +".jpg");
           FileOutputStream fOut = new FileOutputStream(file);

           bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
           fOut.flush();
           fOut.close();
           count++;
       }

    }
    /**
     * Creates the file or overwrites it. IO errors are printed and not thrown, so callers cannot
     * tell whether the write succeeded.
     */
    public static void bytearraytoFile(String path, byte[] myByteArray)
    {
        try {
            FileOutputStream fos = new FileOutputStream(path);
            fos.write(myByteArray);
            fos.close();
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    public static Bitmap filetoBitmap(String path)
    {
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap;
    }


    /**
     * Has two results. It fills rawArray with one byte per pixel when the buffer is large enough,
     * and it always returns a new ARGB bitmap whose R, G and B are the average of the source
     * channels. The source bitmap is only read.
     */
    public static Bitmap toGrayscale(Bitmap color_bmp, ByteBuffer rawArray) {
        Log.i(TAG, "toGrayscale() - " + color_bmp.getHeight() + "Buffer Capacity : " + rawArray.capacity());

        final int IMG_HEIGHT = color_bmp.getHeight();
        final int IMG_WIDTH = color_bmp.getWidth();

        // The buffer needs at least width times height bytes; a 320x480 image needs 153600. If it
        // is smaller, it is left unchanged but the grey bitmap is still built.
        if (rawArray.capacity() >= (IMG_HEIGHT * IMG_WIDTH)) {
            // Starts writing at index 0 whatever position the buffer had before.
            rawArray.rewind();
            for (int ih = 0; ih < IMG_HEIGHT; ih++) {
                for (int iw = 0; iw < IMG_WIDTH; iw++) {
                    int pix = color_bmp.getPixel(iw, ih);
                    int r = Color.red(pix);
                    // Only the red channel is stored; for a pixel whose channels are equal, this
                    // is its grey level.
                    byte grey = (byte) r;
                    // The relative put advances one position per pixel in row order, so pixel (iw,
                    // ih) lands at ih*width+iw; with width 320, pixel (5,2) lands at 645.
                    rawArray.put(grey);
                }
            }
            // Resets the position so the caller reads the pixels from the start.
            rawArray.rewind();
        } else {
            Log.e(TAG, "toGrayscale " + "NOT pupulating array due to insufficient size");
        } // if (rawArray.capacity() >= (IMG_HEIGHT * IMG_WIDTH))

        float one_third = 1.0f / 3.0f;
        // In this 4x5 colour matrix, each of R, G and B becomes (R+G+B)/3 and alpha passes
        // through; for example, (90,120,150) becomes (120,120,120).
        float[] m = {one_third, one_third, one_third, 0, 0,
                one_third, one_third, one_third, 0, 0,
                one_third, one_third, one_third, 0, 0,
                0, 0, 0, 1, 0};

        // A new bitmap of the same size is used, so color_bmp itself is not changed by the filter.
        Bitmap grey_bmp = Bitmap.createBitmap(IMG_WIDTH, IMG_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(grey_bmp);
        Paint paint = new Paint();
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(m);
        paint.setColorFilter(f);
        c.drawBitmap(color_bmp, 0, 0, paint);
        Log.i(TAG, "grey_bmp.getByteCount() :" + grey_bmp.getByteCount());
        return grey_bmp;
    }
}
