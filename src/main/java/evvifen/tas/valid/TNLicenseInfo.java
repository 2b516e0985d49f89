/*
 * Plain mutable holder of zone license fields that generateLicenseReqMsg takes and
 * verifyLicenseRespMsg returns; it has no behaviour or validation.
 */
package evvifen.tas.valid;

public class TNLicenseInfo {

    public String sZoneName;
    public String sType;
    public String sTimeStamp;
    public int  unAsisRevNo;
    public int  unAsisStaticCnt;
    public int  unAsisDynamicCnt;
    public String sAsisLimitUrl;
    public int  unTobeRevNo;
    public int  unTobeStaticCnt;
    public int  unTobeDynamicCnt;
    public String sTobeLimitUrl;
    public String sIntegrity;
}
