/*
 * Loads the native JniTNAuthValid library once, during class initialisation, and exposes its
 * functions through a lazily created singleton. The static block resolves a home directory, builds
 * the instance through getInstance, and passes that directory to native init. The loaded flag
 * records whether this succeeded. Callers must go through getInstance, which returns null once
 * loading has failed; every method apart from getInstance and getVersion is a native call into
 * that library.
 */
package evvifen.tas.jni;

import evvifen.tas.valid.TNLicenseInfo;

public final class JniLibrary {
    	
	/**
	 * This is a fixed Java constant, not read from the native library, and it is an instance
	 * field, so getVersion needs an instance.
	 */
	private final String TAS_JNI_Version = "1.0.0";
	private static JniLibrary     instance;
	/**
	 * Starts true so that getInstance can create the instance while the static block runs; any
	 * failure sets it false, after which getInstance keeps returning null even if an instance was
	 * already built.
	 */
	private static boolean        loaded = true;

	// Loads the native library and initialises it with the EvviFen home directory
	// (evvifen.home, falling back to user.home).
	static {
		try {
			// Throws UnsatisfiedLinkError for a missing library, which the catch below reports.
			System.loadLibrary("JniTNAuthValid");
			String userhome = System.getProperty("evvifen.home");
			if(userhome == null || userhome.length() == 0)
			{
				userhome = System.getProperty("user.home"); 
				
				if(userhome == null || userhome.length() == 0)
				{
					System.out.println("\n>>>>>>>>>>>>>>>>>>>>>>>>>>> TAS License >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
					System.out.println(" evvifen.tas.jni.JniLibrary. ");
					System.out.println(" EvviFen can't find system property. (user.home or evvifen.home) ");
					System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<<<< TAS License <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\n");
					
					// With no home directory, getInstance below returns null, so the init call
					// throws a NullPointerException and the catch prints a second report, this
					// time about a load failure.
					loaded = false;
				}
			}
			// Creates the singleton during class initialisation and hands it the resolved home
			// directory.
			JniLibrary.getInstance().init(userhome);
		} catch (Exception | UnsatisfiedLinkError e) {
			loaded = false;
			System.out.println("\n>>>>>>>>>>>>>>>>>>>>>>>>>>> TAS License >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			System.out.println(" evvifen.tas.jni.JniLibrary.");
			System.out.println(" Exception >> Failure loading library!! ");
			System.out.println(e.getMessage());
			System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<<<< TAS License <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\n");
		}	
	}

	public native int init(String home);
	public native String generateTAAIntegrity(String zone_name, String taa_ip, String taa_hostname,
	                                          String timestamp, int license_type, String license_value);
	
	/**
	 * license_type is a String here, while generateTAAIntegrity takes it as an int.
	 */
	public native String generateTAAConfIntegrity(String zone_name, String tam1_ip, int tam1_port,
                                                  String tam2_ip, int tam2_port, String taa_ip, String license_type);
	
	public native String generateTAMLicense(String ip);
	public native String generateTAMDbIntegrity(String tam_name, String tam_ip, int tam_port,
                                                int tam_adm_port, String tam_license);

	public native String generateTAMConfIntegrity(String tam_name, String tam_ip, String comm_type,
                                                  String db_type, String db_ip, int db_port, String db_id,
                                                  String db_pwd, String db_name);
	
    public native String generateTACtrlLicense(String ip);
    public native String generateTACtrlDbIntegrity(String tam_name, String tam_ip, int tam_port,
                                                   int tam_adm_port, String tam_license);
    
    public native String generateTACtrlConfIntegrity(String tam_name, String tam_ip, String db_type,
                                                     String db_ip, int db_port, String db_id,
                                                     String db_pwd, String db_name);
    
    public native boolean verifyZoneIntegrity(String zone_name, int revision_no, int pl_count, int tpl_count, String limit_url, String integrity);
	
    public native String tasSymmEncrypt(String skeyMaterial, String sData);
	public native String tasSymmDecrypt(String skeyMaterial, String sEncData);

	public native String generateLicenseReqMsg(TNLicenseInfo licInfo);
	public native TNLicenseInfo verifyLicenseRespMsg(String sRespMsg);

	public native boolean verifyTimeLicenseIntegrity(String zone_name, String allow_ip, int allow_cnt, String limit_period, String sIntegrity);

	public String getVersion() {
		return TAS_JNI_Version;
	}

	// Returns null when no home directory could be determined at load time.
	public static synchronized JniLibrary getInstance() {
		// loaded is also cleared when System.loadLibrary fails or init throws, so null covers
		// those cases as well as a missing home directory.
		if(loaded == false)
		{
			return null;
		}
		
		// Because the method is synchronized, this lazy creation happens only once across threads.
		if (instance == null) {
			instance = new JniLibrary();
		}

		return instance;
	}
}
