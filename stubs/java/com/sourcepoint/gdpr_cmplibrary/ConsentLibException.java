// Stand-in for Sourcepoint's GDPR consent library: com.sourcepoint.gdpr_cmplibrary.ConsentLibException.
package com.sourcepoint.gdpr_cmplibrary;

public class ConsentLibException extends Exception {
    public ConsentLibException(String message) {
        super(message);
    }
}
