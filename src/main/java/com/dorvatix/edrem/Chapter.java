/*
 * Holds one chapter row in public fields and flattens it into a Parcel and back, so a list of
 * chapters can travel inside a Bundle.
 */
package com.dorvatix.edrem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chapter of a series' info list. state is 0 not downloaded, 1 queued, 2 downloaded and 3
 * finished; code is the source's own chapter key. Parcelable so the list survives in saved state.
 */
public class Chapter implements Parcelable {
	public int number;
	public String name;
	public int state;
	public String code;
	public int page;

	public Chapter(int number, String name, int state, String code, int page) {
		this.number = number;
		this.name = name;
		this.state = state;
		this.code = code;
		this.page = page;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(number);
		out.writeString(name);
		out.writeInt(state);
		out.writeString(code);
		out.writeInt(page);
	}

	public static final Parcelable.Creator<Chapter> CREATOR = new Parcelable.Creator<Chapter>() {
		public Chapter createFromParcel(Parcel in) {
			// The values are read in the constructor's parameter order, which is the order
			// writeToParcel wrote them: number, name, state, code, page. Changing the order on one
			// side alone shifts every later field.
			return new Chapter(in.readInt(), in.readString(), in.readInt(), in.readString(), in.readInt());
		}

		public Chapter[] newArray(int size) {
			return new Chapter[size];
		}
	};
}
