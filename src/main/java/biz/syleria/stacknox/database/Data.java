/*
 * Holds one stored record: its tag, its stored value and whether it was given its own key.
 */
package biz.syleria.stacknox.database;

public class Data {
    private String tag;
    private String value;
    /**
     * Only 1 counts as encrypted; any other number reads as false in isEncrypted.
     */
    private int encrypted;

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

    public boolean isEncrypted() {
        return encrypted == 1;
    }

    public void setEncrypted(int encrypted) {
        this.encrypted = encrypted;
    }
}
