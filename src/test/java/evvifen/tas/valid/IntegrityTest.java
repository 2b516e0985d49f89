/*
 * Tests the static generators, verifiers and cipher of Integrity under JUnit 4, calling each
 * method directly with literal arguments and sharing no state between tests. Generator tests check
 * determinism: the same arguments give the same string, and changing one argument changes it.
 * Verifier tests only check that made-up integrity values are refused. The encryption tests check
 * a round trip with matching key material and a throw with other key material. One test fixes
 * which inputs must raise TNAuthException.
 */
package evvifen.tas.valid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import evvifen.tas.except.TNAuthException;

public class IntegrityTest {

    @Test
    public void taaIntegrityRepeatsAndChangesWithAnArgument() throws TNAuthException
    {
        // Between this call and the third one only the fifth argument changes, from 1 to 2. So
        // assertEquals shows no randomness or clock enters the result, and assertNotEquals shows
        // that argument feeds it.
        String value = Integrity.generateTAAIntegrity("zone", "127.0.0.1", "taa", "20261212", 1, "value");
        assertEquals(value, Integrity.generateTAAIntegrity("zone", "127.0.0.1", "taa", "20261212", 1, "value"));
        assertNotEquals(value, Integrity.generateTAAIntegrity("zone", "127.0.0.1", "taa", "20261212", 2, "value"));
    }

    @Test
    public void taaConfIntegrityRepeatsAndChangesWithAnArgument() throws TNAuthException
    {
        // Same pattern as above; the argument that changes is the second port, 9001 to 9002.
        String value = Integrity.generateTAAConfIntegrity("zone", "127.0.0.1", 9000, "127.0.0.2", 9001, "127.0.0.3", "time");
        assertEquals(value, Integrity.generateTAAConfIntegrity("zone", "127.0.0.1", 9000, "127.0.0.2", 9001, "127.0.0.3", "time"));
        assertNotEquals(value, Integrity.generateTAAConfIntegrity("zone", "127.0.0.1", 9000, "127.0.0.2", 9002, "127.0.0.3", "time"));
    }

    @Test
    public void tamLicenseRepeatsAndChangesWithTheIp() throws TNAuthException
    {
        // Only the IP varies here, so the licence depends on the IP and on nothing that changes
        // between calls.
        String license = Integrity.generateTAMlicense("127.0.0.1");
        assertEquals(license, Integrity.generateTAMlicense("127.0.0.1"));
        assertNotEquals(license, Integrity.generateTAMlicense("127.0.0.2"));
    }

    @Test
    public void tactrlLicenseDiffersFromTheTamLicense() throws TNAuthException
    {
        // For the same IP the two licence generators must give different strings, so at least one
        // of them mixes in more than the IP.
        assertNotEquals(Integrity.generateTAMlicense("127.0.0.1"), Integrity.generateTACtrllicense("127.0.0.1"));
    }

    @Test
    public void tamDbAndConfIntegrityRepeatAndChangeWithAnArgument() throws TNAuthException
    {
        String db = Integrity.generateTAMDbIntegrity("tam", "127.0.0.1", 9000, 9001, "license");
        assertEquals(db, Integrity.generateTAMDbIntegrity("tam", "127.0.0.1", 9000, 9001, "license"));
        // The second port changes from 9001 to 9002.
        assertNotEquals(db, Integrity.generateTAMDbIntegrity("tam", "127.0.0.1", 9000, 9002, "license"));

        String conf = Integrity.generateTAMConfIntegrity("tam", "127.0.0.1", "tcp", "pg", "127.0.0.2", 5432, "id", "pwd", "db");
        assertEquals(conf, Integrity.generateTAMConfIntegrity("tam", "127.0.0.1", "tcp", "pg", "127.0.0.2", 5432, "id", "pwd", "db"));
        // Only the password changes, from pwd to pwd2, so the password is part of what the
        // integrity covers.
        assertNotEquals(conf, Integrity.generateTAMConfIntegrity("tam", "127.0.0.1", "tcp", "pg", "127.0.0.2", 5432, "id", "pwd2", "db"));
    }

    @Test
    public void tactrlDbAndConfIntegrityRepeatAndChangeWithAnArgument() throws TNAuthException
    {
        String db = Integrity.generateTACtrlDbIntegrity("ctrl", "127.0.0.1", 9000, 9001, "license");
        assertEquals(db, Integrity.generateTACtrlDbIntegrity("ctrl", "127.0.0.1", 9000, 9001, "license"));
        // Here the changed argument is the last one, license to license2, rather than a port.
        assertNotEquals(db, Integrity.generateTACtrlDbIntegrity("ctrl", "127.0.0.1", 9000, 9001, "license2"));

        String conf = Integrity.generateTACtrlConfIntegrity("ctrl", "127.0.0.1", "pg", "127.0.0.2", 5432, "id", "pwd", "db");
        assertEquals(conf, Integrity.generateTACtrlConfIntegrity("ctrl", "127.0.0.1", "pg", "127.0.0.2", 5432, "id", "pwd", "db"));
        // The database port changes from 5432 to 5433.
        assertNotEquals(conf, Integrity.generateTACtrlConfIntegrity("ctrl", "127.0.0.1", "pg", "127.0.0.2", 5433, "id", "pwd", "db"));
    }

    @Test
    public void zoneIntegrityRefusesAMadeUpValue() throws TNAuthException
    {
        // Only rejection is tested here; no test builds a value that would verify as true.
        assertFalse(Integrity.verifyZoneIntegrity("zone", 1, 1, 1, "http://localhost/", "made-up"));
    }

    @Test
    public void timeLicenseIntegrityRefusesAMadeUpValue() throws TNAuthException
    {
        assertFalse(Integrity.verifyTimeLicenseIntegrity("zone", "127.0.0.1", 0, "20261212-20271212", "made-up"));
    }

    @Test
    public void decryptGivesBackTheEncryptedText() throws TNAuthException
    {
        String sEncData = Integrity.tasEncrypt("key material", "secret text");
        // The ciphertext must differ from the plain text, and decrypting with the same key
        // material must restore it exactly.
        assertNotEquals("secret text", sEncData);
        assertEquals("secret text", Integrity.tasDecrypt("key material", sEncData));
    }

    @Test
    public void licenseRequestCarriesTheFieldsInOrder() throws TNAuthException
    {
        String request = Integrity.generateLicenseRequest(licenseInfo());
        // The request must be the twelve fields set in licenseInfo, joined by '|' in that order
        // and with sIntegrity as field twelve. It must end with a thirteenth field of exactly 64
        // lowercase hex digits. Passing request as the failure message shows the actual string
        // when the match fails.
        assertTrue(request, request.matches("zone\\|time\\|20261212\\|1\\|2\\|3\\|http://a/\\|4\\|5\\|6\\|http://b/\\|integrity\\|[0-9a-f]{64}"));
    }

    @Test
    public void licenseResponseRefusesARequestAndAMalformedMessage() throws TNAuthException
    {
        // Both inputs are non-empty but wrong: a request fed back as a response, and a three-field
        // string. For these the method must return null rather than throw, unlike the empty string
        // further down, which must throw.
        assertNull(Integrity.verifyLicenseResponse(Integrity.generateLicenseRequest(licenseInfo())));
        assertNull(Integrity.verifyLicenseResponse("not|a|response"));
    }

    @Test
    public void invalidInputThrows()
    {
        // Each call breaks at least one input rule, such as a port of -1, 65536 or 70000, a null
        // or empty string, or a zero or negative number. Only the exception type is checked,
        // except for tasDecrypt, whose exact message is fixed.
        assertThrows(TNAuthException.class, () -> Integrity.generateTAAIntegrity("zone", "127.0.0.1", "taa", "20261212", 0, "value"));
        assertThrows(TNAuthException.class, () -> Integrity.generateTAAConfIntegrity("zone", "127.0.0.1", 65536, null, 0, "127.0.0.3", "time"));
        assertThrows(TNAuthException.class, () -> Integrity.generateTAMlicense(""));
        assertThrows(TNAuthException.class, () -> Integrity.generateTAMDbIntegrity("tam", "127.0.0.1", -1, 9001, "license"));
        assertThrows(TNAuthException.class, () -> Integrity.generateTAMConfIntegrity("tam", "127.0.0.1", "tcp", "pg", "127.0.0.2", 5432, "id", null, "db"));
        assertThrows(TNAuthException.class, () -> Integrity.generateTACtrllicense(null));
        assertThrows(TNAuthException.class, () -> Integrity.generateTACtrlDbIntegrity("ctrl", "", 9000, 9001, "license"));
        assertThrows(TNAuthException.class, () -> Integrity.generateTACtrlConfIntegrity("ctrl", "127.0.0.1", "pg", "127.0.0.2", 70000, "id", "pwd", "db"));
        assertThrows(TNAuthException.class, () -> Integrity.verifyZoneIntegrity("zone", 0, 1, 1, null, "integrity"));
        assertThrows(TNAuthException.class, () -> Integrity.verifyTimeLicenseIntegrity("zone", "127.0.0.1", -1, "period", "integrity"));
        assertThrows(TNAuthException.class, () -> Integrity.tasEncrypt("key material", ""));
        assertEquals("tasDecrypt Invalid input error.", assertThrows(TNAuthException.class, () -> Integrity.tasDecrypt("", "data")).getMessage());
        assertThrows(TNAuthException.class, () -> Integrity.generateLicenseRequest(null));
        assertThrows(TNAuthException.class, () -> Integrity.verifyLicenseResponse(""));
    }

    @Test
    public void decryptWithOtherKeyMaterialThrows() throws TNAuthException
    {
        String sEncData = Integrity.tasEncrypt("key material", "secret text");
        // Wrong key material must raise TNAuthException rather than return garbled text.
        assertThrows(TNAuthException.class, () -> Integrity.tasDecrypt("other key material", sEncData));
    }

    private static TNLicenseInfo licenseInfo()
    {
        // A new object is built on each call, so no test can change the fields another test sees.
        TNLicenseInfo info = new TNLicenseInfo();
        info.sZoneName = "zone";
        info.sType = "time";
        info.sTimeStamp = "20261212";
        info.unAsisRevNo = 1;
        info.unAsisStaticCnt = 2;
        info.unAsisDynamicCnt = 3;
        info.sAsisLimitUrl = "http://a/";
        info.unTobeRevNo = 4;
        info.unTobeStaticCnt = 5;
        info.unTobeDynamicCnt = 6;
        info.sTobeLimitUrl = "http://b/";
        info.sIntegrity = "integrity";
        return info;
    }
}
