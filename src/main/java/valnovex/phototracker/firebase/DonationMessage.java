/*
 * Holds one donor message, fixed at construction: its store key, the price text, the author's
 * name, the message, a reply and a date. There are no setters; DonationHelper sorts by getDate and
 * writes the object under getKey.
 */
package valnovex.phototracker.firebase;

import java.util.Date;

/**
 * A donor's message, stored under its key (made from the purchase's order id) in the donation store.
 */
public class DonationMessage {

    private String mKey;
    private String mSkuPrice;
    private String mAuthorName;
    private String mMessage;
    private String mReplyMessage;
    /**
     * May be null; DonationHelper's sort treats a null date as equal to any other.
     */
    private Date mDate;

    public DonationMessage(String key, String skuPrice, String authorName, String message, String replyMessage, Date date) {
        mKey = key;
        mSkuPrice = skuPrice;
        mAuthorName = authorName;
        mMessage = message;
        mReplyMessage = replyMessage;
        mDate = date;
    }

    public String getKey() {
        return mKey;
    }

    public String getSkuPrice() {
        return mSkuPrice;
    }

    public String getAuthorName() {
        return mAuthorName;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getReplyMessage() {
        return mReplyMessage;
    }

    public Date getDate() {
        return mDate;
    }
}
