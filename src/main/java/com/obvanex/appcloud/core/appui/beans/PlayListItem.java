/*
 * Holds one play-list entry (id, song, author, URL, image, category) and carries it through a
 * Parcel using the Parcelable protocol. Fields start empty, so an unset field is "" rather than
 * null. The six strings are written and read back in one fixed order.
 */
package com.obvanex.appcloud.core.appui.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the video play list. Parcel order in writeToParcel must match createFromParcel.
 */
public class PlayListItem implements Parcelable {

	private String id = "";
	private String song = "";
	private String author = "";
	private String url = "";
	private String img = "";
	private String category = "";

	public PlayListItem() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSong() {
		return song;
	}

	public void setSong(String song) {
		this.song = song;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Rebuilds an item by reading the six strings in the order writeToParcel wrote them; a field
	 * that was written as null comes back null, not "".
	 */
	public static final Parcelable.Creator<PlayListItem> CREATOR = new Parcelable.Creator<PlayListItem>() {
		@Override
		public PlayListItem createFromParcel(Parcel source) {
			PlayListItem item = new PlayListItem();
			item.id = source.readString();
			item.song = source.readString();
			item.author = source.readString();
			item.url = source.readString();
			item.img = source.readString();
			item.category = source.readString();
			return item;
		}

		@Override
		public PlayListItem[] newArray(int size) {
			return new PlayListItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(song);
		dest.writeString(author);
		dest.writeString(url);
		dest.writeString(img);
		dest.writeString(category);
	}
}
