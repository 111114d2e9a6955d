/*
 * Holds a planned route between a start and an end point, with an ordered list of stop points in
 * between and a set of alternative roads computed for it. Stop points live in one final list that
 * is appended to, inserted into by distance, or cleared in place, and callers can read and change
 * it through getStopPoints. The roads list and the current road index work as a pair:
 * getCurrentRoad, moveNextRoad and getRoadsCount each check isRoadsExists first, so they yield
 * null or 0 until setRoads has supplied a non-empty list. clearRoutes resets every part at once.
 */
package valnovex.phototracker.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

public class Route implements Serializable {

	Track.TrackTypes mRouteType;
	private GeoPoint mRouteFromPoint;
	private GeoPoint mRouteToPoint;
	private final List<GeoPoint> mStopPoints = new ArrayList<>();

	private List<Road> mRoads; // available roads
	private Integer mCurrentRoadIndex; // current roads index

	public void addStopPoint(GeoPoint p) {
		if (Utils.isNullVarArgs(mStopPoints, p))    return;
		mStopPoints.add(p);
	}

	/**
	 * Places p next to its nearest existing stop. If p is closer to the route start than to that
	 * stop it goes first; otherwise, if it is closer to the route end, it goes last. Failing both,
	 * it goes before the nearest stop when it is nearer the start, or farther from the end, than
	 * that stop is, and after it otherwise. Example: nearest stop A is 100 away, p is 300 from the
	 * start and 500 from the end, A is 200 and 400: neither end wins, 500 > 400, so p takes A's
	 * index.
	 */
	public void addStopPointAtMostSuitablePlace(GeoPoint p) {

		if (Utils.isNull(p))    return;

		if (getStopPoints().isEmpty()) {
			addStopPoint(p);
			return;
		}

		double dMinDistance = Double.MAX_VALUE;
		GeoPoint mostSuitablePoint = null;
		for (GeoPoint point : getStopPoints()) {
			double distance = TrackUtils.distanceBetween(point, p);
			if (distance < dMinDistance) {
				dMinDistance = distance;
				mostSuitablePoint = point;
			}
		}

		if (!Utils.isNull(mostSuitablePoint)) {
			double dAddedPointDistanceToRouteFromPoint = TrackUtils.distanceBetween(p, getRouteFromPoint());
			double dAddedPointDistanceToRouteToPoint = TrackUtils.distanceBetween(p, getRouteToPoint());
			if (dAddedPointDistanceToRouteFromPoint < dMinDistance) {
				getStopPoints().add(0, p); // add as first stop point
				return;
			}
			else if (dAddedPointDistanceToRouteToPoint < dMinDistance) {
				getStopPoints().add(getStopPoints().size(), p); // add as last stop point
				return;
			}
			// found place to add the new stop point
			int nMostSuitablePointIndex = mStopPoints.indexOf(mostSuitablePoint);

			double dMostSuitablePointDistanceToRouteFromPoint = TrackUtils.distanceBetween(mostSuitablePoint, getRouteFromPoint());
			double dMostSuitablePointDistanceToRouteToPoint = TrackUtils.distanceBetween(mostSuitablePoint, getRouteToPoint());
			if ((dAddedPointDistanceToRouteFromPoint < dMostSuitablePointDistanceToRouteFromPoint)
				|| (dAddedPointDistanceToRouteToPoint > dMostSuitablePointDistanceToRouteToPoint)) {
				getStopPoints().add(nMostSuitablePointIndex, p);
			}
			else {
				getStopPoints().add(nMostSuitablePointIndex+1, p);
			}
		}
		else {
			addStopPoint(p);
		}
	}

	public void clearRoutes() {
		setRouteFromPoint(null);
		setRouteToPoint(null);
		getStopPoints().clear();
		setRoads(null);
		setCurrentRoadIndex(null);
	}

	public Road getCurrentRoad() {
		try {
			if(!isRoadsExists()) return null;
			// An index past the end of the list raises an exception that is caught here, giving
			// null.
			return getRoads().get(getCurrentRoadIndex());
		}
		catch (Exception e) {
			return null;
		}
	}

	public Integer getCurrentRoadIndex() {
		return Utils.coalesce(mCurrentRoadIndex, 0);
	}

	protected List<Road> getRoads() {
		return mRoads;
	}

	public int getRoadsCount() {
		if (!isRoadsExists()) {
			return 0;
		}
		else {
			return getRoads().size();
		}
	}

	public GeoPoint getRouteFromPoint() {
		return mRouteFromPoint;
	}

	public GeoPoint getRouteToPoint() {
		return mRouteToPoint;
	}

	public Track.TrackTypes getRouteType() {
		return mRouteType;
	}

	public GeoPoint getStopPointAtIndex(int nIndex) {

		if (ListUtils.isEmpty(getStopPoints())) return null;

		try {
			return getStopPoints().get(nIndex);
		}
		catch (Exception e) {
			return null;
		}
	}

	public List<GeoPoint> getStopPoints() {
		return mStopPoints;
	}

	public boolean isCorrectRoadsExists() {
		if(!isRoadsExists()) return false;
		for (Road r : getRoads()) {
			if (r.mStatus == 0) return true;
		}
		return false;
	}

	public boolean isRoadsExists() {
		return !Utils.isNull(getRoads()) && !getRoads().isEmpty()
				&& !Utils.isNull(getCurrentRoadIndex()) && (getCurrentRoadIndex() >= 0);
	}

	@SuppressWarnings("WeakerAccess")
	public Road moveNextRoad() {
		if(!isRoadsExists()) return null;
		// Wraps around: with 3 roads, index 2 moves back to 0.
		setCurrentRoadIndex((getCurrentRoadIndex() < getRoads().size()-1) ? getCurrentRoadIndex()+1 : 0);
		return getCurrentRoad();
	}

	public void removeStopPoint(GeoPoint p) {
		mStopPoints.remove(p);
	}

	public void setCurrentRoadIndex(Integer value) {
		mCurrentRoadIndex = value;
	}

	public void setRoads(List<Road> roads) {
		mRoads = roads;
	}

	public void setRouteFromPoint(GeoPoint point) {
		mRouteFromPoint = point;
	}

	public void setRouteToPoint(GeoPoint point) {
		this.mRouteToPoint = point;
	}

	public void setRouteType(Track.TrackTypes mRouteType) {
		this.mRouteType = mRouteType;
	}
}
