/*
 * Unchecked exception for utility code; each of its four constructors only passes an optional
 * message and cause to the RuntimeException constructor with the same arguments.
 */
package ch.dorlavo.performanceapplet.fx.util;

public class UtilityRuntimeException extends RuntimeException{

    private static final long serialVersionUID = 4650970007050259557L;
    
    public UtilityRuntimeException() {
        super();
    }

    public UtilityRuntimeException( String message ) {
        super( message );
    }

    public UtilityRuntimeException( Throwable throwable ) {
        super( throwable );
    }

    public UtilityRuntimeException( String message, Throwable throwable )
        {
        super( message, throwable );
        }


}
