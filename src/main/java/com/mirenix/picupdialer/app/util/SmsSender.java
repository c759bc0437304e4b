/*
 * Normalizes phone numbers and posts them to an SMS gateway over HTTP. sendPostRequest reads the
 * SIM country from the telephony service and passes each number to parseNumber. parseNumber checks
 * the number with validPhoneNumber, strips separators and swaps a leading 0 for the SIM country's
 * dialling prefix taken from the static map. The numbers are then sent as one JSON array in a
 * single form field. parseNumberToCallLog runs the other way and turns the SIM country's prefix
 * back into a leading 0. The context given to the constructor lives in a static field that every
 * instance and the static helpers' error logging share.
 */
package com.mirenix.picupdialer.app.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import com.mirenix.picupdialer.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SmsSender {

    public static final String TAG = SmsSender.class.getSimpleName();
    // The gateway's address; the system property "picup.sms", when set, overrides it.
    private static final String API_URL = System.getProperty("picup.sms", "https://sms-gateway.example/sms/Send");
    /**
     * Name of the single form field whose value is the JSON array of numbers built by
     * sendPostRequest.
     */
    private static final String API_DATA = "data";
    /**
     * Static, so each new SmsSender replaces the context for every instance. The catch blocks of
     * the static parse methods log through this field, not through their own context argument.
     */
    private static Context mContext;

    /**
     * Maps upper-case two-letter ISO country codes to dialling prefixes that start with +; keys
     * are matched against the upper-cased SIM country. It is filled once in the static block below
     * and only read afterwards.
     */
    private static Map<String, String> m_CountryCodeMap = new HashMap<String, String>();

    static {
        // Some values carry a hyphen, such as +1-268, and parseNumber prepends them without
        // further cleaning, so an AG SIM turns 0123456 into +1-268123456. A key put twice, as AZ,
        // CY, MD and SO are, keeps only its later value, so AZ yields +994.
        m_CountryCodeMap.put("AC", "+247");
        m_CountryCodeMap.put("AD", "+376");
        m_CountryCodeMap.put("AE", "+971");
        m_CountryCodeMap.put("AF", "+93");
        m_CountryCodeMap.put("AG", "+1-268");
        m_CountryCodeMap.put("AI", "+1-264");
        m_CountryCodeMap.put("AL", "+355");
        m_CountryCodeMap.put("AM", "+374");
        m_CountryCodeMap.put("AN", "+599");
        m_CountryCodeMap.put("AO", "+244");
        m_CountryCodeMap.put("AR", "+54");
        m_CountryCodeMap.put("AS", "+1-684");
        m_CountryCodeMap.put("AT", "+43");
        m_CountryCodeMap.put("AU", "+61");
        m_CountryCodeMap.put("AW", "+297");
        m_CountryCodeMap.put("AX", "+358-18");
        m_CountryCodeMap.put("AZ", "+374-97");
        m_CountryCodeMap.put("AZ", "+994");
        m_CountryCodeMap.put("BA", "+387");
        m_CountryCodeMap.put("BB", "+1-246");
        m_CountryCodeMap.put("BD", "+880");
        m_CountryCodeMap.put("BE", "+32");
        m_CountryCodeMap.put("BF", "+226");
        m_CountryCodeMap.put("BG", "+359");
        m_CountryCodeMap.put("BH", "+973");
        m_CountryCodeMap.put("BI", "+257");
        m_CountryCodeMap.put("BJ", "+229");
        m_CountryCodeMap.put("BM", "+1-441");
        m_CountryCodeMap.put("BN", "+673");
        m_CountryCodeMap.put("BO", "+591");
        m_CountryCodeMap.put("BR", "+55");
        m_CountryCodeMap.put("BS", "+1-242");
        m_CountryCodeMap.put("BT", "+975");
        m_CountryCodeMap.put("BW", "+267");
        m_CountryCodeMap.put("BY", "+375");
        m_CountryCodeMap.put("BZ", "+501");
        m_CountryCodeMap.put("CA", "+1");
        m_CountryCodeMap.put("CC", "+61");
        m_CountryCodeMap.put("CD", "+243");
        m_CountryCodeMap.put("CF", "+236");
        m_CountryCodeMap.put("CG", "+242");
        m_CountryCodeMap.put("CH", "+41");
        m_CountryCodeMap.put("CI", "+225");
        m_CountryCodeMap.put("CK", "+682");
        m_CountryCodeMap.put("CL", "+56");
        m_CountryCodeMap.put("CM", "+237");
        m_CountryCodeMap.put("CN", "+86");
        m_CountryCodeMap.put("CO", "+57");
        m_CountryCodeMap.put("CR", "+506");
        m_CountryCodeMap.put("CS", "+381");
        m_CountryCodeMap.put("CU", "+53");
        m_CountryCodeMap.put("CV", "+238");
        m_CountryCodeMap.put("CX", "+61");
        m_CountryCodeMap.put("CY", "+90-392");
        m_CountryCodeMap.put("CY", "+357");
        m_CountryCodeMap.put("CZ", "+420");
        m_CountryCodeMap.put("DE", "+49");
        m_CountryCodeMap.put("DJ", "+253");
        m_CountryCodeMap.put("DK", "+45");
        m_CountryCodeMap.put("DM", "+1-767");
        m_CountryCodeMap.put("DO", "+1-809");
        m_CountryCodeMap.put("DZ", "+213");
        m_CountryCodeMap.put("EC", "+593");
        m_CountryCodeMap.put("EE", "+372");
        m_CountryCodeMap.put("EG", "+20");
        m_CountryCodeMap.put("EH", "+212");
        m_CountryCodeMap.put("ER", "+291");
        m_CountryCodeMap.put("ES", "+34");
        m_CountryCodeMap.put("ET", "+251");
        m_CountryCodeMap.put("FI", "+358");
        m_CountryCodeMap.put("FJ", "+679");
        m_CountryCodeMap.put("FK", "+500");
        m_CountryCodeMap.put("FM", "+691");
        m_CountryCodeMap.put("FO", "+298");
        m_CountryCodeMap.put("FR", "+33");
        m_CountryCodeMap.put("GA", "+241");
        m_CountryCodeMap.put("GB", "+44");
        m_CountryCodeMap.put("GD", "+1-473");
        m_CountryCodeMap.put("GE", "+995");
        m_CountryCodeMap.put("GF", "+594");
        m_CountryCodeMap.put("GG", "+44");
        m_CountryCodeMap.put("GH", "+233");
        m_CountryCodeMap.put("GI", "+350");
        m_CountryCodeMap.put("GL", "+299");
        m_CountryCodeMap.put("GM", "+220");
        m_CountryCodeMap.put("GN", "+224");
        m_CountryCodeMap.put("GP", "+590");
        m_CountryCodeMap.put("GQ", "+240");
        m_CountryCodeMap.put("GR", "+30");
        m_CountryCodeMap.put("GT", "+502");
        m_CountryCodeMap.put("GU", "+1-671");
        m_CountryCodeMap.put("GW", "+245");
        m_CountryCodeMap.put("GY", "+592");
        m_CountryCodeMap.put("HK", "+852");
        m_CountryCodeMap.put("HN", "+504");
        m_CountryCodeMap.put("HR", "+385");
        m_CountryCodeMap.put("HT", "+509");
        m_CountryCodeMap.put("HU", "+36");
        m_CountryCodeMap.put("ID", "+62");
        m_CountryCodeMap.put("IE", "+353");
        m_CountryCodeMap.put("IL", "+972");
        m_CountryCodeMap.put("IM", "+44");
        m_CountryCodeMap.put("IN", "+91");
        m_CountryCodeMap.put("IO", "+246");
        m_CountryCodeMap.put("IQ", "+964");
        m_CountryCodeMap.put("IR", "+98");
        m_CountryCodeMap.put("IS", "+354");
        m_CountryCodeMap.put("IT", "+39");
        m_CountryCodeMap.put("JE", "+44");
        m_CountryCodeMap.put("JM", "+1-876");
        m_CountryCodeMap.put("JO", "+962");
        m_CountryCodeMap.put("JP", "+81");
        m_CountryCodeMap.put("KE", "+254");
        m_CountryCodeMap.put("KG", "+996");
        m_CountryCodeMap.put("KH", "+855");
        m_CountryCodeMap.put("KI", "+686");
        m_CountryCodeMap.put("KM", "+269");
        m_CountryCodeMap.put("KN", "+1-869");
        m_CountryCodeMap.put("KP", "+850");
        m_CountryCodeMap.put("KR", "+82");
        m_CountryCodeMap.put("KW", "+965");
        m_CountryCodeMap.put("KY", "+1-345");
        m_CountryCodeMap.put("KZ", "+7");
        m_CountryCodeMap.put("LA", "+856");
        m_CountryCodeMap.put("LB", "+961");
        m_CountryCodeMap.put("LC", "+1-758");
        m_CountryCodeMap.put("LI", "+423");
        m_CountryCodeMap.put("LK", "+94");
        m_CountryCodeMap.put("LR", "+231");
        m_CountryCodeMap.put("LS", "+266");
        m_CountryCodeMap.put("LT", "+370");
        m_CountryCodeMap.put("LU", "+352");
        m_CountryCodeMap.put("LV", "+371");
        m_CountryCodeMap.put("LY", "+218");
        m_CountryCodeMap.put("MA", "+212");
        m_CountryCodeMap.put("MC", "+377");
        m_CountryCodeMap.put("MD", "+373-533");
        m_CountryCodeMap.put("MD", "+373");
        m_CountryCodeMap.put("ME", "+382");
        m_CountryCodeMap.put("MG", "+261");
        m_CountryCodeMap.put("MH", "+692");
        m_CountryCodeMap.put("MK", "+389");
        m_CountryCodeMap.put("ML", "+223");
        m_CountryCodeMap.put("MM", "+95");
        m_CountryCodeMap.put("MN", "+976");
        m_CountryCodeMap.put("MO", "+853");
        m_CountryCodeMap.put("MP", "+1-670");
        m_CountryCodeMap.put("MQ", "+596");
        m_CountryCodeMap.put("MR", "+222");
        m_CountryCodeMap.put("MS", "+1-664");
        m_CountryCodeMap.put("MT", "+356");
        m_CountryCodeMap.put("MU", "+230");
        m_CountryCodeMap.put("MV", "+960");
        m_CountryCodeMap.put("MW", "+265");
        m_CountryCodeMap.put("MX", "+52");
        m_CountryCodeMap.put("MY", "+60");
        m_CountryCodeMap.put("MZ", "+258");
        m_CountryCodeMap.put("NA", "+264");
        m_CountryCodeMap.put("NC", "+687");
        m_CountryCodeMap.put("NE", "+227");
        m_CountryCodeMap.put("NF", "+672");
        m_CountryCodeMap.put("NG", "+234");
        m_CountryCodeMap.put("NI", "+505");
        m_CountryCodeMap.put("NL", "+31");
        m_CountryCodeMap.put("NO", "+47");
        m_CountryCodeMap.put("NP", "+977");
        m_CountryCodeMap.put("NR", "+674");
        m_CountryCodeMap.put("NU", "+683");
        m_CountryCodeMap.put("NZ", "+64");
        m_CountryCodeMap.put("OM", "+968");
        m_CountryCodeMap.put("PA", "+507");
        m_CountryCodeMap.put("PE", "+51");
        m_CountryCodeMap.put("PF", "+689");
        m_CountryCodeMap.put("PG", "+675");
        m_CountryCodeMap.put("PH", "+63");
        m_CountryCodeMap.put("PK", "+92");
        m_CountryCodeMap.put("PL", "+48");
        m_CountryCodeMap.put("PM", "+508");
        m_CountryCodeMap.put("PR", "+1-787");
        m_CountryCodeMap.put("PS", "+970");
        m_CountryCodeMap.put("PT", "+351");
        m_CountryCodeMap.put("PW", "+680");
        m_CountryCodeMap.put("PY", "+595");
        m_CountryCodeMap.put("QA", "+974");
        m_CountryCodeMap.put("RE", "+262");
        m_CountryCodeMap.put("RO", "+40");
        m_CountryCodeMap.put("RS", "+381");
        m_CountryCodeMap.put("RU", "+7");
        m_CountryCodeMap.put("RW", "+250");
        m_CountryCodeMap.put("SA", "+966");
        m_CountryCodeMap.put("SB", "+677");
        m_CountryCodeMap.put("SC", "+248");
        m_CountryCodeMap.put("SD", "+249");
        m_CountryCodeMap.put("SE", "+46");
        m_CountryCodeMap.put("SG", "+65");
        m_CountryCodeMap.put("SH", "+290");
        m_CountryCodeMap.put("SI", "+386");
        m_CountryCodeMap.put("SJ", "+47");
        m_CountryCodeMap.put("SK", "+421");
        m_CountryCodeMap.put("SL", "+232");
        m_CountryCodeMap.put("SM", "+378");
        m_CountryCodeMap.put("SN", "+221");
        m_CountryCodeMap.put("SO", "+252");
        m_CountryCodeMap.put("SO", "+252");
        m_CountryCodeMap.put("SR", "+597");
        m_CountryCodeMap.put("ST", "+239");
        m_CountryCodeMap.put("SV", "+503");
        m_CountryCodeMap.put("SY", "+963");
        m_CountryCodeMap.put("SZ", "+268");
        m_CountryCodeMap.put("TA", "+290");
        m_CountryCodeMap.put("TC", "+1-649");
        m_CountryCodeMap.put("TD", "+235");
        m_CountryCodeMap.put("TG", "+228");
        m_CountryCodeMap.put("TH", "+66");
        m_CountryCodeMap.put("TJ", "+992");
        m_CountryCodeMap.put("TK", "+690");
        m_CountryCodeMap.put("TL", "+670");
        m_CountryCodeMap.put("TM", "+993");
        m_CountryCodeMap.put("TN", "+216");
        m_CountryCodeMap.put("TO", "+676");
        m_CountryCodeMap.put("TR", "+90");
        m_CountryCodeMap.put("TT", "+1-868");
        m_CountryCodeMap.put("TV", "+688");
        m_CountryCodeMap.put("TW", "+886");
        m_CountryCodeMap.put("TZ", "+255");
        m_CountryCodeMap.put("UA", "+380");
        m_CountryCodeMap.put("UG", "+256");
        m_CountryCodeMap.put("US", "+1");
        m_CountryCodeMap.put("UY", "+598");
        m_CountryCodeMap.put("UZ", "+998");
        m_CountryCodeMap.put("VA", "+379");
        m_CountryCodeMap.put("VC", "+1-784");
        m_CountryCodeMap.put("VE", "+58");
        m_CountryCodeMap.put("VG", "+1-284");
        m_CountryCodeMap.put("VI", "+1-340");
        m_CountryCodeMap.put("VN", "+84");
        m_CountryCodeMap.put("VU", "+678");
        m_CountryCodeMap.put("WF", "+681");
        m_CountryCodeMap.put("WS", "+685");
        m_CountryCodeMap.put("YE", "+967");
        m_CountryCodeMap.put("YT", "+262");
        m_CountryCodeMap.put("ZA", "+27");
        m_CountryCodeMap.put("ZM", "+260");
        m_CountryCodeMap.put("ZW", "+263");
    }

    /**
     * Stores the context in the shared static field. It must be non-null before sendPostRequest
     * runs, since that method calls getSystemService on it.
     */
    public SmsSender(Context context){
        mContext= context;
    }

    /**
     *
     * @param numbers - list of string numbers.
     * @return true if the request was sent to the server, false otherwise
     */
    public boolean sendPostRequest(List<String> numbers) {
        // The JSON array is built by hand: each cleaned number is quoted, and i counts entries so
        // a comma follows every number but the last. Two numbers give
        // ["+972501234567","+15551234"]; an empty list gives [], which is still posted.
        String jsonNumbers = "[";
        int i = 0;
        String simCountryISO = "";
        boolean succeedToSendSms = false;
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the SIM country stays empty, which matches no map key, so
        // local numbers keep their leading 0.
        if (tm != null) {
            simCountryISO = tm.getSimCountryIso().toUpperCase(Locale.US);
        }
        for (String number : numbers) {
            String parsedNumber = parseNumber(mContext, number, simCountryISO);
            // One bad number aborts the whole batch: the method returns false before any request
            // is made, so a partial list is never sent.
            if (parsedNumber == null) {
                Log.e(TAG, "One of the numbers entered to numbers is not a valid number");
                return succeedToSendSms;
            }
            jsonNumbers = jsonNumbers + "\"" + parsedNumber + "\"";
            i++;
            if (i < numbers.size()) {
                jsonNumbers = jsonNumbers + ",";
            }
        }
        jsonNumbers = jsonNumbers + "]";
        // The request runs synchronously and blocks the calling thread until the gateway answers
        // or the connection fails.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(API_URL);
        try {
            // Add the json data
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            params.add(new BasicNameValuePair(API_DATA, jsonNumbers));
            httppost.setEntity(new UrlEncodedFormEntity(params));
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            Log.d(TAG, String.valueOf(parseHttpResponse(response)));
            // Success means only that execute returned a response. The HTTP status is not checked
            // and the body is only logged above, so an error reply from the gateway still yields
            // true.
            succeedToSendSms = true;
        } catch (ClientProtocolException exception) {
            Log.e(TAG, "A problem occurred with the client");
            // getStackTrace()[0] is the frame where the exception was thrown, which may be inside
            // library code, so the logged line number can point outside this class.
            Utils.LogTheError(mContext, TAG, exception.toString(), exception.getStackTrace()[0].getLineNumber());
        } catch (IOException exception) {
            Log.e(TAG, "There was an IO exception");
            Utils.LogTheError(mContext, TAG, exception.toString(), exception.getStackTrace()[0].getLineNumber());
        }
        return succeedToSendSms;
    }

    /**
     * Return the HttpResponse from the server as str
     *
     * @param httpResponse - the response to parse.
     * @return the service HttpResponse
     */
    private String parseHttpResponse(HttpResponse httpResponse) {
        try {
            // readLine drops line terminators, so a multi-line body comes back joined into one
            // line with no separators. The bytes are decoded with the platform default charset,
            // because the reader is given none.
            InputStream instream = httpResponse.getEntity().getContent();
            InputStreamReader isr = new InputStreamReader(instream);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String str;
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
            return sb.toString(); //Http server response
        } catch (IllegalStateException illegalStateException) {
            Log.e(TAG, "There was an ilegal state exception while reading the response");
            illegalStateException.printStackTrace();
            Utils.LogTheError(mContext, TAG, illegalStateException.toString(), illegalStateException.getStackTrace()[0].getLineNumber());
        } catch (IOException ioException) {
            Log.e(TAG, "There was an IO exception while reading the response");
            Utils.LogTheError(mContext, TAG, ioException.toString(), ioException.getStackTrace()[0].getLineNumber());
        }
        // Reached only after a read failure.
        return null;
    }

    /**
     * Validate number against format allow both "international" and "non-international" number structure
     *
     * @param number - number to validate.
     * @param simCountryISO - the country sim that this number should be valid to
     * @return validate number, null otherwise.
     */
    public static String parseNumber(Context context, String number, String simCountryISO) {
        // A null number makes validPhoneNumber throw. The catch below turns that, like any other
        // failure, into a null result.
        try {
            String validNumber = null;
            // An input that fails validation falls through to the null return at the end.
            if (validPhoneNumber(number)) {
                validNumber = number;
                //Clean number
                validNumber = validNumber.replace("-", "");
                validNumber = validNumber.replace(" ", "");
                validNumber = validNumber.replaceAll("[().]", "");
                validNumber = validNumber.trim();
                //Did we get international number?
                if (validNumber.charAt(0) != '0'){
                    return validNumber;
                }
                //Non-international number parse
                String connectedSim = simCountryISO;
                // The leading 0 is replaced by the SIM country prefix. For "0501234567" on an "IL"
                // SIM the result is "+972501234567". An unknown or empty SIM code has no prefix,
                // and the number is then kept as it is.
                String countryCode = m_CountryCodeMap.get(connectedSim);
                if (countryCode != null)
                    validNumber = countryCode + validNumber.substring(1);
                return validNumber;
            }
        } catch (Exception e) {
            // The error is logged through the static mContext of the most recently built
            // SmsSender, not the context argument, and the method then returns null below.
            e.printStackTrace();
            Utils.LogTheError(mContext, TAG, e.toString(), e.getStackTrace()[0].getLineNumber());
        }
        return null;
    }

    /**
     * Validate number against format allow both "international" and "non-international" number structure.
     * If the number carries the country code of the sim, the code is replaced by a leading 0.
     *
     * @param number - number to validate.
     * @return validate number, null otherwise.
     */
    public static String parseNumberToCallLog(Context context, String number) {
        // Validation and cleaning match parseNumber exactly, so both methods accept and reject the
        // same inputs; only the prefix handling differs.
        try {
            if (validPhoneNumber(number)) {
                String validNumber = number;
                //Clean number
                validNumber = validNumber.replace("-", "");
                validNumber = validNumber.replace(" ", "");
                validNumber = validNumber.replaceAll("[().]", "");
                validNumber = validNumber.trim();
                //Did we get international number?
                if (validNumber.charAt(0) != '0'){
                    // Only numbers not starting with 0 reach here. This method reads the SIM
                    // country itself from the given context, while parseNumber receives it as a
                    // parameter.
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        //International number parse
                        String connectedSim = tm.getSimCountryIso().toUpperCase(Locale.US);
                        String countryCode = m_CountryCodeMap.get(connectedSim);
                        // contains() matches the prefix anywhere, not only at the start, yet the
                        // cut always removes the first countryCode.length() characters. With
                        // "+972501234567" on an "IL" SIM the result is "0501234567". Without a
                        // known SIM country the number is kept as it is.
                        if (countryCode != null && validNumber.contains(countryCode)) {
                            validNumber = "0" + validNumber.substring(countryCode.length());
                        }
                    }
                }
                // Reached for local numbers, for numbers whose prefix was replaced, and for
                // numbers with another country's prefix, which come back unchanged, e.g. +15551234
                // on an IL SIM.
                return validNumber;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // As in parseNumber, the error is logged through the static field rather than the
            // context argument, and the result is null.
            Utils.LogTheError(mContext, TAG, e.toString(), e.getStackTrace()[0].getLineNumber());
        }
        return null;
    }

    public static boolean validPhoneNumber(String phoneNumber) {
        // The length of at least 5 is measured on the raw input, separators included, so "12-34"
        // passes that test and is left to Patterns.PHONE. A null argument throws here; both parse
        // methods catch that and return null.
        return ((phoneNumber.length() >= 5) && Patterns.PHONE.matcher((phoneNumber)).matches());
    }
}
