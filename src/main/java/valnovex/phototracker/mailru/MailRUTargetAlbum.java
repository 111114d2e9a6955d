package valnovex.phototracker.mailru;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The album an uploaded Mail.ru photo went to (Gson).
 */
public class MailRUTargetAlbum implements Serializable {
    @SerializedName("aid")
    private String m_aid;
    @SerializedName("title")
    private String m_title;
}
