/*
 * Carries the four effect values of one background job across a Parcel. The Parcel constructor
 * reads fields in the same order that writeToParcel writes them: division, clipping, contrast,
 * colouring. The two must stay in step, or values land in the wrong fields. The platform rebuilds
 * instances through CREATOR.
 */
package pelravel.realhdrcamera;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The four effect values of one background job.
 */
public class HdrParams implements Parcelable {
	public float divNumber;
	public float histClipping;
	public float contrast;
	public float postColorizingFactor;

	public HdrParams() {
	}

	HdrParams(Parcel in) {
		divNumber = in.readFloat();
		histClipping = in.readFloat();
		contrast = in.readFloat();
		postColorizingFactor = in.readFloat();
	}

	/**
	 * The arguments come in a different order from the fields and from the Parcel: contrast,
	 * division, colouring, clipping. Callers must pass them in this order.
	 */
	public void setParams(float contrast, float divNumber, float postColorizingFactor, float histClipping) {
		this.contrast = contrast;
		this.divNumber = divNumber;
		this.postColorizingFactor = postColorizingFactor;
		this.histClipping = histClipping;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeFloat(divNumber);
		out.writeFloat(histClipping);
		out.writeFloat(contrast);
		out.writeFloat(postColorizingFactor);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<HdrParams> CREATOR = new Parcelable.Creator<HdrParams>() {
		public HdrParams createFromParcel(Parcel in) {
			return new HdrParams(in);
		}

		public HdrParams[] newArray(int size) {
			return new HdrParams[size];
		}
	};
}
