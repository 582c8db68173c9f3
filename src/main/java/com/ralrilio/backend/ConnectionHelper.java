/*
 * Sends a form-encoded HTTP POST with Apache HttpClient and returns the status code and body text
 * in a NetMsg. postData builds a fresh client with 10-second connect and read timeouts, encodes
 * the name-value pairs as UTF-8 form data and reads the response body into a string. It shuts the
 * client's connection manager down whether or not the call fails. Encoding, protocol and I/O
 * failures come out as ConnectionException. The private helpers serve postData: buildUrl makes a
 * GET-style view of the request for logging, and convertStreamToString reads the body.
 */
package com.ralrilio.backend;

import com.ralrilio.manager.exceptionhandling.exception.ConnectionException;
import com.ralrilio.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnectionHelper {

    /**
     * A NetMsg is returned for any status code, so the caller must check mStatusCode.
     */
    public NetMsg postData(List<NameValuePair> args, String srvUrl)
            throws ConnectionException {
        // A null args list is treated as an empty form, so buildUrl and the entity constructor
        // never see null.
        if (args == null) {
            args = new ArrayList<NameValuePair>();
        }
        // The built URL is only logged; the request still goes to srvUrl with the pairs in the
        // body.
        Logger.debug("ConnectionHelper().postData() formatted url: " + buildUrl(args, srvUrl));

        // set up a new http client

        NetMsg response = new NetMsg();
        HttpParams httpParameters = new BasicHttpParams();

        // 10000 ms gives 10 seconds to set up the connection.
        final int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        final int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // Get an instance of DefaultHttpClient
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        HttpPost httpPost = new HttpPost(srvUrl);
        // Every request asks the server for Hungarian-language responses.
        httpPost.addHeader("Accept-Language", "hu");

        try {
            Logger.debug(httpPost.getURI().toURL().toString());
        } catch (MalformedURLException e) {
            Logger.debug(e.getMessage());
        }

        try {
            // The first value is logged as the method name; an empty form logs none.
            Logger.debug("ConnectionHelper.postData() method: "
                    + (args.isEmpty() ? "" : args.get(0).getValue()));
            // The pairs become a URL-encoded form body in UTF-8; an unsupported charset name would
            // raise UnsupportedEncodingException.
            httpPost.setEntity(new UrlEncodedFormEntity(args, "utf-8"));
            // execute blocks the calling thread for the whole network round trip.
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity responseEntity = httpResponse.getEntity();

            response.mStatusCode = httpResponse.getStatusLine().getStatusCode();

            // A response without an entity leaves mContent null rather than empty.
            if (responseEntity != null) {
                response.mContent = convertStreamToString(responseEntity
                        .getContent());
            }
            Logger.debug("ConnectionHelper.postData():  { } ");
            Logger.debug("ConnectionHelper.postData(): result code: "
                    + response.mStatusCode + "\ncontent:" + response.mContent);
        } catch (UnsupportedEncodingException e) {
            throw new ConnectionException(e);
        } catch (ClientProtocolException e) {
            throw new ConnectionException(e);
        } catch (IOException e) {
            throw new ConnectionException(e);
        } finally {
            // This runs on success and after every caught exception, releasing the connections of
            // a client that is used only once.
            httpClient.getConnectionManager().shutdown();
        }
        return response;
    }

    /**
     * Example: pairs a=1 and b=2 with srvUrl S give S?a=1&b=2. Values are not URL-encoded, and
     * with no pairs the result ends in a bare question mark.
     */
    private String buildUrl(List<NameValuePair> args, String srvUrl) {
        StringBuilder sb = new StringBuilder();
        sb.append(srvUrl);
        sb.append("?");
        for (int i = 0; i < args.size(); i++) {
            NameValuePair pair = args.get(i);
            // The ampersand goes before every pair except the first, so there is none at the start
            // or the end.
            if (i != 0)
                sb.append('&');
            sb.append(pair.getName());
            sb.append('=');
            sb.append(pair.getValue());
        }
        return sb.toString();
    }

    private String convertStreamToString(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        try {
            // The body is decoded as UTF-8 whatever charset the server declares, using an
            // 8192-char buffer.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf8"), 8192);
            boolean isFirst = true;
            // isFirst is cleared after each pass, so lines are joined by single newlines; any
            // final line ending is dropped and CRLF becomes a plain newline.
            for (String line; (line = reader.readLine()) != null; isFirst = false) {
                if (!isFirst) sb.append('\n');
                sb.append(line);
            }
        } catch (IOException e) {
            // Only the message is kept in the new IOException; the original cause and stack trace
            // are not attached.
            throw new IOException(e.getMessage());
        } finally {
            // The stream is closed whether reading succeeds or fails.
            is.close();
        }
        return sb.toString();
    }

    /**
     * As a non-static inner class, each NetMsg holds a reference to the ConnectionHelper that
     * created it.
     */
    public class NetMsg {
        public String mContent;
        public int mStatusCode;

        @Override
        public String toString() {
            return "mContent: " + mContent + " mStatusCode: " + mStatusCode;
        }
    }
}
