package valnovex.phototracker.googlephotos;

/**
 * The status of one created media item (Gson); a missing or zero code is success.
 */
public class GooglePhotosStatus {
    private Integer code;
    private String message;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
