/*
 * A bound service that runs image jobs one at a time on a single background thread. The Binder
 * enqueue call appends the request, its callback and a done flag of 0 to three parallel lists at
 * the same index, then posts a message carrying that index. For each job the handler decodes the
 * first source, applies AdvancedHDR, saves a JPEG, restores EXIF orientation and GPS tags and
 * starts a media scan; when any step fails it copies the source to the output path instead, then
 * marks the slot done and notifies the client. A what-0 message, posted after each job, on
 * releaseCallback and on unbind, checks whether every job is done and every callback released.
 * Only then, after a grace wait, does it clear old temp files and stop the service.
 */
package pelravel.realhdrcamera.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;

import pelravel.realhdrcamera.AdvancedHDR;
import pelravel.realhdrcamera.BitmapHelper;
import pelravel.realhdrcamera.CpuInfo;
import pelravel.realhdrcamera.HdrParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;

public class RHDRApplyAndSaveIPFilters extends Service{


    // Handler that processes the queued requests on the worker thread
    private final class ServiceHandler extends Handler {
        @SuppressLint("HandlerLeak")
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg){

            // what 1 runs the job whose slot index is in arg1; what 0 is the stop check.
            switch (msg.what) {
                case 1:
                {


                    ArrayList<String> inputFiles;
                    String outputFile;
                    int deleteSource;
                    ArrayList<HdrParams> params;
                    ArrayList<String> gpsTags;
                    String format;
                    String tempPath;
                    int jpegQuality;
                    // The fields are copied under the lock so binder threads can keep appending to
                    // requests while the slow work below runs without it.
                    synchronized (requests)
                    {
                        inputFiles = (ArrayList<String>) requests.get(msg.arg1).paths.clone();
                        outputFile = requests.get(msg.arg1).outputFile;
                        deleteSource = requests.get(msg.arg1).deleteSource;
                        params = (ArrayList<HdrParams>) requests.get(msg.arg1).params.clone();
                        gpsTags = (ArrayList<String>) requests.get(msg.arg1).gpsTags.clone();
                        format = requests.get(msg.arg1).format;
                        tempPath = requests.get(msg.arg1).tempPath;
                        jpegQuality = requests.get(msg.arg1).jpegQuality;
                    }

                    // Only a path longer than five characters replaces the folder that
                    // deleteOldFiles clears at shutdown; an empty path keeps the previous one.
                    if(tempPath.length() > 5)
                    {
                        tempDirPath = tempPath;
                    }

                    try {
                        // onResult fires before any decoding and passes the job's index; a slot
                        // already released is null and is skipped.
                        synchronized (callbacks)
                        {
                            if(callbacks.get(msg.arg1) != null) {
                                callbacks.get(msg.arg1).onResult(msg.arg1);
                            }
                        }
                    }
                    catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    processing = 1;

                    Bitmap sourceBmp = null;
                    boolean success = false;
                    // With no source path or no parameters, decoding is skipped, sourceBmp stays
                    // null and the job goes to the copy fallback.
                    if(inputFiles.isEmpty() == false && params.isEmpty() == false)
                    {
                        sourceBmp = decodeBitmap(inputFiles);
                    }

                    if(sourceBmp != null)
                    {
                        // A result other than 1 frees the bitmap and leaves success false, so the
                        // fallback copy runs.
                        boolean resCompute = processHdr(sourceBmp,params.get(0)) == 1;
                        if(resCompute!=true)
                        {
                            BitmapHelper.recycleBitmap(sourceBmp);
                        }
                        else
                        {
                            // The first source's EXIF orientation is turned into degrees, for
                            // example ROTATE_90 becomes 90; an unreadable file or a normal tag
                            // leaves 0.
                            int orientation = 0;
                            try
                            {
                                ExifInterface exif = new ExifInterface(inputFiles.get(0));
                                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                                if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                    orientation = 90;
                                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                    orientation = 180;
                                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                    orientation = 270;
                                }
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }

                            // The saved flag alone decides success; the orientation, GPS and scan
                            // steps below do not change it.
                            boolean saved = BitmapHelper.saveJpegWithQuality(outputFile, "", sourceBmp, 100);

                            BitmapHelper.recycleBitmap(sourceBmp);
                            // A nonzero angle maps back to its EXIF constant on the output file,
                            // for example 90 to ROTATE_90.
                            if(orientation!=0)
                            {
                                try
                                {
                                    ExifInterface exif = new ExifInterface(outputFile);

                                    if (orientation == 90) {
                                        exif.setAttribute(ExifInterface.TAG_ORIENTATION,"" + ExifInterface.ORIENTATION_ROTATE_90);

                                    } else if (orientation == 180) {
                                        exif.setAttribute(ExifInterface.TAG_ORIENTATION,""+ ExifInterface.ORIENTATION_ROTATE_180);

                                    } else if (orientation == 270) {
                                        exif.setAttribute(ExifInterface.TAG_ORIENTATION,""+ ExifInterface.ORIENTATION_ROTATE_270);
                                    }

                                    exif.saveAttributes();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            writeGpsTags(outputFile,gpsTags);

                            // The scan runs only if the output file is found under one of the two
                            // path forms.
                            boolean fileExists = false;
                            File fileV = new File("file://" + outputFile);
                            if(fileV.exists())
                            {
                                fileExists = true;
                            }
                            else
                            {
                                fileV = new File(outputFile);
                                if(fileV.exists())
                                {
                                    fileExists = true;
                                }
                            }

                            if(fileExists)
                            {
                                scanMediaFile(RHDRApplyAndSaveIPFilters.this, outputFile);
                            }
                            success = saved;
                        }
                    }

                    // On failure the first source is copied to the output path, so the client
                    // still finds a file there.
                    if(success==false)
                    {
                        //Copy the original file to the output path
                        if(inputFiles.size()!=0)
                        {
                            copyFile(inputFiles.get(0),outputFile);
                        }
                    }
                    else
                    {
                        // On success the output path is recorded in the private text file, and a
                        // first source whose path contains FromCameraA is deleted; deleteSource is
                        // then set to 0 so the loop below does not run.
                        writeTempFile(outputFile);
                        //Delete the source file if it comes from the camera
                        try
                        {
                            if(inputFiles.get(0).length() > 5)
                            {
                                if(inputFiles.get(0).contains("FromCameraA"))
                                {
                                    File f = new File(inputFiles.get(0));
                                    f.delete();
                                    deleteSource = 0;
                                }
                            }
                        }
                        catch (Throwable ignored)
                        {
                            ignored.printStackTrace();
                        }
                    }

                    //Now delete all sources file if applicable
                    if(deleteSource == 1)
                    {
                        // Every input is deleted only when the first input's path contains the
                        // marker.
                        for(int i=0;i<inputFiles.size();i++)
                        {
                            try
                            {
                                if(inputFiles.get(0).contains("FromCameraA"))
                                {
                                    File fileToDelete = new File(inputFiles.get(i));
                                    fileToDelete.delete();
                                }
                            }
                            catch (Throwable ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // The slot is marked done before onProcessDone, so a stop check triggered by
                    // the client already counts this job.
                    synchronized (doneFlags)
                    {
                        doneFlags.set(msg.arg1,1);  //1 == done
                    }

                    try {
                        synchronized (callbacks)
                        {
                            if(callbacks.get(msg.arg1)!=null) {
                                callbacks.get(msg.arg1).onProcessDone();
                            }
                        }
                    }
                    catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    {
                        // Each finished job posts a stop check, so the service can end once its
                        // last job is done.
                        Message msgSelf = Message.obtain();
                        msgSelf.what = 0;
                        serviceHandler.sendMessage(msgSelf);
                    }
                    break;
                }
                case 0:
                {
                    // Trace: two jobs done, one callback still held. The first check queues a
                    // recheck with arg1 1 in 50 s and sets cleanupScheduled; other checks in the
                    // meantime do nothing. A releaseCallback that clears the last slot makes its
                    // own check stop at once. A new enqueue resets cleanupScheduled, so the next
                    // idle period schedules a fresh recheck.
                    boolean alldone = allDone();
                    boolean allcallbackrel = allCallbacksReleased();
                    // When all jobs are done but some clients still hold callbacks, one recheck is
                    // scheduled 50 s later (arg1 1). If that recheck finds callbacks still held,
                    // the service stops anyway.
                    if(alldone && allcallbackrel==false) {
                        if(cleanupScheduled==false) {
                            cleanupScheduled = true;
                            {
                                Message msgSelf = Message.obtain();
                                msgSelf.what = 0;
                                msgSelf.arg1 = 1;
                                serviceHandler.sendMessageDelayed(msgSelf,1000*50);
                            }
                        }
                        else if(msg.arg1 == 1)
                        {
                            allcallbackrel = true; //Timed out waiting for the callbacks, stop anyway
                        }
                    }

                    if(alldone && allcallbackrel)
                    {
                        //Last chance to clean/release
                        long endw = 1000 * 5 + System.currentTimeMillis();
                        while (System.currentTimeMillis() < endw)
                        {
                            synchronized (this)
                            {
                                try
                                {
                                    wait(endw - System.currentTimeMillis());
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                        }
                        // Old temp files are deleted and the scanner released before stopSelf.
                        deleteOldFiles(tempDirPath);
                        if(mediaScanner!=null && mediaScanner.isConnected()) {
                            mediaScanner.disconnect();
                        }
                        mediaScanner = null;
                        RHDRApplyAndSaveIPFilters.this.stopSelf();
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    private Looper serviceLooper;
    private ServiceHandler serviceHandler;
    /**
     * requests, doneFlags and callbacks are parallel lists indexed by job slot; entries are only
     * appended or set, never removed, so a slot index stays valid for the life of the service.
     * Each list has its own lock.
     */
    private ArrayList<ProcessRequest> requests = new ArrayList<>();
    private ArrayList<Integer> doneFlags = new ArrayList<>();
    private ArrayList<ServiceToClient> callbacks = new ArrayList<>();
    /**
     * Read once by updateMemoryInfo; more than one core raises the worker thread's priority in
     * onCreate.
     */
    private int coreCount = 1;
    ActivityManager activityManager = null;
    ActivityManager.MemoryInfo memoryInfo = null;
    int processing = 0;
    /**
     * Free memory in whole megabytes, set by updateMemoryInfo.
     */
    int availableMemoryMb = 0;
    boolean coreCountRead = false;

    /**
     * The last temp path longer than five characters; deleteOldFiles clears it at shutdown.
     */
    String tempDirPath = "";
    /**
     * Set once a delayed recheck is queued, so later checks do not queue another; enqueue clears
     * it.
     */
    boolean cleanupScheduled = false;

    boolean unusedFlag = false;

    private HandlerThread handlerThread = null;

    /**
     * At most one scanner connection is kept; scanMediaFile drops the previous one before making a
     * new one.
     */
    MediaScannerConnection mediaScanner = null;

    /**
     * Writes the given path as the only content of a fixed text file in the app's private
     * TempBitmap folder; returns false on an I/O error.
     */
    public boolean writeTempFile(String outPath)
    {
        String fileName = getDir("TempBitmap", Context.MODE_PRIVATE).getAbsoluteFile().getAbsolutePath() + File.separator + "thunbmailFile.txt";
        try
        {
            File file = new File(fileName);
            if (file.exists())
            {
                // Deleting first makes the file hold only the latest path.
                file.delete();
            }
            file = new File(fileName);

            FileOutputStream out = new FileOutputStream(file);
            //Save;
            OutputStreamWriter myOutWriter = new OutputStreamWriter(out);
            try
            {
                myOutWriter.write(outPath);
                myOutWriter.flush();
            }
            finally
            {
                myOutWriter.close();
                out.close();
            }
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes plain files last modified more than five whole hours ago; the age is truncated, so a
     * 5 h 59 min old file stays and a 6 h old one goes. Subfolders are skipped, and any error,
     * such as a missing folder, is swallowed.
     */
    public void deleteOldFiles(String folderPath)
    {
        try
        {
            File folder = new File(folderPath);
            if(folder.exists())
            {
                File[] listOfFiles = folder.listFiles();
                for(int i=0;i<listOfFiles.length;i++)
                {
                    if(listOfFiles[i].isDirectory())
                    {
                        continue;
                    }
                    Date dateOfFile = new Date(listOfFiles[i].lastModified());
                    Date nowDate = new Date();

                    long differenceInMillis = nowDate.getTime() - dateOfFile.getTime();

                    long differenceInHours = (differenceInMillis/1000)/60/60;
                    if(differenceInHours > 5)
                    {
                        listOfFiles[i].delete();
                    }
                }
            }
        }
        catch (Throwable ex)
        {
        }
    }




    /**
     * True when no slot still holds 0; also true when no job was ever enqueued.
     */
    boolean allDone()
    {
        synchronized (doneFlags)
        {
            for(int i=0;i<doneFlags.size();i++)
            {
                if(doneFlags.get(i)==0) //If at least one is 0 return false
                    return false;
            }
        }
        return true;
    }

    /**
     * True when every slot has been cleared, or there are none.
     */
    boolean allCallbacksReleased()
    {
        synchronized (callbacks)
        {
            for(int i=0;i<callbacks.size();i++)
            {
                if(callbacks.get(i)!=null) { //If at least one is not null return false
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs on binder threads; locks are always taken in the order requests, doneFlags, callbacks.
     */
    private final ClientToService.ClientToServiceStub binder = new ClientToService.ClientToServiceStub()
    {
        @Override
        public int enqueue(ProcessRequest req, ServiceToClient callback)
        {
            Message msg = serviceHandler.obtainMessage();
            synchronized (requests)
            {
                synchronized (doneFlags)
                {
                    synchronized (callbacks)
                    {

                        // The slot index is the list size before appending, so arg1 and the
                        // returned value both name the slot being added. The message is sent
                        // before the add, but the handler must lock requests to read it, and that
                        // lock is held until the add is done.
                        msg.arg1 = requests.size();
                        msg.what = 1;
                        serviceHandler.sendMessage(msg);

                        requests.add(req);
                        callbacks.add(callback);
                        doneFlags.add(0);
                        // Clearing this lets the next idle stop check schedule a fresh delayed
                        // recheck.
                        cleanupScheduled = false;
                        return doneFlags.size() - 1;
                    }
                }
            }
        }

        @Override
        public void releaseCallback(int index)
        {
            synchronized (callbacks)
            {
                synchronized (serviceHandler)
                {
                    // The slot is set to null, not removed, so other indices keep their meaning;
                    // an index out of range throws.
                    callbacks.set(index,null);
                    Message msgSelf = Message.obtain();
                    msgSelf.what = 0;
                    serviceHandler.sendMessage(msgSelf);
                }
            }
            return;
        }
    };



    @Override
    public IBinder onBind(Intent intent)
    {
        // Every client gets the same binder.
        return binder;
    }

    @Override
    public void onCreate()
    {
        // The core count must be known before the thread is created, because it picks the
        // priority.
        updateMemoryInfo();
        int priority = Process.THREAD_PRIORITY_LOWEST;
        if(coreCount > 1)
        {
            priority = Process.THREAD_PRIORITY_FOREGROUND;
        }

        // A single thread means jobs run one at a time, in the order they were enqueued.
        handlerThread = new HandlerThread("ServiceStartArguments", priority);
        handlerThread.start();
        serviceLooper = handlerThread.getLooper();

        serviceHandler = new ServiceHandler(serviceLooper);

        try
        {
            // A load failure is only printed; the service keeps running.
            System.loadLibrary("IP3");
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        updateMemoryInfo();
        // START_STICKY asks the system to recreate the service after it has been killed.
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        {
            Message msgSelf = Message.obtain();
            msgSelf.what = 0;
            // Unbinding posts a stop check; returning true asks for onRebind when a client binds
            // again.
            serviceHandler.sendMessage(msgSelf);
        }
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        updateMemoryInfo();
    }

    @Override
    public void onDestroy()
    {
        // Quitting the looper drops any messages still queued, including delayed rechecks.
        serviceLooper.quit();

        handlerThread.interrupt();
    }

    public void updateMemoryInfo()
    {
        if(coreCountRead==false)
        {
            coreCount = CpuInfo.getCoreCount();
            coreCountRead = true;
        }

        try
        {
            if (activityManager == null) {
                activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            }
            if (memoryInfo == null) {
                memoryInfo = new ActivityManager.MemoryInfo();
            }
            activityManager.getMemoryInfo(memoryInfo);
            // availMem is in bytes; dividing by 1048576 gives megabytes, for example 524288000
            // becomes 500.
            availableMemoryMb = (int) (memoryInfo.availMem / 1048576L);
        }
        catch (Throwable ex)
        {
            availableMemoryMb = 100; //If error set good defaults
        }

        // Below 10 MB, or after an error, the value falls back to 100.
        if(availableMemoryMb < 10)  //If error set good defaults
        {
            availableMemoryMb = 100;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //Common

    public int processHdr(Bitmap src, HdrParams params)
    {
        // Returns 1 when init returns 1 and the filter ran, 0 when init fails.
        int result = 1;

        AdvancedHDR hdr = new AdvancedHDR();

        if(hdr.init(src.getWidth(), src.getHeight(),1)!=1)
        {
            result = 0;
        }else
        {
            // The parameters are copied to the native object before applyFakeHdr runs on the
            // bitmap.
            hdr.setDivNumber(params.divNumber);
            hdr.setHistClipping(params.histClipping);
            hdr.setContrast(params.contrast);
            hdr.setPostColorizingFactor(params.postColorizingFactor);
            hdr.applyFakeHdr(src);
            hdr.release();
        }
        return result;
    }

    public Bitmap decodeBitmap(ArrayList<String> filesForHdr)
    {
        // Only the first file is decoded; an empty list gives null.
        if(filesForHdr.size() < 1)
            return null;

        Bitmap manualBitmap = null;
        Bitmap.Config bitConfig = Bitmap.Config.ARGB_8888;
        // Tries sample size 1 first and retries once with 2; null means both attempts failed.
        manualBitmap = BitmapHelper.decodeFileSampled(filesForHdr.get(0), bitConfig, 1, true);

        if(manualBitmap == null)
        {
            //Try again with a sample size of 2
            manualBitmap = BitmapHelper.decodeFileSampled(filesForHdr.get(0), bitConfig, 2, true);
            if(manualBitmap==null)
            {
                return  null;
            }
        }

        return manualBitmap;
    }

    public void scanMediaFile(Context context, final String path)
    {
        try
        {
        // Any earlier connection is disconnected and dropped, so only the latest path is scanned
        // through this field.
        if(mediaScanner!=null)
        {
            if(mediaScanner.isConnected())
                mediaScanner.disconnect();
            mediaScanner = null;
        }

        mediaScanner = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                // The scan starts only once the connection is up, since scanFile needs a connected
                // scanner.
                if(mediaScanner!=null)
                {
                    if(mediaScanner.isConnected())
                        mediaScanner.scanFile(path, null);
                }
            }

            @Override
            public void onScanCompleted(String s, Uri uri) {
                // When the scan finishes, the connection closes itself and the field is cleared.
                if(mediaScanner!=null)
                {
                    if(mediaScanner.isConnected())
                        mediaScanner.disconnect();
                }
                mediaScanner = null;
            }
        });
        // Errors while creating or connecting the scanner are swallowed; the output file is kept
        // regardless.
        mediaScanner.connect();
        }
        catch (Throwable ignored)
        {

        }
    }

    /**
     * This copies in 1 KB chunks and then deletes the source file; on an error the source stays,
     * and any open stream is closed.
     */
    public void copyFile(String fromPath, String toPath)
    {
        //Copy the original file to the output path
        InputStream in = null;
        OutputStream out = null;
        try
        {
            File source = new File(fromPath);
            File target = new File(toPath);
            in = new FileInputStream(source);

            out = new FileOutputStream(target);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // Each stream is nulled after closing so the catch block does not close it again.
            in.close();
            in = null;

            out.close();
            out = null;

            source.delete();//Delete the source
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            try { if (in != null) in.close(); } catch (IOException ignored) { }
            try { if (out != null) out.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Writes only when exactly four tags are present, in the order latitude, latitude ref,
     * longitude, longitude ref; if the file cannot be opened, nothing is written.
     */
    private void writeGpsTags(String outputFile, ArrayList<String> gpsTags) {
        ExifInterface ei;
        if (gpsTags.size() == 4) {
            try {
                ei = new ExifInterface(outputFile);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, gpsTags.get(0));
            ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, gpsTags.get(1));
            ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, gpsTags.get(2));
            ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, gpsTags.get(3));
            try {
                ei.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
