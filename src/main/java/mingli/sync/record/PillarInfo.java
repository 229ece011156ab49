/*
 * Holds one pillar entry, a hieroglyph string and a color string. Lists of entries convert to and
 * from one text form, "hieroglyph|color,hieroglyph|color", and single entries are also parceled
 * for Android. Colors built from a packed int become "#RRGGBB" text.
 */
package mingli.sync.record;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class PillarInfo implements Parcelable {

	private String mHieroglyph;

	public String getHieroglyph() {
		return mHieroglyph;
	}

	public void setHieroglyph(String hieroglyph) {
		mHieroglyph = hieroglyph;
	}

	private String mColorString;

	public String getColorString() {
		return mColorString;
	}

	public void setColorString(String colorString) {
		mColorString = colorString;
	}

	/**
	 * Takes the text before the first "|" as the hieroglyph and the text after it as the color;
	 * each token must contain a "|", and parts after a second "|" are ignored.
	 */
	private PillarInfo(String rowData) {

		String[] rowArray = rowData.split(Pattern.quote("|"));
		setHieroglyph(rowArray[0]);
		setColorString(rowArray[1]);
	}

	public PillarInfo(Pair<String, Integer> item) {

		setHieroglyph(item.first);
		// The mask drops the alpha byte, so 0xFF336699 becomes "#336699".
		setColorString(String.format("#%06X", 0xFFFFFF & item.second));
	}

	public PillarInfo(Parcel in) {
		mHieroglyph = in.readString();
		mColorString = in.readString();
	}

	/**
	 * A comma follows every entry except the last, so a two-item list gives "a|#FF0000,b|#00FF00"
	 * and an empty list gives "". For this text to split back correctly, hieroglyphs and colors
	 * must not contain "," or "|".
	 */
	static public String pillarInfoArrayToInfoString(
			ArrayList<PillarInfo> pillarInfo) {

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < pillarInfo.size(); i++) {

			String string = String.format(
					i == (pillarInfo.size() - 1) ? "%s|%s" : "%s|%s,",
					pillarInfo.get(i).getHieroglyph(), pillarInfo.get(i)
							.getColorString());

			buffer.append(string);
		}

		return buffer.toString();
	}

	static public ArrayList<PillarInfo> pillarsInfoStringToArray(String rawData) {

		// Empty input, the text of an empty list, gives an empty list.
		String[] tokens = rawData.isEmpty() ? new String[0] : rawData.split(",");

		ArrayList<PillarInfo> result = new ArrayList<PillarInfo>();
		for (String token : tokens) {
			result.add(new PillarInfo(token));
		}

		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mHieroglyph);
		dest.writeString(mColorString);
	}

	public static final Parcelable.Creator<PillarInfo> CREATOR = new Parcelable.Creator<PillarInfo>() {

		@Override
		public PillarInfo createFromParcel(Parcel source) {
			return new PillarInfo(source);
		}

		@Override
		public PillarInfo[] newArray(int size) {
			return new PillarInfo[size];
		}
	};
}
