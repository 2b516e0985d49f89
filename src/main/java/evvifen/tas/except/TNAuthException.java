/*
 * Checked exception that Integrity throws for rejected input and for wrapped native failures.
 */
package evvifen.tas.except;

public class TNAuthException extends Exception {

    public TNAuthException()
    {
        super();
    }
    
    public TNAuthException(String msg)
    {
        super(msg);
    }
}
