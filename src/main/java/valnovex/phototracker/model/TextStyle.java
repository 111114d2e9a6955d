/*
 * Describes one formatting span over a text, from a start to an end position, with a format type
 * and a size value for relative sizing. The @Expose fields are the ones Gson writes and reads when
 * it is set to honour that annotation.
 */
package valnovex.phototracker.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import valnovex.phototracker.utils.Utils;

public class TextStyle implements Serializable {

	public enum FormatTypes {
		BOLD,
		ITALIC,
		UNDERLINE,
		STRIKE_THROUGH,
		RELATIVE_SIZE
	}

	@Expose
	private Integer mStartPosition;
	@Expose
	private Integer mEndPosition;
	@Expose
	private FormatTypes mType;
	@Expose
	private float size;

	public TextStyle() {}

	public TextStyle(Integer startPosition, Integer endPosition, FormatTypes type) {
		mStartPosition = startPosition;
		mEndPosition = endPosition;
		mType = type;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TextStyle)) return false;
		TextStyle style = (TextStyle) o;
		return Utils.isEquals(getType(), style.getType()) &&
				Utils.isEquals(getStartPosition(), style.getStartPosition()) &&
				Utils.isEquals(getEndPosition(), style.getEndPosition()) &&
				getSize() == style.getSize();
	}

	public Integer getEndPosition() {
		return mEndPosition;
	}
	public float getSize() {
		return size;
	}
	public Integer getStartPosition() {
		return mStartPosition;
	}
	public FormatTypes getType() {
		return mType;
	}
	public void setEndPosition(Integer endPosition) {
		mEndPosition = endPosition;
	}
	public void setSize(float size) {
		this.size = size;
	}
	public void setStartPosition(Integer startPosition) {
		mStartPosition = startPosition;
	}
	public void setType(FormatTypes type) {
		mType = type;
	}
}
