/*
 * Holds the web-service endpoint addresses and the request settings shared by the HTTP code. Most
 * endpoints are built by appending a service name to BASE_URL, so changing that one base moves all
 * of them together. Some endpoints sit on other hosts and are not affected by BASE_URL. These
 * hosts are the address lookup, the image folder, the Python service, notifications and payments.
 */
package com.quatatro.nayan.webservice;

public class RequestURL {

    /**
     * The trailing slash is needed because service names are appended with no separator. For
     * example, GET_VIDEO becomes BASE_URL followed by getNextViolationVideoForSpecialist. Dropping
     * the slash would join "service" and the name into one path segment.
     */
    public static final String BASE_URL = "https://app.example:8443/VairdoServer/rest/service/";
    public static final String CHALLAN_IMAGE_BASE_URL = "https://cam.app.example/challan_tutorials/";
    public static final String GET_SPECIALIST_DETAILS = BASE_URL + "getSpecialistDetails";
    public static final String GET_VIDEO = BASE_URL + "getNextViolationVideoForSpecialist";
    public static final String SUBMIT_CHALLAN = BASE_URL + "submitChallan";
    /**
     * This is a separate host, not derived from BASE_URL.
     */
    public static final String PYTHON_API = "https://inference.example/";
    public static final String PROFILE_DETAILS = BASE_URL + "getProfileDetails";
    public static final String GET_DAILY_VIOLATIONS = BASE_URL + "getDailyViolations";
    public static final String GET_WEEKLY_DETAILS = BASE_URL + "getWeeklyEarningForUser";
    public static final String LOGIN = BASE_URL + "loginSpecialist";
    public static final String SYNC_SUBSCRIPTION = BASE_URL + "setUserSubscription";
    public static final String LOG_USER_SESSION = BASE_URL + "logSpecialistSession";
    public static final String GENERATE_OTP = BASE_URL + "generateOTP";
    public static final String VERIFY_OTP = BASE_URL + "verifyOTP";
    public static final String GENERATE_OTP_FROM_EMAIL = BASE_URL + "generateOTPFromEmail";
    public static final String VERIFY_OTP_FROM_EMAIL = BASE_URL + "verifyOTPFromEmail";
    public static final String CHECK_EMAIL = BASE_URL + "checkEmail";
    public static final String RESET_PASSWORD = BASE_URL + "resetPassword";
    public static final String RECOGNIZE_NUMBER_PLATE = BASE_URL + "recognizeNumberPlate";
    public static final String REGISTER = BASE_URL + "registerUser";
    public static final String REPORT_VIOLATION = BASE_URL + "reportViolation";
    public static final String UPLOAD_FILE = BASE_URL + "uploadAppRecordingDump";
    public static final String GET_RATING = BASE_URL + "getOverallRating";
    /**
     * The address ends in the latlon= query key, so callers append the coordinate value directly
     * to this string.
     */
    public static final String FETCH_ADDRESS = "https://cam.app.example/getAddress.php?latlon=";
    public static final String GET_NP_SUGGESTION = BASE_URL + "getNPSuggestion";
    public static final String SUBMIT_VIDEO = BASE_URL + "submitVideo";
    public static final String UTF = "UTF-8";
    public static final String CONTENT_TYPE = "CONTENT_TYPE";
    public static final String APPLICATION_JSON = "application/json";
    public static final String APPLICATION_URL_ENCODE = "application/x-www-form-urlencoded";
    /**
     * These four are not final, unlike the constants around them, so code can reassign them at
     * runtime.
     */
    public static String POST = "POST";
    public static String GET = "GET";
    public static String PUT = "PUT";
    public static String DELETE = "DELETE";
    public static final int CONNECTION_TIME_OUT = 5000;
    /**
     * The address ends in "?" so that query parameters can be appended straight after it.
     */
    public static final String SEND_NOTIFICATION = "https://us-central1-YOUR_FIREBASE_PROJECT_ID.cloudfunctions.net/sendNotificationToAll?";

    /**
     * The payment endpoints share their own host, so changing BASE_URL leaves these four
     * unchanged.
     */
    public static final String GET_PAYTM_PAYLOAD = "https://app.example/api/payment/processPayment";
    public static final String UPDATE_TRANSACTION_STATUS_PAYTM = "https://app.example/api/payment/paymentStatus";
    public static final String UPDATE_TRANSACTION_STATUS_RAZORPAY = "https://app.example/api/payment/updateTransaction";
    public static final String PAYMENT_VERIFICATION = "https://app.example/api/payment/verifyTransaction";
}
