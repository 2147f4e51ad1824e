/*
 * Stand-in for the ZKTeco SDK (not served): a permanent-resident card. Without the SDK's country
 * table the country is shown by its code.
 */
package com.zkteco.android.biometric.module.idcard.meta;

import java.util.Map;

public class IDPRPCardInfo extends IDCardInfo {
    public IDPRPCardInfo(Map<String, String> fields, byte[] photo) {
        super(fields, photo);
    }

    public String getCnName() { return field("cnName"); }
    public String getEnName() { return field("enName"); }
    public String getCountry() { return field("country"); }
    public String getCountryCode() { return field("country"); }
    public String getRelateCode() { return field("relateCode"); }
    public String getOldId() { return field("oldId"); }
}
