/*
 * Stand-in for the ZKTeco SDK (not served): the fields of a resident card's text, by the names the
 * stand-in reader parses them under, and its photo bytes.
 */
package com.zkteco.android.biometric.module.idcard.meta;

import java.util.Map;

public class IDCardInfo {
    private final Map<String, String> fields;
    private final byte[] photo;

    public IDCardInfo(Map<String, String> fields, byte[] photo) {
        this.fields = fields;
        this.photo = photo;
    }

    protected String field(String name) {
        return fields.get(name);
    }

    public String getName() { return field("name"); }
    public String getSex() { return field("sex"); }
    public String getNation() { return field("nation"); }
    public String getBirth() { return field("birth"); }
    public String getAddress() { return field("address"); }
    public String getId() { return field("id"); }
    public String getDepart() { return field("depart"); }
    public String getValidityTime() { return field("start") + "-" + field("end"); }
    public String getPassNum() { return field("passNum"); }
    public String getVisaTimes() { return field("visaTimes"); }
    public byte[] getPhoto() { return photo; }
    public int getPhotolength() { return photo.length; }
}
