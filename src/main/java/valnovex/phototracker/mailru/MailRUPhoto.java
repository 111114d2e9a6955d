/*
 * Holds one photo record as parsed from MailRU JSON and exposes it through the BasePhoto
 * interface. Gson fills the private fields by their @SerializedName keys, the URL getters fall
 * back between the three source fields, and the BasePhoto methods map the title to the comment and
 * the pid to both the photo id and the name.
 */
package valnovex.phototracker.mailru;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import valnovex.phototracker.model.BasePhoto;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.utils.StringUtils;

public class MailRUPhoto implements Serializable, BasePhoto {

    public MailRUTargetAlbum getM_target_album() {
        return m_target_album;
    }

    public void setM_target_album(MailRUTargetAlbum m_target_album) {
        this.m_target_album = m_target_album;
    }

    /**
     * Each field is bound to the key in its annotation, so renaming a field leaves parsing
     * unchanged, while changing an annotation changes which JSON key Gson reads.
     */
    @SerializedName("aid")
    private String m_aid;
    @SerializedName("created")
    private String m_created;
    @SerializedName("owner")
    private String m_owner;
    @SerializedName("pid")
    private String m_pid;
    @SerializedName("src")
    private String m_src;
    @SerializedName("src_big")
    private String m_src_big;
    @SerializedName("src_small")
    private String m_src_small;
    @SerializedName("title")
    private String m_title;
    @SerializedName("target_album")
    private MailRUTargetAlbum m_target_album;

    public MailRUPhoto() {
    }

    public String get_aid() {
        return m_aid;
    }

    public void set_aid(String _aid) {
        this.m_aid = _aid;
    }

    public String get_created() {
        return m_created;
    }

    public void set_created(String _created) {
        this.m_created = _created;
    }

    public String get_owner() {
        return m_owner;
    }

    public void set_owner(String _owner) {
        this.m_owner = _owner;
    }

    public String get_pid() {
        return m_pid;
    }

    public void set_pid(String _pid) {
        this.m_pid = _pid;
    }

    public String get_src() {
        return m_src;
    }

    public void set_src(String _src) {
        this.m_src = _src;
    }

    public String get_src_big() {
        return m_src_big;
    }

    public void set_src_big(String _src_big) {
        this.m_src_big = _src_big;
    }

    public String get_src_small() {
        return m_src_small;
    }

    public void set_src_small(String _src_small) {
        this.m_src_small = _src_small;
    }

    public String get_title() {
        return m_title;
    }

    public void set_title(String _title) {
        this.m_title = _title;
    }

    @Override
    public String toString() {
        return m_title;
    }

    private String getSmallPhotoUrl() {
        return  StringUtils.coalesce(m_src_small);
    }

    public String getMediumPhotoUrl() {
        return  StringUtils.coalesce(m_src, m_src_small);
    }

    /**
     * Candidates go to StringUtils.coalesce from largest to smallest, so src_big is preferred,
     * then src, then src_small; with src_big absent and src set, src is the one chosen.
     */
    public String getOriginalPhotoUrl() {
        return StringUtils.coalesce(m_src_big, m_src, m_src_small);
    }

    /**
     * No translation is kept for MailRU photos: this getter always returns null and the setter
     * below discards its argument, so callers must handle a null translation.
     */
    @Override
    public Translation getCommentTranslated() {
        return null;
    }

    @Override
    public void setCommentTranslated(Translation translation) {
        // NA
    }

    @Override
    public String getComment() {
        return get_title();
    }

    /**
     * The MailRU pid serves as the id for this interface method, and getName returns the same pid,
     * so both identify the photo by one value.
     */
    @Override
    public String getFlickrPhotoid() {
        return get_pid();
    }

    @Override
    public String getName() {
        return get_pid();
    }


}
