/*
 * Holds a user's aggregate statistics as a plain mutable bean: overall track, distance, like and
 * photo-like totals; the same four figures split across seven modes (walk, run, bike, ski, car,
 * train, other); friend and POI counts; and four app-side values (pro flag, installer package
 * name, app version, missing-splits flag). The 34 numeric totals are written together through
 * initTotals, which both the full constructor and clearStatistics use, and are compared together
 * by equalsTotals. The four app-side values sit outside that group and are set only by the
 * constructors and their own setters. The per-mode getters pass their field through Utils.coalesce
 * with a 0L fallback, while the overall getters hand back the raw field. A shared instance with
 * zero totals is built once in a static initializer.
 */
package valnovex.phototracker.model;

import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Every field is a boxed type, so any of them can be null. The no-argument constructor leaves all
 * 38 null; only the other two constructors, initTotals and the setters fill them.
 */
public class UserAddInfo {
    /**
     * Field order here differs from the parameter order of the constructor and initTotals, which
     * put total distance second, ahead of the like counts. Follow the parameter lists, not this
     * declaration order, when adding or reordering a total.
     */
    private Long mTotalTracksCount;
    private Long mTotalLikesCount;
    private Long mTotalPhotoLikesCount;
    private Long mTotalDistance;
    private Long mTotalWalkCount;
    private Long mTotalRunCount;
    private Long mTotalBikeCount;
    private Long mTotalSkiCount;
    private Long mTotalCarCount;
    private Long mTotalTrainCount;
    private Long mTotalOtherCount;
    /**
     * Per-mode distances reach callers through Utils.coalesce with a 0L fallback, unlike the
     * overall mTotalDistance, whose getter returns the field unchanged.
     */
    private Long mTotalWalkDistance;
    private Long mTotalRunDistance;
    private Long mTotalBikeDistance;
    private Long mTotalSkiDistance;
    private Long mTotalCarDistance;
    private Long mTotalTrainDistance;
    private Long mTotalOtherDistance;
    private Long mTotalWalkLikesCount;
    private Long mTotalRunLikesCount;
    private Long mTotalBikeLikesCount;
    private Long mTotalSkiLikesCount;
    private Long mTotalCarLikesCount;
    private Long mTotalTrainLikesCount;
    private Long mTotalOtherLikesCount;
    private Long mTotalWalkPhotoLikesCount;
    private Long mTotalRunPhotoLikesCount;
    private Long mTotalBikePhotoLikesCount;
    private Long mTotalSkiPhotoLikesCount;
    private Long mTotalCarPhotoLikesCount;
    private Long mTotalTrainPhotoLikesCount;
    private Long mTotalOtherPhotoLikesCount;
    /**
     * Friend and POI counts belong to the numeric group that initTotals writes and clearStatistics
     * zeroes. Their getters still return the raw value, with no 0L fallback.
     */
    private Long mTotalFriendsCount;
    private Long mTotalPOIsCount;
    /**
     * The four fields from here down are not totals: initTotals, clearStatistics and equalsTotals
     * never read or write them.
     */
    private Boolean mProVersion;
    private String mInstallerPackageName;
    private String mAppVersion;
    /**
     * Reached through two getter/setter pairs with different names; both pairs use this one field.
     */
    private Boolean mIsMissingRequiredSplits;

    /**
     * One instance is shared by every reader of this static field, so a setter or clearStatistics
     * call on it changes what all of them see. The copy constructor yields an independent instance
     * with the same values.
     */
    public static UserAddInfo EMPTY_ADD_INFO_TEMPLATE;
    static {
        // One boxed zero and one false are reused for every slot. Sharing them has no effect on
        // other fields, because Long and Boolean values cannot be changed after creation.
        Long zero = 0L;
        Boolean bFalse = false;
        // Arguments follow the full constructor's order: 34 zero totals, pro flag false,
        // StringUtils.EMPTY_STRING for both installer package name and app version, then
        // missing-splits false.
        EMPTY_ADD_INFO_TEMPLATE = new UserAddInfo(
                zero, zero, zero, zero, zero, zero, zero,
                zero, zero, zero, zero, zero, zero, zero,
                zero, zero, zero, zero, zero, zero, zero,
                zero, zero, zero, zero, zero, zero, zero,
                zero, zero, zero, zero, zero, zero, bFalse, StringUtils.EMPTY_STRING, StringUtils.EMPTY_STRING, bFalse
        );
    }

    /**
     * Leaves every field null, so the overall getters such as getTotalTracksCount return null
     * until something assigns them.
     */
    public UserAddInfo() {

    }

    /**
     * Parameters come in this order: tracks, distance, likes, photo likes; then the counts,
     * distances, likes and photo likes per mode, each in walk, run, bike, ski, car, train, other
     * order; then friends and POIs; then the four app-side values. Every numeric parameter is a
     * Long, so swapping two of them still compiles and stores a value in the wrong field.
     */
    public UserAddInfo(
            Long totalTracksCount, Long totalDistance, Long totalLikesCount,
            Long totalPhotoLikesCount, Long totalWalkCount, Long totalRunCount, Long totalBikeCount,
            Long totalSkiCount, Long totalCarCount, Long totalTrainCount, Long totalOtherCount,
            Long totalWalkDistance, Long totalRunDistance, Long totalBikeDistance, Long totalSkiDistance,
            Long totalCarDistance, Long totalTrainDistance, Long totalOtherDistance,
            Long totalWalkLikesCount, Long totalRunLikesCount, Long totalBikeLikesCount, Long totalSkiLikesCount,
            Long totalCarLikesCount, Long totalTrainLikesCount, Long totalOtherLikesCount,
            Long totalWalkPhotoLikesCount, Long totalRunPhotoLikesCount, Long totalBikePhotoLikesCount,
            Long totalSkiPhotoLikesCount, Long totalCarPhotoLikesCount, Long totalTrainPhotoLikesCount,
            Long totalOtherPhotoLikesCount, Long totalFriendsCount, Long totalPOIsCount, Boolean proVersion,
            String installerPackageName, String appVersion,
            Boolean pIsMissingRequiredSplits) {

        // Totals go through initTotals so that the constructor and clearStatistics share one
        // assignment list. A total added to initTotals must also be passed here and in
        // clearStatistics.
        initTotals(totalTracksCount, totalDistance, totalLikesCount,
                totalPhotoLikesCount, totalWalkCount, totalRunCount, totalBikeCount,
                totalSkiCount, totalCarCount, totalTrainCount, totalOtherCount,
                totalWalkDistance, totalRunDistance, totalBikeDistance, totalSkiDistance,
                totalCarDistance, totalTrainDistance, totalOtherDistance,
                totalWalkLikesCount, totalRunLikesCount, totalBikeLikesCount, totalSkiLikesCount,
                totalCarLikesCount, totalTrainLikesCount, totalOtherLikesCount,
                totalWalkPhotoLikesCount, totalRunPhotoLikesCount, totalBikePhotoLikesCount,
                totalSkiPhotoLikesCount, totalCarPhotoLikesCount, totalTrainPhotoLikesCount,
                totalOtherPhotoLikesCount, totalFriendsCount, totalPOIsCount);

        // The app-side values are assigned directly because initTotals does not cover them.
        mProVersion = proVersion;
        mInstallerPackageName = installerPackageName;
        mAppVersion = appVersion;
        mIsMissingRequiredSplits = pIsMissingRequiredSplits;
    }

    /**
     * Copies each field reference in turn. Long, Boolean and String are immutable, so the copy
     * shares no changeable state with the source, and a later setter call on either object leaves
     * the other unchanged. A null argument throws NullPointerException at the first field read.
     */
    public UserAddInfo(UserAddInfo value) {
        mTotalTracksCount = value.mTotalTracksCount;
        mTotalLikesCount = value.mTotalLikesCount;
        mTotalPhotoLikesCount = value.mTotalPhotoLikesCount;
        mTotalDistance = value.mTotalDistance;
        mTotalWalkCount = value.mTotalWalkCount;
        mTotalRunCount = value.mTotalRunCount;
        mTotalBikeCount = value.mTotalBikeCount;
        mTotalSkiCount = value.mTotalSkiCount;
        mTotalCarCount = value.mTotalCarCount;
        mTotalTrainCount = value.mTotalTrainCount;
        mTotalOtherCount = value.mTotalOtherCount;
        mTotalWalkDistance = value.mTotalWalkDistance;
        mTotalRunDistance = value.mTotalRunDistance;
        mTotalBikeDistance = value.mTotalBikeDistance;
        mTotalSkiDistance = value.mTotalSkiDistance;
        mTotalCarDistance = value.mTotalCarDistance;
        mTotalTrainDistance = value.mTotalTrainDistance;
        mTotalOtherDistance = value.mTotalOtherDistance;
        mTotalWalkLikesCount = value.mTotalWalkLikesCount;
        mTotalRunLikesCount = value.mTotalRunLikesCount;
        mTotalBikeLikesCount = value.mTotalBikeLikesCount;
        mTotalSkiLikesCount = value.mTotalSkiLikesCount;
        mTotalCarLikesCount = value.mTotalCarLikesCount;
        mTotalTrainLikesCount = value.mTotalTrainLikesCount;
        mTotalOtherLikesCount = value.mTotalOtherLikesCount;
        mTotalWalkPhotoLikesCount = value.mTotalWalkPhotoLikesCount;
        mTotalRunPhotoLikesCount = value.mTotalRunPhotoLikesCount;
        mTotalBikePhotoLikesCount = value.mTotalBikePhotoLikesCount;
        mTotalSkiPhotoLikesCount = value.mTotalSkiPhotoLikesCount;
        mTotalCarPhotoLikesCount = value.mTotalCarPhotoLikesCount;
        mTotalTrainPhotoLikesCount = value.mTotalTrainPhotoLikesCount;
        mTotalOtherPhotoLikesCount = value.mTotalOtherPhotoLikesCount;
        mTotalFriendsCount = value.mTotalFriendsCount;
        mTotalPOIsCount = value.mTotalPOIsCount;
        mProVersion = value.mProVersion;
        mInstallerPackageName = value.mInstallerPackageName;
        mAppVersion = value.mAppVersion;
        mIsMissingRequiredSplits = value.mIsMissingRequiredSplits;
    }

    /**
     * Resets the 34 totals to 0L, not null, so the raw overall getters return 0 instead of null
     * and both isTotal...Empty checks return true. The pro flag, installer package name, app
     * version and missing-splits flag keep their current values.
     */
    public void clearStatistics() {
        Long zero = 0L;
        // The argument count must stay at 34 to match initTotals. Every position is zero, so their
        // order does not matter here.
        initTotals(zero, zero, zero,
                zero, zero, zero, zero,
                zero, zero, zero, zero,
                zero, zero, zero, zero,
                zero, zero, zero,
                zero, zero, zero, zero,
                zero, zero, zero,
                zero, zero, zero,
                zero, zero, zero,
                zero, zero, zero);
    }

    /**
     * Compares only the 34 numeric totals and stops at the first pair that differs. The pro flag,
     * installer package name, app version and missing-splits flag are ignored, so two objects with
     * identical statistics but different app versions count as equal.
     */
    public boolean equalsTotals(UserAddInfo value) {
        // When Utils.isNull reports the argument, the result is false and no field is read.
        if (Utils.isNull(value)) return false;

        // Raw fields are compared, not getter results. A per-mode field holding null is therefore
        // passed to Utils.equalsNull as null, even though its getter would first run it through
        // Utils.coalesce with 0L.
        return Utils.equalsNull(mTotalTracksCount, value.mTotalTracksCount) &&
                Utils.equalsNull(mTotalDistance, value.mTotalDistance) &&
                Utils.equalsNull(mTotalLikesCount, value.mTotalLikesCount) &&
                Utils.equalsNull(mTotalPhotoLikesCount, value.mTotalPhotoLikesCount) &&
                Utils.equalsNull(mTotalWalkCount, value.mTotalWalkCount) &&
                Utils.equalsNull(mTotalRunCount, value.mTotalRunCount) &&
                Utils.equalsNull(mTotalBikeCount, value.mTotalBikeCount) &&
                Utils.equalsNull(mTotalSkiCount, value.mTotalSkiCount) &&
                Utils.equalsNull(mTotalCarCount, value.mTotalCarCount) &&
                Utils.equalsNull(mTotalTrainCount, value.mTotalTrainCount) &&
                Utils.equalsNull(mTotalOtherCount, value.mTotalOtherCount) &&
                Utils.equalsNull(mTotalWalkDistance, value.mTotalWalkDistance) &&
                Utils.equalsNull(mTotalRunDistance, value.mTotalRunDistance) &&
                Utils.equalsNull(mTotalBikeDistance, value.mTotalBikeDistance) &&
                Utils.equalsNull(mTotalSkiDistance, value.mTotalSkiDistance) &&
                Utils.equalsNull(mTotalCarDistance, value.mTotalCarDistance) &&
                Utils.equalsNull(mTotalTrainDistance, value.mTotalTrainDistance) &&
                Utils.equalsNull(mTotalOtherDistance, value.mTotalOtherDistance) &&
                Utils.equalsNull(mTotalWalkLikesCount, value.mTotalWalkLikesCount) &&
                Utils.equalsNull(mTotalRunLikesCount, value.mTotalRunLikesCount) &&
                Utils.equalsNull(mTotalBikeLikesCount, value.mTotalBikeLikesCount) &&
                Utils.equalsNull(mTotalSkiLikesCount, value.mTotalSkiLikesCount) &&
                Utils.equalsNull(mTotalCarLikesCount, value.mTotalCarLikesCount) &&
                Utils.equalsNull(mTotalTrainLikesCount, value.mTotalTrainLikesCount) &&
                Utils.equalsNull(mTotalOtherLikesCount, value.mTotalOtherLikesCount) &&
                Utils.equalsNull(mTotalWalkPhotoLikesCount, value.mTotalWalkPhotoLikesCount) &&
                Utils.equalsNull(mTotalRunPhotoLikesCount, value.mTotalRunPhotoLikesCount) &&
                Utils.equalsNull(mTotalBikePhotoLikesCount, value.mTotalBikePhotoLikesCount) &&
                Utils.equalsNull(mTotalSkiPhotoLikesCount, value.mTotalSkiPhotoLikesCount) &&
                Utils.equalsNull(mTotalCarPhotoLikesCount, value.mTotalCarPhotoLikesCount) &&
                Utils.equalsNull(mTotalTrainPhotoLikesCount, value.mTotalTrainPhotoLikesCount) &&
                Utils.equalsNull(mTotalOtherPhotoLikesCount, value.mTotalOtherPhotoLikesCount) &&
                Utils.equalsNull(mTotalFriendsCount, value.mTotalFriendsCount) &&
                Utils.equalsNull(mTotalPOIsCount, value.mTotalPOIsCount);
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getInstallerPackageName() {
        return mInstallerPackageName;
    }

    /**
     * Reads the same field as getMissingRequiredSplits below, so both names return the same value.
     */
    public Boolean getIsMissingRequiredSplits() { return mIsMissingRequiredSplits; }

    public Boolean getMissingRequiredSplits() { return mIsMissingRequiredSplits; }

    public Boolean getProVersion() {
        return mProVersion;
    }

    /**
     * Each per-mode getter hands its field and a 0L fallback to Utils.coalesce instead of
     * returning the field directly. The overall getters further down do not do this.
     */
    public Long getTotalBikeCount() { return Utils.coalesce(mTotalBikeCount, 0L); }

    public Long getTotalBikeDistance() { return Utils.coalesce(mTotalBikeDistance, 0L); }

    public Long getTotalBikeLikesCount() { return Utils.coalesce(mTotalBikeLikesCount, 0L); }

    public Long getTotalBikePhotoLikesCount() { return Utils.coalesce(mTotalBikePhotoLikesCount, 0L); }

    public Long getTotalCarCount() { return Utils.coalesce(mTotalCarCount, 0L); }

    public Long getTotalCarDistance() { return Utils.coalesce(mTotalCarDistance, 0L); }

    public Long getTotalCarLikesCount() { return Utils.coalesce(mTotalCarLikesCount, 0L); }

    public Long getTotalCarPhotoLikesCount() { return Utils.coalesce(mTotalCarPhotoLikesCount, 0L); }

    /**
     * The overall totals (distance, friends, likes, POIs, photo likes, tracks) return the field
     * unchanged. After the no-argument constructor they return null, and unboxing that result to a
     * long throws NullPointerException.
     */
    public Long getTotalDistance() {
        return mTotalDistance;
    }

    public Long getTotalFriendsCount() {
        return mTotalFriendsCount;
    }

    public Long getTotalLikesCount() {
        return mTotalLikesCount;
    }

    public Long getTotalOtherCount() { return Utils.coalesce(mTotalOtherCount, 0L); }

    public Long getTotalOtherDistance() { return Utils.coalesce(mTotalOtherDistance, 0L); }

    public Long getTotalOtherLikesCount() { return Utils.coalesce(mTotalOtherLikesCount, 0L); }

    public Long getTotalOtherPhotoLikesCount() { return Utils.coalesce(mTotalOtherPhotoLikesCount, 0L); }

    public Long getTotalPOIsCount() {
        return mTotalPOIsCount;
    }

    public Long getTotalPhotoLikesCount() {
        return mTotalPhotoLikesCount;
    }

    public Long getTotalRunCount() { return Utils.coalesce(mTotalRunCount, 0L); }

    public Long getTotalRunDistance() { return Utils.coalesce(mTotalRunDistance, 0L); }

    public Long getTotalRunLikesCount() { return Utils.coalesce(mTotalRunLikesCount, 0L); }

    public Long getTotalRunPhotoLikesCount() { return Utils.coalesce(mTotalRunPhotoLikesCount, 0L); }

    public Long getTotalSkiCount() { return Utils.coalesce(mTotalSkiCount, 0L); }

    public Long getTotalSkiDistance() { return Utils.coalesce(mTotalSkiDistance, 0L); }

    public Long getTotalSkiLikesCount() { return Utils.coalesce(mTotalSkiLikesCount, 0L); }

    public Long getTotalSkiPhotoLikesCount() { return Utils.coalesce(mTotalSkiPhotoLikesCount, 0L); }

    /**
     * Returns the raw track total. isTotalTracksCountEmpty is the check that also accepts a zero
     * count.
     */
    public Long getTotalTracksCount() {
        return mTotalTracksCount;
    }

    public Long getTotalTrainCount() { return Utils.coalesce(mTotalTrainCount, 0L); }

    public Long getTotalTrainDistance() { return Utils.coalesce(mTotalTrainDistance, 0L); }

    public Long getTotalTrainLikesCount() { return Utils.coalesce(mTotalTrainLikesCount, 0L); }

    public Long getTotalTrainPhotoLikesCount() { return Utils.coalesce(mTotalTrainPhotoLikesCount, 0L); }

    public Long getTotalWalkCount() { return Utils.coalesce(mTotalWalkCount, 0L); }

    public Long getTotalWalkDistance() { return Utils.coalesce(mTotalWalkDistance, 0L); }

    public Long getTotalWalkLikesCount() { return Utils.coalesce(mTotalWalkLikesCount, 0L); }

    public Long getTotalWalkPhotoLikesCount() { return Utils.coalesce(mTotalWalkPhotoLikesCount, 0L); }

    /**
     * Overwrites all 34 totals in the full constructor's parameter order and stores each value as
     * given, nulls included. The four app-side fields are left untouched, so callers can replace
     * the whole statistics block in one call.
     */
    public void initTotals(Long totalTracksCount, Long totalDistance, Long totalLikesCount, Long totalPhotoLikesCount, Long totalWalkCount, Long totalRunCount, Long totalBikeCount, Long totalSkiCount, Long totalCarCount, Long totalTrainCount, Long totalOtherCount, Long totalWalkDistance, Long totalRunDistance, Long totalBikeDistance, Long totalSkiDistance, Long totalCarDistance, Long totalTrainDistance, Long totalOtherDistance, Long totalWalkLikesCount, Long totalRunLikesCount, Long totalBikeLikesCount, Long totalSkiLikesCount, Long totalCarLikesCount, Long totalTrainLikesCount, Long totalOtherLikesCount, Long totalWalkPhotoLikesCount, Long totalRunPhotoLikesCount, Long totalBikePhotoLikesCount, Long totalSkiPhotoLikesCount, Long totalCarPhotoLikesCount, Long totalTrainPhotoLikesCount, Long totalOtherPhotoLikesCount, Long totalFriendsCount, Long totalPOIsCount) {
        mTotalTracksCount = totalTracksCount;
        mTotalDistance = totalDistance;
        mTotalLikesCount = totalLikesCount;
        mTotalPhotoLikesCount = totalPhotoLikesCount;
        mTotalWalkCount = totalWalkCount;
        mTotalRunCount = totalRunCount;
        mTotalBikeCount = totalBikeCount;
        mTotalSkiCount = totalSkiCount;
        mTotalCarCount = totalCarCount;
        mTotalTrainCount = totalTrainCount;
        mTotalOtherCount = totalOtherCount;
        mTotalWalkDistance = totalWalkDistance;
        mTotalRunDistance = totalRunDistance;
        mTotalBikeDistance = totalBikeDistance;
        mTotalSkiDistance = totalSkiDistance;
        mTotalCarDistance = totalCarDistance;
        mTotalTrainDistance = totalTrainDistance;
        mTotalOtherDistance = totalOtherDistance;
        mTotalWalkLikesCount = totalWalkLikesCount;
        mTotalRunLikesCount = totalRunLikesCount;
        mTotalBikeLikesCount = totalBikeLikesCount;
        mTotalSkiLikesCount = totalSkiLikesCount;
        mTotalCarLikesCount = totalCarLikesCount;
        mTotalTrainLikesCount = totalTrainLikesCount;
        mTotalOtherLikesCount = totalOtherLikesCount;
        mTotalWalkPhotoLikesCount = totalWalkPhotoLikesCount;
        mTotalRunPhotoLikesCount = totalRunPhotoLikesCount;
        mTotalBikePhotoLikesCount = totalBikePhotoLikesCount;
        mTotalSkiPhotoLikesCount = totalSkiPhotoLikesCount;
        mTotalCarPhotoLikesCount = totalCarPhotoLikesCount;
        mTotalTrainPhotoLikesCount = totalTrainPhotoLikesCount;
        mTotalOtherPhotoLikesCount = totalOtherPhotoLikesCount;
        mTotalFriendsCount = totalFriendsCount;
        mTotalPOIsCount = totalPOIsCount;
    }

    /**
     * True for a zero count, and for a value that Utils.isNull reports. For example, 0L gives true
     * and 3L gives false; a negative count is not treated as empty.
     */
    public boolean isTotalFriendsCountEmpty() {
        // Utils.isNull runs first and || short-circuits, so equals runs only when isNull reports
        // false. Long.equals(0L) compares by value; == would compare boxed references instead.
        return (Utils.isNull(mTotalFriendsCount) || mTotalFriendsCount.equals(0L));
    }

    /**
     * Applies the same rule as isTotalFriendsCountEmpty to the track total. It returns true after
     * clearStatistics, since that stores 0L.
     */
    public boolean isTotalTracksCountEmpty() {
        return (Utils.isNull(mTotalTracksCount) || mTotalTracksCount.equals(0L));
    }

    /**
     * These setters name their parameter after the field, so the this. prefix is what reaches the
     * field. Without it the parameter would be assigned to itself and the field would keep its old
     * value.
     */
    public void setAppVersion(String mAppVersion) {
        this.mAppVersion = mAppVersion;
    }

    public void setInstallerPackageName(String mInstallerPackageName) {
        this.mInstallerPackageName = mInstallerPackageName;
    }

    /**
     * Both this setter and setMissingRequiredSplits write mIsMissingRequiredSplits, so a value set
     * through either name is read back by both getters.
     */
    public void setIsMissingRequiredSplits(Boolean mIsMissingRequiredSplits) { this.mIsMissingRequiredSplits = mIsMissingRequiredSplits; }

    public void setMissingRequiredSplits(Boolean mIsMissingRequiredSplits) { this.mIsMissingRequiredSplits = mIsMissingRequiredSplits; }

    public void setProVersion(Boolean mProVersion) {
        this.mProVersion = mProVersion;
    }

    /**
     * Each per-mode setter changes only its own field and never adjusts an overall total. For
     * example, raising the bike count leaves mTotalTracksCount as it was, so keeping the per-mode
     * figures in line with the totals is up to the caller.
     */
    public void setTotalBikeCount(Long pTotalBikeCount) { mTotalBikeCount = pTotalBikeCount; }

    public void setTotalBikeDistance(Long pTotalBikeDistance) { mTotalBikeDistance = pTotalBikeDistance; }

    public void setTotalBikeLikesCount(Long pTotalBikeLikesCount) { mTotalBikeLikesCount = pTotalBikeLikesCount; }

    public void setTotalBikePhotoLikesCount(Long pTotalBikePhotoLikesCount) { mTotalBikePhotoLikesCount = pTotalBikePhotoLikesCount; }

    public void setTotalCarCount(Long pTotalCarCount) { mTotalCarCount = pTotalCarCount; }

    public void setTotalCarDistance(Long pTotalCarDistance) { mTotalCarDistance = pTotalCarDistance; }

    public void setTotalCarLikesCount(Long pTotalCarLikesCount) { mTotalCarLikesCount = pTotalCarLikesCount; }

    public void setTotalCarPhotoLikesCount(Long pTotalCarPhotoLikesCount) { mTotalCarPhotoLikesCount = pTotalCarPhotoLikesCount; }

    /**
     * The overall totals store whatever is passed, null included, and their getters return it
     * unchanged.
     */
    public void setTotalDistance(Long mTotalDistance) {
        this.mTotalDistance = mTotalDistance;
    }

    public void setTotalFriendsCount(Long mTotalFriendsCount) {
        this.mTotalFriendsCount = mTotalFriendsCount;
    }

    public void setTotalLikesCount(Long mTotalLikesCount) {
        this.mTotalLikesCount = mTotalLikesCount;
    }

    public void setTotalOtherCount(Long pTotalOtherCount) { mTotalOtherCount = pTotalOtherCount; }

    public void setTotalOtherDistance(Long pTotalOtherDistance) { mTotalOtherDistance = pTotalOtherDistance; }

    public void setTotalOtherLikesCount(Long pTotalOtherLikesCount) { mTotalOtherLikesCount = pTotalOtherLikesCount; }

    public void setTotalOtherPhotoLikesCount(Long pTotalOtherPhotoLikesCount) { mTotalOtherPhotoLikesCount = pTotalOtherPhotoLikesCount; }

    public void setTotalPOIsCount(Long mTotalPOIsCount) {
        this.mTotalPOIsCount = mTotalPOIsCount;
    }

    public void setTotalPhotoLikesCount(Long mTotalPhotoLikesCount) {
        this.mTotalPhotoLikesCount = mTotalPhotoLikesCount;
    }

    public void setTotalRunCount(Long pTotalRunCount) { mTotalRunCount = pTotalRunCount; }

    public void setTotalRunDistance(Long pTotalRunDistance) { mTotalRunDistance = pTotalRunDistance; }

    public void setTotalRunLikesCount(Long pTotalRunLikesCount) { mTotalRunLikesCount = pTotalRunLikesCount; }

    public void setTotalRunPhotoLikesCount(Long pTotalRunPhotoLikesCount) { mTotalRunPhotoLikesCount = pTotalRunPhotoLikesCount; }

    public void setTotalSkiCount(Long pTotalSkiCount) { mTotalSkiCount = pTotalSkiCount; }

    public void setTotalSkiDistance(Long pTotalSkiDistance) { mTotalSkiDistance = pTotalSkiDistance; }

    public void setTotalSkiLikesCount(Long pTotalSkiLikesCount) { mTotalSkiLikesCount = pTotalSkiLikesCount; }

    public void setTotalSkiPhotoLikesCount(Long pTotalSkiPhotoLikesCount) { mTotalSkiPhotoLikesCount = pTotalSkiPhotoLikesCount; }

    /**
     * Storing 0L here makes isTotalTracksCountEmpty return true, just as clearStatistics does.
     */
    public void setTotalTracksCount(Long mTotalTracksCount) {
        this.mTotalTracksCount = mTotalTracksCount;
    }

    public void setTotalTrainCount(Long pTotalTrainCount) { mTotalTrainCount = pTotalTrainCount; }

    public void setTotalTrainDistance(Long pTotalTrainDistance) { mTotalTrainDistance = pTotalTrainDistance; }

    public void setTotalTrainLikesCount(Long pTotalTrainLikesCount) { mTotalTrainLikesCount = pTotalTrainLikesCount; }

    public void setTotalTrainPhotoLikesCount(Long pTotalTrainPhotoLikesCount) { mTotalTrainPhotoLikesCount = pTotalTrainPhotoLikesCount; }

    public void setTotalWalkCount(Long pTotalWalkCount) { mTotalWalkCount = pTotalWalkCount; }

    public void setTotalWalkDistance(Long pTotalWalkDistance) { mTotalWalkDistance = pTotalWalkDistance; }

    public void setTotalWalkLikesCount(Long pTotalWalkLikesCount) { mTotalWalkLikesCount = pTotalWalkLikesCount; }

    /**
     * Like every setter in this class, stores the argument as given, null included. equalsTotals
     * then sees that null directly, while this field's getter passes it through Utils.coalesce
     * with a 0L fallback.
     */
    public void setTotalWalkPhotoLikesCount(Long pTotalWalkPhotoLikesCount) { mTotalWalkPhotoLikesCount = pTotalWalkPhotoLikesCount; }
}
