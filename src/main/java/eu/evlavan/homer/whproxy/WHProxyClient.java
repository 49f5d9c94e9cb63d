/*
 * Talks to a JSON cloud API over HTTP and to a device on the local network, and hands callers
 * status codes, parsed model objects or raw JSON. Most cloud calls build a query-string URI from
 * baseApiUrl and the static token and send it through doOperation. doOperation gets the raw body
 * from makeRequest, unwraps the "response" envelope and reads "status.errorCode", where callers
 * treat 0 as success. When the server answers 600, getNewToken uses the stored email and password
 * to replace the token, repairUriWithNewToken splices the new token into the same URI, and the
 * call is repeated; downloadFileAsEntity does the same for binary downloads. setLoginData should
 * therefore run before token-bearing calls, so that there are credentials to renew with. Because
 * token is static, a renewal by any instance changes the token that every instance sends.
 */
package eu.evlavan.homer.whproxy;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import eu.evlavan.homer.ConnectionWorker;
import eu.evlavan.homer.enums.ApiRequestType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud API client.
 */

public class WHProxyClient {

    private static final int DEFAULT_SOCKET_TIMEOUT = 10 * 1000;
    /**
     * Milliseconds. The constructor applies this to both the connect timeout and the read timeout,
     * so a server that stays silent fails a call after about 10 s.
     */
    private static final int DEFAULT_TIMEOUT = 10 * 1000;

    /**
     * One client carries every request of this instance, to the cloud and to the device alike, so
     * the timeouts set in the constructor apply to both.
     */
    private final DefaultHttpClient httpClient;
    private final String baseApiUrl;
    private final Context context;

    /**
     * Shared by all instances. It starts empty and is replaced only when getNewToken gets error
     * code 0.
     */
    private static String token = "";
    /**
     * Kept by setLoginData so that a later 600 reply can be answered with a renewal without asking
     * the caller again; getCurrentAccount also looks the account up by this email.
     */
    private String email = "";
    private String password = "";

    /**
     * context is assigned before getApiUrlFromConfig runs, because that method reads the asset
     * through it.
     */
    public WHProxyClient(Context ctx) {
        context = ctx;
        httpClient = ConnectionWorker.getHttpClient(true);

        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_TIMEOUT);
        httpClient.setParams(httpParams);
        baseApiUrl = getApiUrlFromConfig();
    }

    /**
     * Fetches an archive from the cloud and pushes it to the device at lan_ip. It returns
     * STATUS_DOWNLOAD_CONFIG_FAILED when the download yields no entity, otherwise whatever
     * uploadFileAsEntity returns. Here password is the device password sent in the upload URI, not
     * the cloud login.
     */
    public int runVPNOnServerWithTar(String lan_ip, String password, String uuid, long id) {

        int errorCode = 0;
        String uri = baseApiUrl+"vpn/getArchive?token="+token+"&id="+id+"&uuid="+uuid;

        HttpEntity entity = downloadFileAsEntity(uri);

        if (entity == null) {
            Log.e("DOWNLOAD", "TAR is null");
            errorCode = WHProxyManager.STATUS_DOWNLOAD_CONFIG_FAILED;
        } else {
            Log.e("DOWNLOAD", "TAR is ok");
            uri = "http://"+lan_ip+"/api/mywihome?password="+Uri.encode(password)+"&action=add";
            // The downloaded entity is passed on unread, so its content is pulled from the cloud
            // response while the POST body is being sent.
            errorCode = uploadFileAsEntity(entity, uri);
        }

        return errorCode;
    }

    /**
     * Starts from STATUS_UPLOAD_CONFIG_FAILED and keeps it when execute fails, the body is empty
     * or the body can't be read or parsed. A non-200 reply returns its HTTP status code instead,
     * and a 200 reply returns the body's "StatusText" as an int, so one int can hold either kind
     * of code.
     */
    private int uploadFileAsEntity(HttpEntity entity, String uri) {
        int errorCode = WHProxyManager.STATUS_UPLOAD_CONFIG_FAILED;
        HttpPost httpPost = new HttpPost(uri);
        HttpResponse httpResponse = null;

        try {
            httpPost.setEntity(entity);
            httpResponse = httpClient.execute(httpPost);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (httpResponse != null) {
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                try {
                    String header = "";
                    InputStream is2 = httpResponse.getEntity().getContent();
                    InputStreamReader input2 = new InputStreamReader(is2);
                    BufferedReader breader2 = new BufferedReader(input2);
                    String line2 = null;
                    while ((line2 = breader2.readLine()) != null) {
                        header+=line2;
                    }
                    is2.close();
                    Log.i("UPLOAD", header);

                    // An empty body skips parsing and leaves the failure code in place.
                    if (header != null && header.length() > 0) {
                        JSONObject jsonObject = new JSONObject(header);
                        // optInt gives 0 when the key is missing or not numeric, so a 200 reply
                        // with body {} yields 0.
                        errorCode = jsonObject.optInt("StatusText");
                    }

                } catch (ParseException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // For example, a 404 from the device makes the method return 404.
                errorCode = httpResponse.getStatusLine().getStatusCode();
            }
        }

        return errorCode;
    }

    /**
     * On 200 it returns the entity unconsumed so the caller can stream it. A network failure, or
     * any status other than 200 and 600, returns null.
     */
    private HttpEntity downloadFileAsEntity(String uri) {
        HttpEntity entity = null;
        HttpGet request = new HttpGet(uri);
        request.setHeader("Cache-Control", "no-cache");
        HttpResponse httpResponse = null;
        try {
            Log.i("ProxyClient", "Executing [GET]: " + stripQuery(uri));
            httpResponse = httpClient.execute(request);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (httpResponse != null) {
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    try {
                        entity = httpResponse.getEntity();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    break;
                case 600:
                    try {
                        // The expired reply is read out so its connection is free again, and only a
                        // renewed token is worth another download: a failed renewal gives no entity.
                        httpResponse.getEntity().consumeContent();
                        if (getNewToken(email, password) != 0) {
                            return entity;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return entity;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return entity;
                    }
                    // Retried with the renewed token spliced into the same URI; a further 600
                    // reply takes this branch again.
                    entity = downloadFileAsEntity(repairUriWithNewToken(uri));
                    break;
            }
        }
        return entity;
    }

    /**
     * Asks the device at ip to run a test. It returns true only when the request gets a 200 reply
     * whose JSON "Status" is true; transport errors, other statuses and bad JSON all give false.
     */
    public boolean runDonwloadTest(String ip, String password) {

        String uri = "http://"+ip+"/api/downloadtest?password="+Uri.encode(password);
        boolean result = false;
        try {
            String jsonResult = makeRequest(uri, "", ApiRequestType.GET);
            if (jsonResult != null) {
                JSONObject jsonObject = new JSONObject(jsonResult);
                result = jsonObject.optBoolean("Status", false);
            }
        } catch (HttpResponseException e) {

            e.printStackTrace();
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns an empty array when the error code isn't 0, including -1 for no response, or when
     * "data" is missing or an empty string. Otherwise each JSON entry becomes a CServer in the
     * same order. A malformed entry throws JSONException.
     */
    public CServer[] getRegisteredServerForAccountId(long id) throws JSONException {
        String uri = baseApiUrl+"server/getRegistered?token="+token+"&id="+id;
        JSONObject result = doOperation(uri, "", ApiRequestType.GET);
        CServer[] servers;
        int errorCode = getErrorCodeFromResult(result);
        if (errorCode == 0) {
            // Checking for an empty "data" string first turns "data":"" into zero servers instead
            // of a JSONException from getDataArrayFromResult.
            if (result != null && result.has("data") && result.optString("data").length() != 0) {
                JSONArray serversJSON = getDataArrayFromResult(result);
                servers = new CServer[serversJSON.length()];
                for (int i = 0; i < serversJSON.length(); i++) {
                    servers[i] = CServer.fromJSONObject(serversJSON.getJSONObject(i));
                }
            } else {
                servers = new CServer[0];
            }
        } else {
            servers = new CServer[0];
        }
        return servers;
    }

    /**
     * Returns the server's error code, or -1 when no response could be parsed.
     */
    public int createVPNConnection(String uuid, long id) throws JSONException {

        String uri = baseApiUrl+"vpn/create?token="+token+"&id="+id+"&uuid="+uuid;
        JSONObject result = doOperation(uri, "", ApiRequestType.PUT);
        int errorCode = getErrorCodeFromResult(result);

        return errorCode;
    }

    public int registerNewDevice(String serverName, String uuid, long id, String localIP) throws JSONException {

        // Only the name is URL-encoded; uuid and localIP go into the query exactly as given.
        String uri = baseApiUrl+"server/register?token="+token+"&id="+id+"&name="+Uri.encode(serverName)+"&uuid="+uuid+"&localIP="+localIP;
        JSONObject result = doOperation(uri, "", ApiRequestType.PUT);
        int errorCode = getErrorCodeFromResult(result);

        return errorCode;
    }

    /**
     * Returns null unless the error code is 0; on success, data.object is mapped by
     * CConfig.fromJSONObject.
     */
    public CConfig getConfigForDevice(String uuid, long id) throws JSONException {

        String uri = baseApiUrl+"vpn/getConfig?token="+token+"&id="+id+"&uuid="+uuid;
        JSONObject result = doOperation(uri, "", ApiRequestType.GET);
        CConfig config = null;
        int errorCode = getErrorCodeFromResult(result);
        if (errorCode == 0) {
            Log.e("RES", "hasConf");
            config = CConfig.fromJSONObject(getDataObjectFromResult(result));
        }
        return config;
    }

    /**
     * Looks the account up by the email stored in setLoginData, and returns null unless the error
     * code is 0.
     */
    public CAccount getCurrentAccount() throws JSONException {

        String uri = baseApiUrl+"account/getAccountByEmail?token="+token+"&email="+Uri.encode(this.email);
        JSONObject result = doOperation(uri, "", ApiRequestType.GET);
        CAccount account = null;
        int errorCode = getErrorCodeFromResult(result);
        if (errorCode == 0) {
            account = CAccount.fromJSONObject(getDataObjectFromResult(result));
        }
        return account;
    }

    public int requestResetPassword(String email) throws JSONException {

        // No token is sent, so this works before any login.
        String uri = baseApiUrl+"account/resetPassword?email="+Uri.encode(email);
        JSONObject result = doOperation(uri, "", ApiRequestType.GET);
        int errorCode = getErrorCodeFromResult(result);

        return errorCode;
    }

    /**
     * The credentials are stored before the token request, so later 600 renewals reuse them even
     * when this attempt fails. A malformed reply, which throws JSONException, is reported as
     * STATUS_CONNECTION_ERROR.
     */
    public int setLoginData(String email, String password) {

        this.email = email;
        this.password = password;
        int errorCode = WHProxyManager.STATUS_CONNECTION_ERROR;

        try {
            errorCode = getNewToken(email, password);
        } catch (JSONException e) {

        }

        return errorCode;
    }

    /**
     * Returns STATUS_CONNECTION_ERROR when no response could be parsed, otherwise the server's
     * error code. Only a 0 code replaces the shared token.
     */
    private int getNewToken(String email, String password) throws JSONException {

        String uri = baseApiUrl+"authentication/generateToken?email="+ Uri.encode(email)+"&password="+Uri.encode(password);
        JSONObject result = doOperation(uri, "", ApiRequestType.GET);
        int errorCode = WHProxyManager.STATUS_CONNECTION_ERROR;
        if (result == null) {
            return errorCode;
        }
        errorCode = getErrorCodeFromResult(result);
        Log.d("ProxyClient", "Generate new token with errorCode = " + errorCode);

        if (errorCode == 0) {
            JSONObject dataResult = getDataObjectFromResult(result);
            // optString gives an empty string when "token" is absent, so such a reply still
            // overwrites the token.
            token = dataResult.optString("token");
        }

        return errorCode;
    }

    /**
     * Sends the account's JSON as the PUT body. It returns the unwrapped response, holding status
     * and data, or null, for the caller to read with the static helpers below.
     */
    public JSONObject addNewAccount(CAccount account) throws JSONException {

        String uri = baseApiUrl+"account/addAccount";
        JSONObject accountJSON = account.toJSONObject();
        String params = accountJSON.toString();
        JSONObject result = doOperation(uri, params, ApiRequestType.PUT);

        return result;
    }

    /**
     * Returns the unwrapped response, or null, without checking its error code.
     */
    public JSONObject activateAccount(String activationCode) throws JSONException {

        String uri = baseApiUrl+"account/activateAccount?activationCode="+activationCode;
        JSONObject result = doOperation(uri, "", ApiRequestType.GET);

        return result;
    }

    /**
     * -1 covers both a missing response and a malformed one.
     */
    public int resendActivationEmail(String email) {

        String uri = baseApiUrl+"account/resendActivationEmail?email="+Uri.encode(email);
        int errorCode = -1;
        try {
            JSONObject result = doOperation(uri, "", ApiRequestType.GET);
            errorCode = getErrorCodeFromResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errorCode;
    }

    /**
     * Returns null when the request fails in transport or gets a non-200 status; both cases are
     * only logged. A body that isn't the expected envelope throws JSONException to the caller.
     */
    private JSONObject doOperation(String uri, String params, ApiRequestType type) throws JSONException {

        String result;
        JSONObject responseObject = null;
        try {
            result = makeRequest(uri, params, type);
            Log.v("Client", "Response from " + stripQuery(uri));
            responseObject = getResponseObject(result);
        } catch (HttpResponseException e) {
            Log.e("API", e.getLocalizedMessage());
            Log.e("API", "HttpResponseException " + e.getStatusCode());
        } catch (HttpException e) {
            Log.e("API", e.getLocalizedMessage());
            e.printStackTrace();
        }
        if (responseObject != null) {
            int errorCode = getErrorCodeFromResult(responseObject);
            // 600 means the token has expired: renew it and repeat the request. If the renewal
            // fails, the expired reply is the result.
            if (errorCode == 600 && getNewToken(this.email, this.password) == 0) {
                responseObject = doOperation(repairUriWithNewToken(uri), params, type);
            }
        } else {
            Log.d("ProxyClient", "Result is null");
        }

        return responseObject;
    }

    /**
     * Expects a body of the form {"response":{"status":{...},"data":{...}}}. A missing "response"
     * key throws JSONException.
     */
    private JSONObject getResponseObject(String result) throws JSONException {
        JSONObject responseObject = new JSONObject(result);
        JSONObject dataObject = responseObject.getJSONObject("response");
        return dataObject;
    }

    /**
     * Reads data.object.value from the reply. Any non-zero code, missing object or JSON error
     * gives false.
     */
    public boolean checkServerRegistration(String uuid) {

        String uri = baseApiUrl+"server/isRegistered?uuid="+uuid;
        boolean result = false;
        try {
            JSONObject responseObject = doOperation(uri, "", ApiRequestType.GET);
            int errorCode = getErrorCodeFromResult(responseObject);
            if (errorCode == 0) {
                JSONObject dataObject = getDataObjectFromResult(responseObject);
                if (dataObject != null) {
                    result = dataObject.optBoolean("value", false);
                }
            }
        } catch (JSONException e) {
            Log.e("ProxyClient", "Error checking server registration ");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Works the same way as checkServerRegistration, with the isConnected endpoint.
     */
    public boolean checkServerConnection(String uuid) {

        String uri = baseApiUrl+"server/isConnected?uuid="+uuid;
        boolean result = false;
        try {
            JSONObject responseObject = doOperation(uri, "", ApiRequestType.GET);
            int errorCode = getErrorCodeFromResult(responseObject);
            if (errorCode == 0) {
                JSONObject dataObject = getDataObjectFromResult(responseObject);
                if (dataObject != null) {
                    result = dataObject.optBoolean("value", false);
                }
            }
        } catch (JSONException e) {
            Log.e("ProxyClient", "Error checking server connection");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when the error code isn't 0 or the reply is malformed.
     */
    public JSONArray getResourcesForVersion(String version) {
        String uri = baseApiUrl+"resources/getList?version="+version;
        JSONArray result = null;
        try {
            JSONObject responseObject = doOperation(uri, "", ApiRequestType.GET);
            int errorCode = getErrorCodeFromResult(responseObject);
            if (errorCode == 0) {
                result = getDataArrayFromResult(responseObject);
            }
        } catch (JSONException e) {
            Log.e("ProxyClient", "Error getting resources");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Every transport failure is rethrown as HttpException. params is used only as the body of
     * POST and PUT; GET and DELETE ignore it.
     */
    private String makeRequest(String uri, String params, ApiRequestType type) throws HttpException, HttpResponseException {
        HttpResponse httpResponse = null;

        switch (type) {
            case GET:
                HttpGet httpRequest = new HttpGet(uri);
                httpRequest.setHeader("Cache-Control", "no-cache");
                try {
                    Log.i("ProxyClient", "Executing [GET]: " + stripQuery(uri));
                    httpResponse = httpClient.execute(httpRequest);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new HttpException("Error in GET request.");
                }
                break;
            case POST:
                HttpPost httpPostRequest = new HttpPost(uri);
                httpPostRequest.addHeader("content-type", "application/json;charset=UTF-8");
                httpPostRequest.setHeader("Cache-Control", "no-cache");
                StringEntity jsonParams;
                try {
                    jsonParams = new StringEntity(params);
                    jsonParams.setContentType("application/json;charset=UTF-8");
                    jsonParams.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
                    httpPostRequest.setEntity(jsonParams);

                    Log.i("ProxyClient", "Executing [JSONPOST]: " + stripQuery(uri));
                    Log.i("ProxyClient", params);
                    httpResponse = httpClient.execute(httpPostRequest);
                } catch (IOException e) {
                    throw new HttpException("Error in POST request.");
                }
                break;
            case PUT:
                HttpPut httpPutRequest = new HttpPut(uri);
                httpPutRequest.setHeader("Cache-Control", "no-cache");
                StringEntity jsonPutParams;
                try {
                    jsonPutParams = new StringEntity(params);
                    jsonPutParams.setContentType("application/json;charset=UTF-8");
                    httpPutRequest.setEntity(jsonPutParams);

                    Log.i("ProxyClient", "Executing [PUT]: " + stripQuery(uri));
                    Log.i("ProxyClient", "Body of " + params.length() + " characters");
                    httpResponse = httpClient.execute(httpPutRequest);
                } catch (IOException e) {
                    throw new HttpException("Error in PUT request.");
                }
                break;
            case DELETE:
                HttpDelete httpDeleteRequest = new HttpDelete(uri);
                try {
                    Log.i("ProxyClient", "Executing [DELETE]: " + stripQuery(uri));
                    httpResponse = httpClient.execute(httpDeleteRequest);
                } catch (IOException e) {
                    throw new HttpException("Error in DELETE request.");
                }
                break;

        }
        if (httpResponse == null) {
            throw new HttpException("Response is null");
        }
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        String apiResponse;
        try {
            // The body is read before the status is checked, so a non-200 exception can carry the
            // server's text. It is decoded as UTF-8.
            apiResponse = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
        } catch (ParseException e) {
            throw new HttpException("Result parse error.");
        } catch (IOException e) {
            throw new HttpException("Result IO error.");
        }
        if (statusCode != HttpStatus.SC_OK) {
            // doOperation logs this status and returns null.
            throw new HttpResponseException(statusCode, apiResponse);
        }
        return apiResponse;
    }

    // Query strings carry tokens and passwords, so they are left out of the logs
    private static String stripQuery(String uri) {
        int query = uri.indexOf('?');
        return query == -1 ? uri : uri.substring(0, query);
    }

    /**
     * Replaces the value after "token=" with the current token. For "a?token=old&id=5", start
     * points just past "token="; indexOf("&") in the rest is 3, so end is start+3, and the result
     * is "a?token=NEW&id=5". When no "&" follows, end is the string length and the rest of the URI
     * is replaced.
     */
    private String repairUriWithNewToken(String oldUri) {
        int start = oldUri.indexOf("token=") + "token=".length();
        int end = oldUri.substring(start).indexOf("&");
        if (end == -1) {
            end = oldUri.length();
        } else {
            end += start;
        }
        String newUri = oldUri.substring(0, start).concat(token).concat(oldUri.substring(end));
        return newUri;
    }

    /**
     * Falls back to the built-in URL when the asset can't be opened or parsed, or has no
     * "cloud_url" key.
     */
    public String getApiUrlFromConfig() {

        String api_url = "https://cloud.homeproxy.example/api/";
        AssetManager assetManager = context.getAssets();

        try {
            InputStream inputStream = assetManager.open("config.json");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            String json = new String(buffer);
            JSONObject jsonObject = new JSONObject(json);

            // Endpoint paths are appended directly to this value, so it must end with "/": for
            // example, ".../api/" + "vpn/create".
            api_url = jsonObject.optString("cloud_url", api_url);

        } catch (IOException e) {
            // Error occurred when opening config asset for reading.
            e.printStackTrace();

        } catch (JSONException e) {
            // Error occurred when parse json from buffer to object.
            e.printStackTrace();
        }

        return api_url;
    }

    /**
     * Expects {"data":{"array":[...]}} and returns null for a null response. A missing key throws
     * JSONException.
     */
    public static JSONArray getDataArrayFromResult(JSONObject response) throws JSONException {
        if (response == null) {
            return null;
        }
        JSONObject responseObject = response.getJSONObject("data");
        JSONArray dataArray = responseObject.getJSONArray("array");
        return dataArray;
    }

    /**
     * Expects {"data":{"object":{...}}} and returns null for a null response.
     */
    public static JSONObject getDataObjectFromResult(JSONObject response) throws JSONException {
        if (response == null) {
            return null;
        }
        JSONObject responseObject = response.getJSONObject("data");
        JSONObject objectObject = responseObject.getJSONObject("object");
        return objectObject;
    }

    /**
     * Returns -1 for a null response, which keeps it apart from server codes such as 0 and 600. A
     * reply without status.errorCode throws JSONException.
     */
    public static int getErrorCodeFromResult(JSONObject response) throws JSONException {
        if (response == null) {
            return -1;
        }
        JSONObject responseObject = response.getJSONObject("status");
        int errorCode = responseObject.getInt("errorCode");
        return errorCode;
    }

    /**
     * Returns an empty string for a null response; otherwise it reads status.message.
     */
    public static String getErrorMessageFromResult(JSONObject response) throws JSONException {
        if (response == null) {
            return "";
        }
        JSONObject responseObject = response.getJSONObject("status");
        String message = responseObject.getString("message");
        return message;
    }
}
