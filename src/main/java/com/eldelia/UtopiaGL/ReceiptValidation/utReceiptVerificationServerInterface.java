/*
 * Posts a form-encoded receipt request to the validation URL supplied by JNILib and turns the
 * HTTPS exchange into a utReceiptVerificationResult. SendRequest first probes the URL with a
 * separate connection through IsURLReachable and tells JNILib when that fails; only after a
 * successful probe does it send the real POST. An unreachable server, a status code of 400 or
 * above, an unparsable body, and the four caught exception types all end in a failure result that
 * callers read from the returned object. The calls block on network I/O, which is why
 * utServerReceiptVerifier runs them on its own thread.
 */
package com.eldelia.UtopiaGL.ReceiptValidation;

import com.eldelia.UtopiaGL.JNILib;
import com.eldelia.UtopiaGL.UtopiaActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class utReceiptVerificationServerInterface {

    static final boolean USE_LAN_VERIFICATION = false;
    static private String lanVerificationURLString = "http://10.0.0.167/verify";
    private static URL lanVerificationURL;
    /**
     * 60 * 1000 ms is one minute, and it is set only as the connect timeout, for both the probe
     * and the POST.
     */
    private static final int verificationTimeoutIntervalMS = 60 * 1000;

    /**
     * Returns true only for an HTTP 200 from a plain connect, and any other status or an
     * IOException gives false. A non-HTTPS URL makes the cast throw ClassCastException, which is
     * not caught here and reaches the handler in SendRequest.
     */
    private static boolean IsURLReachable(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpsURLConnection urlc = (HttpsURLConnection) url.openConnection();
            urlc.setConnectTimeout(verificationTimeoutIntervalMS);
            urlc.connect();
            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static utReceiptVerificationResult SendRequest(String requestString) {

        // The variable holds a failure until one of the branches below replaces it.
        utReceiptVerificationResult verificationResult =
                new utReceiptVerificationResult(
                        utReceiptVerificationResult.VERIFICATION_FAILURE,
                        "failed");

        URL url = null;
        try {
            // The URL is fetched from JNILib twice, once for the probe and once to build the
            // request; if the probe fails, url stays null and JNILib is told the server is
            // unreachable.
            if (IsURLReachable(JNILib.utopiaGetReceiptValidationURL()) ){
                url = new URL(JNILib.utopiaGetReceiptValidationURL());
            }
            else {
                JNILib.utopiaOnReceiptValidationServerUnreachable();
            }

            if (url != null) {
                HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
                httpConn.setRequestMethod("POST");
                httpConn.setConnectTimeout(verificationTimeoutIntervalMS);
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is set to the character count of requestString.
                httpConn.setRequestProperty("Content-Length",  Integer.toString(requestString.length()));
                OutputStream os = httpConn.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os);
                osw.write(requestString);
                osw.flush();
                osw.close();
                os.close();
                httpConn.connect();

                int responseCode = httpConn.getResponseCode();
                // Any status from 200 through 399 is accepted, so 302 passes, while 400 or 500 is
                // logged and reported as a failure without reading the body.
                boolean failedRequest =
                        !(responseCode >= HttpURLConnection.HTTP_OK &&
                                responseCode < HttpURLConnection.HTTP_BAD_REQUEST);

                if (failedRequest) {
                    // unsuccessful request; report response code and
                    // treat as failure
                    UtopiaActivity.logError("Request finished with HTTP status code "
                            + responseCode);
                    verificationResult = new utReceiptVerificationResult(
                            utReceiptVerificationResult.VERIFICATION_FAILURE,
                            "failed");
                }
                else {
                    final StringBuilder sb = new StringBuilder();

                    InputStream iStream = httpConn.getInputStream();
                    if (iStream != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
                        String line = "";
                        // Lines are joined without separators before JSON parsing, and a body that
                        // is not a JSON object raises JSONException, caught below as "Failed to
                        // create JSON".
                        while((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                        UtopiaActivity.logDebug("RESPONSE - " + sb.toString());

                        JSONObject json = new JSONObject(sb.toString());
                        verificationResult = new utReceiptVerificationResult(
                                utReceiptVerificationResult.VERIFICATION_SUCCESS,
                                "success",
                                json);
                    }
                    else {
                        verificationResult = new utReceiptVerificationResult(
                                utReceiptVerificationResult.VERIFICATION_FAILURE,
                                "failed");
                    }
                }
            }
            else {
                verificationResult =
                        new utReceiptVerificationResult(
                                utReceiptVerificationResult.VERIFICATION_FAILURE,
                                "Failed to reach verification servers");
            }
        } catch (final MalformedURLException mue) {
            // Each catch maps its exception type to a failure whose message names that type, then
            // prints the stack trace.
            verificationResult = new utReceiptVerificationResult(
                    utReceiptVerificationResult.VERIFICATION_FAILURE,
                    "MalformedURLException");
            mue.printStackTrace();
        } catch (final JSONException jse) {
            verificationResult = new utReceiptVerificationResult(
                    utReceiptVerificationResult.VERIFICATION_FAILURE,
                    "Failed to create JSON");
            jse.printStackTrace();
        }
        catch (final IOException e) {
            verificationResult = new utReceiptVerificationResult(
                    utReceiptVerificationResult.VERIFICATION_FAILURE,
                    "IOException");
            e.printStackTrace();
        }
        catch (final ClassCastException cce) {
            verificationResult = new utReceiptVerificationResult(
                    utReceiptVerificationResult.VERIFICATION_FAILURE,
                    "ClassCastException");
            cce.printStackTrace();
        }

        return verificationResult;
    }


}
