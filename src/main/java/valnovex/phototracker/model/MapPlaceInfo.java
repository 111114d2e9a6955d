/*
 * Read-only holder for a place search result: coordinates, display name, ids, type, category and
 * icon. There are no setters or constructor arguments, so values must be written into the fields
 * directly; otherwise every getter returns null.
 */
package valnovex.phototracker.model;

public class MapPlaceInfo {

    private Double lat;
    private Double lon;
    private String display_name;
    private Long place_id;
    private Long osm_id;
    private String osm_type;
    private String icon;

    private String category;
    private String type;


    public String getCategory() {
        return category;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getIcon() {
        return icon;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public Long getOsm_id() {
        return osm_id;
    }

    public String getOsm_type() {
        return osm_type;
    }

    public Long getPlace_id() {
        return place_id;
    }

    public String getType() {
        return type;
    }

}
