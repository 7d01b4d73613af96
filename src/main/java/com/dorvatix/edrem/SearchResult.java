/*
 * Carries one search hit between screens in public fields and parcels every field except the cover
 * bitmap. writeToParcel and createFromParcel must keep the same order of four strings and then two
 * ints.
 */
package com.dorvatix.edrem;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One search hit. source holds the bits of every site that returned this name (4 MangaPanda,
 * 2 Batoto, 1 MangaFox) and index the position the site gave it. The cover bitmap is not
 * parcelled; it is loaded again from the cache after a restore.
 */
public class SearchResult implements Parcelable {
	public String name;
	public String url;
	public String description;
	public String coverUrl;
	/**
	 * Bits from several sites are summed, so a name returned by two sites holds both bits; for
	 * example 4 and 1 together give 5.
	 */
	public int source;
	public int index;
	/**
	 * writeToParcel skips this field, so it is null after createFromParcel until the cover is set
	 * again.
	 */
	public Bitmap image;

	/**
	 * The no-argument constructor lets CREATOR build an empty hit and then fill the fields in
	 * written order.
	 */
	public SearchResult() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(url);
		out.writeString(description);
		out.writeString(coverUrl);
		out.writeInt(source);
		out.writeInt(index);
	}

	public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
		public SearchResult createFromParcel(Parcel in) {
			SearchResult result = new SearchResult();
			result.name = in.readString();
			result.url = in.readString();
			result.description = in.readString();
			result.coverUrl = in.readString();
			result.source = in.readInt();
			result.index = in.readInt();
			return result;
		}

		public SearchResult[] newArray(int size) {
			return new SearchResult[size];
		}
	};
}
