/*
 * A job description that a client fills in and sends to the processing service across Binder:
 * source image paths with per-path values, HDR parameters, the output path, GPS tags and output
 * options. writeToParcel and the Parcel constructor read and write the same fields in the same
 * order, and that shared order is the format, so a change to one must be mirrored in the other.
 * Only the first HdrParams entry crosses the boundary. The processor field exists only on the
 * client side: startProcessing creates it with this request, and release detaches it.
 */
package pelravel.realhdrcamera.service;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import pelravel.realhdrcamera.HdrParams;
import pelravel.realhdrcamera.ServiceListenerRegistry;

import java.util.ArrayList;

public class ProcessRequest implements Parcelable {

    /**
     * Not written to the parcel, so on the service side it is always null.
     */
    public BoundServiceHelper processor = null;

    //Note: paths are source files to be processed
    //The other is the output path

    public ArrayList<String> paths = new ArrayList<String>();
    /**
     * Runs parallel to paths: entry i belongs to paths[i]; addPaths always stores 0.
     */
    public ArrayList<Integer> pathValues = new ArrayList<Integer>();
    /**
     * writeToParcel sends only element 0 and calls get(0), so at least one entry must be present
     * before the request is parceled.
     */
    public ArrayList<HdrParams> params = new ArrayList<HdrParams>();

    public String outputFile;
    /**
     * The service writes these into the output EXIF only when there are exactly four entries, in
     * the order given here.
     */
    public ArrayList<String> gpsTags = new ArrayList<String>(); //GPS latitude, latitude ref, longitude, longitude ref
    public String label = "";
    public String cacheDir = "";
    public String format = "";
    public String tempPath = "";
    public int orientation = 0;
    public int limit = 0;
    public int jpegQuality = 100;
    /**
     * A value of 1 asks the service to delete the source files after the job.
     */
    public int deleteSource = 0;

    /**
     * outputFile and cacheDir are not reset here; outputFile stays null until setOutputFile is
     * called.
     */
    public ProcessRequest()
    {
        pathValues = new ArrayList<Integer>();
        paths = new ArrayList<String>();
        params = new ArrayList<HdrParams>();
        gpsTags = new ArrayList<String>();
        label = "";
        format = "";
        tempPath = "";
        orientation = 0;
        limit = 0;
        jpegQuality = 100;
        deleteSource = 0;
        processor = null;
    }

    /**
     * The read order below must match writeToParcel field for field; the lists are created first
     * because readStringList and readList fill existing lists.
     */
    public ProcessRequest(Parcel in)
    {

        pathValues = new ArrayList<Integer>();
        paths = new ArrayList<String>();
        params = new ArrayList<HdrParams>();
        gpsTags = new ArrayList<String>();

        in.readStringList(paths);
        in.readList(pathValues, Integer.class.getClassLoader());

        outputFile = in.readString();
        deleteSource = in.readInt();
        in.readStringList(gpsTags);

        label = in.readString();
        cacheDir = in.readString();
        format = in.readString();
        tempPath = in.readString();

        orientation = in.readInt();
        limit = in.readInt();
        jpegQuality = in.readInt();
        // HdrParams is read with its own class loader so the class can be found on the receiving
        // side; on failure the error is only printed and params stays empty, which the service
        // treats as nothing to process and answers by copying the source.
        try
        {
            Class<?> c = Class.forName(HdrParams.class.getName());
            params.add((HdrParams) in.readParcelable(c.getClassLoader()));
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adding through here keeps paths and pathValues the same length.
     */
    private void addPath(String newPath, int exposure)
    {
        paths.add(newPath);
        pathValues.add(exposure);
    }

    public void release()
    {
        if(processor != null)
        {
            processor.detach();
        }
    }

    public void startProcessing(Context c, ServiceListenerRegistry listenerReg)
    {
        // The helper gets the application context and this request; release() detaches it later.
        processor = new BoundServiceHelper(c.getApplicationContext(),listenerReg, 0, this);
    }

    public void setOutputFile(String finalOutputFileName)
    {
        this.outputFile = finalOutputFileName;
    }

    public void addPaths(String [] paths)
    {
        for(int i=0;i<paths.length;i++)
        {
            addPath(paths[i],0);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // This order is the wire format read back by the Parcel constructor.
        out.writeStringList(paths);
        out.writeList(pathValues);

        out.writeString(outputFile);
        out.writeInt(deleteSource);
        out.writeStringList(gpsTags);

        out.writeString(label);
        out.writeString(cacheDir);
        out.writeString(format);
        out.writeString(tempPath);

        out.writeInt(orientation);
        out.writeInt(limit);
        out.writeInt(jpegQuality);

        // Throws when params is empty, so at least one HdrParams must be added first.
        out.writeParcelable(params.get(0),0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ProcessRequest> CREATOR =
            new Parcelable.Creator<ProcessRequest>() {
                public ProcessRequest createFromParcel(Parcel in) {
                    return new ProcessRequest(in);
                }

                public ProcessRequest[] newArray(int size) {
                    // Only single requests are unparceled; the interface passes one request per
                    // call.
                    throw new UnsupportedOperationException();
                }
            };



}
