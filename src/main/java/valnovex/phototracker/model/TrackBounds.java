/*
 * Stores a rectangular latitude/longitude box as its southwest and northeast corners, each
 * coordinate in its own field with a getter and a setter. The no-argument constructor leaves all
 * four at 0. The other constructor takes them in the order southwest latitude, southwest
 * longitude, northeast latitude, northeast longitude.
 */
package valnovex.phototracker.model;

import java.io.Serializable;

public class TrackBounds implements Serializable {
	private double mSouthwest_latitude = 0;
	private double mSouthwest_longitude = 0;
	private double mNortheast_latitude = 0;
	private double mNortheast_longitude = 0;

	public TrackBounds() {}

	public TrackBounds(double mSouthwest_latitude, double mSouthwest_longitude, double mNortheast_latitude, double mNortheast_longitude) {
		this.mSouthwest_latitude = mSouthwest_latitude;
		this.mSouthwest_longitude = mSouthwest_longitude;
		this.mNortheast_latitude = mNortheast_latitude;
		this.mNortheast_longitude = mNortheast_longitude;
	}

	public double getNortheast_latitude() {
		return mNortheast_latitude;
	}
	public double getNortheast_longitude() {
		return mNortheast_longitude;
	}
	public double getSouthwest_latitude() {
		return mSouthwest_latitude;
	}
	public double getSouthwest_longitude() {
		return mSouthwest_longitude;
	}
	public void setNortheast_latitude(double northeast_latitude) {
		mNortheast_latitude = northeast_latitude;
	}
	public void setNortheast_longitude(double northeast_longitude) {
		mNortheast_longitude = northeast_longitude;
	}
	public void setSouthwest_latitude(double southwest_latitude) {
		mSouthwest_latitude = southwest_latitude;
	}
	public void setSouthwest_longitude(double southwest_longitude) {
		mSouthwest_longitude = southwest_longitude;
	}
}
