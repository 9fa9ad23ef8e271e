/*
 * Pairs a tag with a value, the shape that isCredentialExist in Utility checks for a non-empty
 * value.
 */
package biz.syleria.stacknox.database;

public class Profile {
    private String tag;
    private String value;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
