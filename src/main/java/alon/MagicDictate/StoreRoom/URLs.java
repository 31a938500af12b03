/*
 * Builds every API endpoint from one domain: API is DOMAIN plus "/api/", and each constant adds
 * its path, so changing the domain property moves all of them together. The values are fixed when
 * the class first loads, so the property must be set before any URL is used. UPLOADED_FILES points
 * outside the API, at DOMAIN plus "/uploads/" followed by the file name.
 */
package alon.MagicDictate.StoreRoom;

public class URLs {
    // The server's address comes from the system property "magicdictate.domain"; by default it is
    // this machine.
    public static final String DOMAIN = System.getProperty("magicdictate.domain", "http://localhost:8790");
    /**
     * API ends in "/", so each endpoint name is appended directly.
     */
    private static final String API = DOMAIN + "/api/";

    public static final String CREATE_ACCOUNT = API + "create-account";
    public static final String ACCESS_ACCOUNT = API + "access-account";
    public static final String GMAIL_LOGIN = API + "gmail-login";
    public static final String RESEND_EMAIL = API + "resend-email";
    public static final String VERIFY_EMAIL = API + "verify-email";
    public static final String RESEND_PASSWORD = API + "resend-password";
    public static final String AMOUNT_FOR_MINUTE = API + "amount-for-minute";
    public static final String VERIFY_PAYPAL_PAYMENT = API + "verify-paypal-payment";
    public static final String UPLOAD_FILE = API + "upload-file";
    public static final String LOAD_RECORDED_FILES = API + "load-recorded-files";
    public static final String CHANGE_NAME = API + "change-name";
    public static final String DELETE_RECORDED_FILE = API + "delete-recorded-file";
    public static final String TRANSCRIBE_FILE = API + "transcribe-file";
    public static final String LOAD_TRANSCRIBE_DATA = API + "load-transcribe-data";
    public static final String CHANGE_NAME_TRANSCRIBE = API + "change-name-transcribe";
    public static final String DELETE_TRANSCRIBED_RECORD = API + "delete-transcribed-record";
    public static final String TOKEN_URL = API + "token";

    public static String UPLOADED_FILES(String fileName) {
        // The file name is appended as given, without URL encoding.
        return DOMAIN + "/uploads/" + fileName;
    }
}
