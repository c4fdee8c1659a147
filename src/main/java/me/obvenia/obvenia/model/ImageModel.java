/*
 * Holds one image, which can come from a remote URL, a JSON object or a local file waiting to be
 * uploaded, and tracks its upload state and display type. Every constructor sets upload_state and
 * type to DEFAULT, so writeToParcel can always take their ordinals. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them. Both enums travel as ordinals, so
 * reordering their constants changes what an existing parcel decodes to.
 */
package me.obvenia.obvenia.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import org.json.JSONObject;

public class ImageModel extends PPBaseModel implements Parcelable {

	public static enum ImageType {
		DEFAULT,
		ADDICON
	}

	public static enum UploadState {
		DEFAULT,
		START,
		COMPLETE,
		FIALED
	}

	public String image_url;
	public String thumbnail_url;
	public String name;
	public ImageModel(String image_url)
	{
		this.image_url = image_url;
		this.upload_state = ImageModel.UploadState.DEFAULT;
		this.type = ImageType.DEFAULT;
	}

	public String uploadpath;
	public UploadState upload_state;

	public ImageType type;
	
	public ImageModel(JSONObject resObj)
	{
	    // getJsonValue returns "" for a missing key, a JSON null or a null object, so these fields
	    // are never null after this constructor.
	    this.image_url = getJsonValue(resObj, "image_url");
	    this.thumbnail_url = getJsonValue(resObj, "thumbnail_url");
	    this.name = getJsonValue(resObj, "name");
	    this.upload_state = ImageModel.UploadState.DEFAULT;
	    this.type = ImageType.DEFAULT;
	}
	
	public ImageModel(String uploadFile , String name)
	{
		this.uploadpath = uploadFile;
		// Turns the local path into a file URI string so the thumbnail can be shown from disk;
		// this constructor leaves image_url null.
		this.thumbnail_url = Uri.fromFile(new File(uploadFile)).toString().toString();
		this.name = name;
		this.upload_state = ImageModel.UploadState.DEFAULT;
		this.type = ImageType.DEFAULT;
	}
	
	public ImageModel(String image_url , String thumbnail_url, String name)
	{
		this.image_url = image_url;
		this.thumbnail_url = thumbnail_url;
		this.name = name;
		this.upload_state = ImageModel.UploadState.DEFAULT;
		this.type = ImageType.DEFAULT;
	}
	
	/**
	 * Copies only the URLs and name; uploadpath is not copied, and state and type start again at
	 * DEFAULT.
	 */
	public ImageModel(ImageModel other)
	{
		this.image_url = other.image_url;
		this.thumbnail_url = other.thumbnail_url;
		this.name = other.name;
		this.upload_state = ImageModel.UploadState.DEFAULT;
		this.type = ImageType.DEFAULT;
	}
	
	public ImageModel()
	{
		this.upload_state = ImageModel.UploadState.DEFAULT;
		this.type = ImageType.DEFAULT;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.image_url);
		dest.writeString(this.thumbnail_url);
		dest.writeString(this.name);
		dest.writeString(this.uploadpath);
		// Enums are written as ints; a null upload_state or type here would throw.
		dest.writeInt(this.upload_state.ordinal());
		dest.writeInt(this.type.ordinal());
	}

	protected ImageModel(Parcel in) {
		this.image_url = in.readString();
		this.thumbnail_url = in.readString();
		this.name = in.readString();
		this.uploadpath = in.readString();
		// Indexing values() by the stored int assumes the parcel came from writeToParcel with the
		// same enum order; any other int throws.
		this.upload_state = ImageModel.UploadState.values()[in.readInt()];
		this.type = ImageType.values()[in.readInt()];
	}

	public static final Parcelable.Creator<ImageModel> CREATOR = new Parcelable.Creator<ImageModel>() {
		public ImageModel createFromParcel(Parcel source) {
			return new ImageModel(source);
		}

		public ImageModel[] newArray(int size) {
			return new ImageModel[size];
		}
	};
}
