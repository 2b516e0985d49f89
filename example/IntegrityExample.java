import evvifen.tas.except.TNAuthException;
import evvifen.tas.valid.Integrity;

/**
 * Prints, through Integrity, the TAM licence for an IP and a text encrypted and decrypted back.
 * Usage: IntegrityExample IP TEXT
 */
public class IntegrityExample {

    private static final String KEY_MATERIAL = "example key material";

    public static void main(String[] args)
    {
        // With no arguments the IP is empty, and generateTAMlicense rejects that with
        // TNAuthException, so nothing is printed before the catch below reports it.
        String ip = args.length > 0 ? args[0] : "";
        String text = args.length > 1 ? args[1] : "hello";
        try
        {
            System.out.println("TAM licence for " + ip + ": " + Integrity.generateTAMlicense(ip));
            String sEncData = Integrity.tasEncrypt(KEY_MATERIAL, text);
            System.out.println("encrypted: " + sEncData);
            System.out.println("decrypted: " + Integrity.tasDecrypt(KEY_MATERIAL, sEncData));
        }
        catch (TNAuthException e)
        {
            System.out.println("TNAuthException: " + e.getMessage());
        }
    }
}
