/*
 * Static entry points that check arguments in Java and then delegate each operation to the
 * matching native method on the JniLibrary singleton. Each method first rejects null or empty
 * strings and out-of-range numbers with a TNAuthException, so native code only sees inputs that
 * passed these checks. Any Exception raised inside the try, including the NullPointerException
 * that occurs when JniLibrary.getInstance() returns null after a failed load, is rethrown as a
 * TNAuthException carrying only that exception's message. Errors such as UnsatisfiedLinkError are
 * not caught here. The class keeps no state, so each call stands alone.
 */
package evvifen.tas.valid;

import evvifen.tas.except.TNAuthException;
import evvifen.tas.jni.JniLibrary;

public class Integrity {

    /**
     * Requires all five strings to be non-empty and license_type to be at least 1; for example,
     * license_type 0 throws before any native call. The returned string is whatever the native
     * generator produces.
     */
    public static String generateTAAIntegrity(String zone_name, String taa_ip, String taa_hostname,             
                                              String timestamp, int license_type, String license_value) throws TNAuthException
    {
        String sTAAIntegrity = "";
        if(zone_name == null || zone_name.length() == 0 ||
           taa_ip == null || taa_ip.length() == 0 ||
           taa_hostname == null || taa_hostname.length() == 0 ||
           timestamp == null || timestamp.length() == 0 ||
           license_type <= 0 ||
           license_value == null || license_value.length() == 0)
        {
            throw new TNAuthException("generateTAAIntegrity Invalid input error.");            
        }

        try
        {
            sTAAIntegrity = JniLibrary.getInstance().generateTAAIntegrity(zone_name, taa_ip, taa_hostname, timestamp, license_type, license_value);
            return sTAAIntegrity;
        }
        catch (Exception e)
        {
            throw new TNAuthException(e.getMessage());
        }
    }
    
    /**
     * tam2_ip and tam2_port are passed through without any check, so a null second address or any
     * port value reaches native code. tam1_port must lie in 0..65535, so 65536 is rejected while 0
     * is accepted.
     */
    public static String generateTAAConfIntegrity(String zone_name, String tam1_ip, int tam1_port, 
                                                  String tam2_ip, int tam2_port, String taa_ip, String license_type) throws TNAuthException
    {
        String sTAAConfIntegrity = "";
        if(zone_name == null || zone_name.length() == 0 ||
           tam1_ip == null || tam1_ip.length() == 0 ||
           tam1_port < 0 || tam1_port > 65535 ||
           taa_ip == null || taa_ip.length() == 0 ||
           license_type == null || license_type.length() == 0)
        {
            throw new TNAuthException("generateTAAConfIntegrity Invalid input error.");            
        }

        try
        {
            sTAAConfIntegrity = JniLibrary.getInstance().generateTAAConfIntegrity(zone_name, tam1_ip, tam1_port, tam2_ip, tam2_port, taa_ip, license_type);
            return sTAAConfIntegrity;
        }
        catch (Exception e)
        {
            throw new TNAuthException(e.getMessage());
        }
    }
    
    /**
     * Only requires ip to be non-empty; its format is not checked in Java, so any text reaches the
     * native license generator.
     */
    public static String generateTAMlicense(String ip) throws TNAuthException
    {
        String sLicense = "";
        if(ip == null || ip.length() == 0)
        {
            throw new TNAuthException("generateTAMlicense Invalid input error.");            
        }
        
        try
        {
            sLicense = JniLibrary.getInstance().generateTAMLicense(ip);
            return sLicense;
        }
        catch (Exception e)
        {
            throw new TNAuthException(e.getMessage());
        }
    }
    
    /**
     * Ports need only be non-negative, with no upper bound, so 70000 passes here although the Conf
     * variants reject it. The error text is shared with generateTAMConfIntegrity and
     * generateTACtrlConfIntegrity, so the message alone doesn't show which method rejected the
     * input.
     */
    public static String generateTAMDbIntegrity(String tam_name, String tam_ip, int tam_port, int tam_adm_port, String tam_license) throws TNAuthException
    {
        String sTAMIntegrity = "";
        if(tam_name == null || tam_name.length() == 0 ||
           tam_ip == null || tam_ip.length() == 0 ||
           tam_port < 0 ||
           tam_adm_port < 0 ||           
           tam_license == null || tam_license.length() == 0)
        {
            throw new TNAuthException("generateTAIMntegrity Invalid input error.");            
        }
        
        try
        {
            sTAMIntegrity = JniLibrary.getInstance().generateTAMDbIntegrity(tam_name, tam_ip, tam_port, tam_adm_port, tam_license);
            return sTAMIntegrity;
        }
        catch (Exception e)
        {
            throw new TNAuthException(e.getMessage());
        }
    }
    
    /**
     * Every string, including db_pwd, must be non-empty and db_port must be in 0..65535; the
     * password goes to native code as a plain String.
     */
    public static String generateTAMConfIntegrity(String tam_name, String tam_ip, String comm_type, 
                                                  String db_type, String db_ip, int db_port,
                                                  String db_id, String db_pwd, String db_name) throws TNAuthException
    {
        String sTAMConfIntegrity = "";
        if(tam_name == null || tam_name.length() == 0 ||
           tam_ip == null || tam_ip.length() == 0 ||
           comm_type == null || comm_type.length() == 0 ||
           db_type == null || db_type.length() == 0 ||
           db_ip == null || db_ip.length() == 0 ||
           db_port < 0 || db_port > 65535 ||
           db_id == null || db_id.length() == 0 ||
           db_pwd == null || db_pwd.length() == 0 ||
           db_name == null || db_name.length() == 0)
        {
            throw new TNAuthException("generateTAIMntegrity Invalid input error.");            
        }
        
        try
        {
            sTAMConfIntegrity = JniLibrary.getInstance().generateTAMConfIntegrity(tam_name, tam_ip, comm_type, db_type, db_ip, db_port, db_id, db_pwd, db_name);
            return sTAMConfIntegrity;
        }
        catch (Exception e)
        {
            throw new TNAuthException(e.getMessage());
        }
    }    
    
    /**
     * Uses the same input rule as generateTAMlicense, but calls the TACtrl native generator.
     */
    public static String generateTACtrllicense(String ip) throws TNAuthException
    {
        String sLicense = "";
        if(ip == null || ip.length() == 0)
        {
            throw new TNAuthException("generateTACtrllicense Invalid input error.");            
        }
        
        try
        {
            sLicense = JniLibrary.getInstance().generateTACtrlLicense(ip);
            return sLicense;
        }
        catch (Exception e)
        {
            throw new TNAuthException(e.getMessage());
        }
    }
    
    /**
     * Validated exactly like generateTAMDbIntegrity, with ports only required to be non-negative,
     * but it calls the TACtrl native method and has its own error text.
     */
    public static String generateTACtrlDbIntegrity(String tam_name, String tam_ip, int tam_port, int tam_adm_port, String tam_license) throws TNAuthException
    {
        String sTACtrlIntegrity = "";
        if(tam_name == null || tam_name.length() == 0 ||
           tam_ip == null || tam_ip.length() == 0 ||
           tam_port < 0 ||
           tam_adm_port < 0 ||           
           tam_license == null || tam_license.length() == 0)
        {
            throw new TNAuthException("generateTACtrlDbIntegrity Invalid input error.");            
        }
        
        try
        {
            sTACtrlIntegrity = JniLibrary.getInstance().generateTACtrlDbIntegrity(tam_name, tam_ip, tam_port, tam_adm_port, tam_license);
            return sTACtrlIntegrity;
        }
        catch (Exception e)
        {
            throw new TNAuthException(e.getMessage());
        }
    }
       
    /**
     * Runs the same checks as generateTAMConfIntegrity, except for comm_type, which this variant
     * does not take.
     */
    public static String generateTACtrlConfIntegrity(String tam_name, String tam_ip, String db_type, 
                                                     String db_ip, int db_port,
                                                     String db_id, String db_pwd, String db_name) throws TNAuthException
    {
        String sTACtrlConfIntegrity = "";
        if(tam_name == null || tam_name.length() == 0 ||
           tam_ip == null || tam_ip.length() == 0 ||
           db_type == null || db_type.length() == 0 ||
           db_ip == null || db_ip.length() == 0 ||
           db_port < 0 || db_port > 65535 ||
           db_id == null || db_id.length() == 0 ||
           db_pwd == null || db_pwd.length() == 0 ||
           db_name == null || db_name.length() == 0)
        {
            throw new TNAuthException("generateTAIMntegrity Invalid input error.");            
        }
        
        try
        {
            sTACtrlConfIntegrity = JniLibrary.getInstance().generateTACtrlConfIntegrity(tam_name, tam_ip, db_type, db_ip, db_port, db_id, db_pwd, db_name);
            return sTACtrlConfIntegrity;
        }
        catch (Exception e)
        {
            throw new TNAuthException(e.getMessage());
        }
    }       
    
    /**
     * revision_no, pl_count and tpl_count must each be at least 1, so a zone with revision 0
     * throws instead of returning false. limit_url is not checked and may be null or empty. A
     * false result comes only from the native verification; bad input or a failed call throws
     * instead.
     */
    public static boolean verifyZoneIntegrity(String zone_name, int revision_no, int pl_count, int tpl_count, String limit_url, String integrity) throws TNAuthException {
        if(zone_name == null || zone_name.length() == 0 ||
           revision_no <= 0 || pl_count <= 0 || tpl_count <= 0 ||
           integrity == null || integrity.length() == 0)
        {
            throw new TNAuthException("verifyZoneIntegrity Invalid input error.");            
        }
        
        try
        {
            boolean bIntegrityRet = JniLibrary.getInstance().verifyZoneIntegrity(zone_name, revision_no, pl_count, tpl_count, limit_url, integrity);
            return bIntegrityRet;
        }
        catch (Exception e)
        {
            throw new TNAuthException(e.getMessage());
        } 
    }
    
    /**
     * Both key material and data must be non-empty, so encrypting an empty string throws rather
     * than producing output. The result is the native method's String exactly as returned.
     */
    public static String tasEncrypt(String skeyMaterial, String sData) throws TNAuthException {
    	String sEncData = "";
        if(skeyMaterial == null || skeyMaterial.length() == 0 ||
           sData == null || sData.length() == 0 )
        {
            throw new TNAuthException("tasEncrypt Invalid input error.");
        }
        
        try
        {
        	sEncData = JniLibrary.getInstance().tasSymmEncrypt(skeyMaterial, sData);
            return sEncData;
        }
        catch (Exception e)
        {
            throw new TNAuthException(e.getMessage());
        } 
    }
    
    /**
     * Applies the same non-empty checks as tasEncrypt, this time to sEncData.
     */
    public static String tasDecrypt(String skeyMaterial, String sEncData) throws TNAuthException {
    	String sDecData = "";
        if(skeyMaterial == null || skeyMaterial.length() == 0 ||
           sEncData == null || sEncData.length() == 0)
        {
            throw new TNAuthException("tasDecrypt Invalid input error.");
        }
        
        try
        {
        	sDecData = JniLibrary.getInstance().tasSymmDecrypt(skeyMaterial, sEncData);
            return sDecData;
        }
        catch (Exception e)
        {
            throw new TNAuthException(e.getMessage());           
        } 
    }
    
    /**
     * Only a null licInfo is rejected; its fields are not checked in Java, so empty strings or
     * zero counts go to the native request builder as they are.
     */
    public static String generateLicenseRequest(TNLicenseInfo licInfo) throws TNAuthException
    {
        if(licInfo == null)
        {
            throw new TNAuthException("generateLicenseRequest Invalid input error.");
        }

        try
        {
            String sLicenseReqMsg = JniLibrary.getInstance().generateLicenseReqMsg(licInfo);
            
            return sLicenseReqMsg;
        }
        catch (Exception e)
        {
            throw new TNAuthException(e.getMessage());
        }
    }
    
    /**
     * Rejects a null or empty response. The TNLicenseInfo comes straight from native code, and
     * this method adds no check of its fields and no null check on the result.
     */
    public static TNLicenseInfo verifyLicenseResponse(String sRespMsg) throws TNAuthException
    {
        if(sRespMsg == null || sRespMsg.length()==0)
        {
            throw new TNAuthException("verifyLicenseResponse Invalid input error.");
        }

        try
        {
            TNLicenseInfo licInfo = JniLibrary.getInstance().verifyLicenseRespMsg(sRespMsg);
            
            return licInfo;
        }
        catch (Exception e)
        {
            throw new TNAuthException(e.getMessage());
        }
    }        
    
    /**
     * allow_cnt may be 0 but not negative, unlike the counts in verifyZoneIntegrity, which must be
     * positive. The format of limit_period is not checked here.
     */
    public static boolean verifyTimeLicenseIntegrity(String zone_name, String allow_ip, int allow_cnt, String limit_period, String check_integrity) throws TNAuthException
    { 
        if(zone_name == null || zone_name.length() == 0 ||
           allow_ip == null || allow_ip.length() == 0 ||
           allow_cnt < 0 ||
           limit_period == null || limit_period.length() == 0 ||
           check_integrity == null || check_integrity.length() == 0)
        {
            throw new TNAuthException("verifyTimeLicenseIntegrity Invalid input error.");            
        }
        
        try
        {
        	boolean chk = JniLibrary.getInstance().verifyTimeLicenseIntegrity(zone_name, allow_ip, allow_cnt, limit_period, check_integrity);
            return chk;
        }
        catch (Exception e)
        {
            throw new TNAuthException(e.getMessage());           
        } 
    }
}
