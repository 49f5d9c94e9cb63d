/*
 * Links a cloud account session to proxy setup on a device: login caches the account and its
 * registered servers, and the device methods use that cache to register a device, create and start
 * its VPN, then turn the downloaded config into a ProxySetting stored on the Connection. All
 * network work goes through one WHProxyClient; results return as the integer codes below or, on
 * the asynchronous paths, through the ProxyConfigurationListener. login or setAccount has to run
 * before most device methods, since they read the cached account's id without a null check; only
 * updateConfigForDevice guards against a missing account.
 */
package eu.evlavan.homer.whproxy;

import android.app.Activity;
import android.util.Log;

import eu.evlavan.homer.Connection;
import eu.evlavan.homer.listener.ProxyConfigurationListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WHProxyManager {

    /**
     * Status codes returned by the public methods and passed to onConfigurationFailed; every check
     * in this class treats only STATUS_OK as success, and some paths pass the client's own codes
     * through unchanged.
     */
    public static final int STATUS_OK                          = 0;
    public static final int STATUS_DOWNLOADTEST_FAILED         = 1001;
    public static final int STATUS_RUN_VPN_FAILED              = 1002;
    public static final int STATUS_REGISTRATION_FAILED         = 1003;
    public static final int STATUS_PARSE_ERROR                 = 1004;
    public static final int STATUS_CREATE_FAILED               = 1005;
    public static final int STATUS_DOWNLOAD_CONFIG_FAILED      = 1006;
    public static final int STATUS_UPLOAD_CONFIG_FAILED        = 1007;
    public static final int STATUS_STREAM_CONFIG_ERROR         = 1008;
    public static final int STATUS_CONNECTION_ERROR            = 1010;

    /**
     * May be null, in which case every callback is skipped.
     */
    private ProxyConfigurationListener listener;

    private final WHProxyClient apiClient;

    /**
     * Session state set by login or setAccount; currentServers is the cache that
     * hasRegisteredDevice searches, and it is refreshed only by login and by the registration
     * path.
     */
    private CAccount              currentAccount;
    private CServer[]             currentServers;

    public WHProxyManager(Activity activity) {
        apiClient = new WHProxyClient(activity);
    }

    /**
     * Registers the device if needed, starts the VPN on it and reports the result
     * to the listener on a background thread.
     *
     * @param currentConnection
     */
    public void runRegistrationProcessForCurrentConnection(final Connection currentConnection ) {
        // The listener is called from this worker thread, so its code runs off the caller's
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int status = runRegistrationProcessForConnection(currentConnection);
                if (listener != null) {
                    if (status == STATUS_OK) {
                        listener.onConfigurationDone(currentConnection);
                    } else {
                        listener.onConfigurationFailed(currentConnection, status);
                    }
                }
            }
        }).start();
    }

    /**
     * Runs the steps in a fixed order and returns at the first non-OK status: download test,
     * device registration and a re-read of the server list (only when the device is not in the
     * cache), VPN creation, starting the VPN, then downloading the config.
     */
    private int runRegistrationProcessForConnection(final Connection currentConnection) {

        // If no config comes back, STATUS_DOWNLOAD_CONFIG_FAILED is returned and
        // currentConnection.proxySetting is left as it was.
        int status = STATUS_OK;
        try {
            // rejestracja urzadzenia, jesli nie jest zarejestrowane
            if (!hasRegisteredDevice(currentConnection.deviceUUID)) {

                // uruchom test na tym serwerze
                if (!apiClient.runDonwloadTest(currentConnection.lanAddress, currentConnection.password)) {
                    return STATUS_DOWNLOADTEST_FAILED;
                }

                status = apiClient.registerNewDevice(currentConnection.name, currentConnection.deviceUUID, currentAccount.id, currentConnection.lanAddress);
                if (status != STATUS_OK) {
                    return status;
                }

                // Refreshing the cache and searching it again confirms that the server now lists
                // the device; a success status from registerNewDevice alone is not taken as proof.
                currentServers = apiClient.getRegisteredServerForAccountId(currentAccount.id);
                if (!hasRegisteredDevice(currentConnection.deviceUUID)) {
                    return STATUS_REGISTRATION_FAILED;
                }
            }

            status = apiClient.createVPNConnection(currentConnection.deviceUUID, currentAccount.id);
            if (status != STATUS_OK) {
                return status;
            }
            // uruchom VPN serwer na nim.
            status = apiClient.runVPNOnServerWithTar(currentConnection.lanAddress, currentConnection.password, currentConnection.deviceUUID, currentAccount.id);
            if (status != STATUS_OK) {
                return status;
            }
            // pobierz settings do proxy
            CConfig curentConfig = apiClient.getConfigForDevice(currentConnection.deviceUUID, currentAccount.id);
            if (curentConfig != null) {
                ProxySetting proxySetting = new ProxySetting();
                // Fields for a missing primary or secondary server stay at ProxySetting's
                // defaults.
                proxySetting.url = curentConfig.vpnIp;
                proxySetting.proxyAlias = currentAccount.alias;
                if (curentConfig.primaryProxyServer != null) {
                    proxySetting.primaryProxyIp = curentConfig.primaryProxyServer.externalIp;
                    proxySetting.primaryProxyPort = curentConfig.primaryProxyServer.socksPort;
                }
                if (curentConfig.secondaryProxyServer != null) {
                    proxySetting.secondaryProxyIp = curentConfig.secondaryProxyServer.externalIp;
                    proxySetting.secondaryProxyPort = curentConfig.secondaryProxyServer.socksPort;
                }
                // The new setting replaces any existing one, so a previously stored proxyLogin and
                // proxyPassword are not carried over here, unlike in updateConfigForDevice.
                currentConnection.proxySetting = proxySetting;
                status = STATUS_OK;
            } else {
                status = STATUS_DOWNLOAD_CONFIG_FAILED;
            }
        }catch (JSONException jsonex) {
            // A JSON parse failure at any step maps to STATUS_PARSE_ERROR.
            status = STATUS_PARSE_ERROR;
        }
        return status;
    }

    /**
     * Synchronous lookup that builds a ProxySetting from the device's current config without
     * touching any Connection or creating a VPN; returns null when no config exists or parsing
     * fails.
     */
    public ProxySetting getProxySettingForDevice(String deviceUUID) {
        ProxySetting proxySetting = null;
        try {
            CConfig curentConfig = apiClient.getConfigForDevice(deviceUUID, currentAccount.id);
            if (curentConfig != null) {
                Log.e("CONFIG", curentConfig.toString());

                proxySetting = new ProxySetting();

                proxySetting.proxyAlias = currentAccount.alias;
                proxySetting.url = curentConfig.vpnIp;
                if (curentConfig.primaryProxyServer != null) {
                    proxySetting.primaryProxyIp = curentConfig.primaryProxyServer.externalIp;
                    proxySetting.primaryProxyPort = curentConfig.primaryProxyServer.socksPort;
                }
                if (curentConfig.secondaryProxyServer != null) {
                    proxySetting.secondaryProxyIp = curentConfig.secondaryProxyServer.externalIp;
                    proxySetting.secondaryProxyPort = curentConfig.secondaryProxyServer.socksPort;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return proxySetting;
    }

    /**
     * Refreshes connection.proxySetting on the calling thread and reports through the listener;
     * without a cached account it returns with no callback at all.
     */
    public void updateConfigForDevice(Connection connection) {
        if (currentAccount == null) {
            return;
        }
        try {
            CConfig config = apiClient.getConfigForDevice(connection.deviceUUID,currentAccount.id);
            if (config != null) {
                Log.e("CONFIG", config.toString());

                ProxySetting proxySetting = new ProxySetting();
                proxySetting.url = config.vpnIp;
                proxySetting.proxyAlias = currentAccount.alias;
                if (config.primaryProxyServer != null) {
                    proxySetting.primaryProxyIp = config.primaryProxyServer.externalIp;
                    proxySetting.primaryProxyPort = config.primaryProxyServer.socksPort;
                }
                if (config.secondaryProxyServer != null) {
                    proxySetting.secondaryProxyIp = config.secondaryProxyServer.externalIp;
                    proxySetting.secondaryProxyPort = config.secondaryProxyServer.socksPort;
                }

                // Login and password come only from the previous setting; copying them keeps them
                // after the replacement below.
                if (connection.proxySetting != null) {
                    proxySetting.proxyLogin = connection.proxySetting.proxyLogin;
                    proxySetting.proxyPassword = connection.proxySetting.proxyPassword;
                }

                connection.proxySetting = proxySetting;
                if (listener != null) {
                    listener.onConfigurationDone(connection);
                }
            } else {
                // No config yet: create and start the VPN, then call this method again once a
                // config is there. If there is still none, that is reported as a failure.
                int status = apiClient.createVPNConnection(connection.deviceUUID, currentAccount.id);
                if (status == STATUS_OK) {
                    status = apiClient.runVPNOnServerWithTar(connection.lanAddress, connection.password, connection.deviceUUID, currentAccount.id);
                    if (status != STATUS_OK) {
                        if (listener != null) {
                            listener.onConfigurationFailed(connection, status);
                        }
                    } else if (apiClient.getConfigForDevice(connection.deviceUUID, currentAccount.id) == null) {
                        if (listener != null) {
                            listener.onConfigurationFailed(connection, STATUS_DOWNLOAD_CONFIG_FAILED);
                        }
                    } else {
                        updateConfigForDevice(connection);
                    }
                } else {
                    if (listener != null) {
                        listener.onConfigurationFailed(connection, status);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onConfigurationFailed(connection, STATUS_PARSE_ERROR);
            }
        }
    }

    /**
     * Linear search of the cached server list only, with no network call; returns false until
     * login or registration has filled the cache.
     */
    public boolean hasRegisteredDevice(String deviceUUID) {
        boolean foundDevice = false;
        if (currentServers != null) {
            for (CServer server: currentServers) {
                if (server.uuid.equals(deviceUUID)) {
                    foundDevice = true;
                    break;
                }
            }
        }
        return foundDevice;
    }

    public int requestResetPassword(String email) {
        // STATUS_PARSE_ERROR remains only when the client throws JSONException; otherwise the
        // client's status is passed through.
        int status = STATUS_PARSE_ERROR;
        try {
            status = apiClient.requestResetPassword(email);
        } catch (JSONException e) { }
        return status;
    }

    /**
     * If setLoginData fails, no cached state changes. If the account cannot be read,
     * currentAccount becomes null, STATUS_CONNECTION_ERROR is returned and currentServers keeps
     * its old value.
     */
    public int login(String userEmail, String password) {
        int status = apiClient.setLoginData(userEmail, password);
        if (status == STATUS_OK) {
            try {
                currentAccount = apiClient.getCurrentAccount();
                if (currentAccount == null) {
                    status = STATUS_CONNECTION_ERROR;
                } else {
                    currentServers = apiClient.getRegisteredServerForAccountId(currentAccount.id);
                }
            } catch (JSONException e) {
                status = STATUS_PARSE_ERROR;
            } finally {
                // Runs after success, a null account or a parse failure alike, so once
                // setLoginData has succeeded currentServers is never left null.
                if (currentServers == null) {
                    currentServers = new CServer[0];
                }
            }
        }
        return status;
    }

    public int activateCloudAccount(String text) {
        // -1 marks a null result or a parse failure, a value none of the STATUS_ constants uses.
        int status = -1;
        try {
            JSONObject result = apiClient.activateAccount(text);
            if (result != null) {
                status = WHProxyClient.getErrorCodeFromResult(result);
            }
        } catch (JSONException e) {
        }
        return status;
    }

    public int createCloudAccount(String email, String password) {
        int status = STATUS_CREATE_FAILED;
        // The account is sent with id 0, inactive and non-admin; STATUS_CREATE_FAILED stays only
        // if the client returns null or throws JSONException.
        CAccount account = new CAccount();
        account.id       = 0L;
        account.email    = email;
        account.password = password;
        account.active   = false;
        account.isAdmin  = false;
        account.language = 0;
        try {
            JSONObject result = apiClient.addNewAccount(account);
            if (result != null) {
                status = WHProxyClient.getErrorCodeFromResult(result);
            }
        } catch (JSONException e) {}

        return status;
    }

    public void setProxyConfigurationListener(ProxyConfigurationListener listener) {
        this.listener = listener;
    }

    /**
     * Empty email or password returns false without a network call; otherwise login runs and
     * replaces the cached account and servers before the cache is searched.
     */
    public boolean checkCurrentDevice(final String deviceUUID, final String userEmail, final String password) {
        boolean ret = false;
        if (!userEmail.equals("") && !password.equals("")) {
            if (login(userEmail, password) == STATUS_OK && hasRegisteredDevice(deviceUUID)) {
                ret = true;
            }
        }
        return ret;
    }

    public void resendActivationEmail(final String email) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The status goes to onResendActivationResult from the worker thread; nothing is
                // stored here.
                int status = apiClient.resendActivationEmail(email);
                if (listener != null) {
                    listener.onResendActivationResult(status);
                }
            }
        }).start();
    }

    public CServer[] getCurrentServers() {
        // Returns the cached array itself, not a copy, so callers share it with
        // hasRegisteredDevice.
        return currentServers==null? new CServer[0] : currentServers;
    }

    public String getAccount() {
        // An empty string means no account is cached, and it is also returned when serialization
        // fails.
        String ret = "";
        if (currentAccount == null) {
            return ret;
        }
        try {
            ret = currentAccount.toJSONObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setAccount(String accountString) {
        if (accountString == null || accountString.equals("")) {
            return;
        }
        try {
            // Expects the account nested under an "account" key; on bad JSON the previous
            // currentAccount is kept.
            currentAccount = CAccount.fromJSONObject(new JSONObject(accountString).getJSONObject("account"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCloudApiUrl() {
        return apiClient.getApiUrlFromConfig();
    }

    public boolean checkServerRegistration(String uuid) {
        return apiClient.checkServerRegistration(uuid);
    }

    public boolean checkServerConnection(String deviceUUID) {
        return apiClient.checkServerConnection(deviceUUID);
    }

    /**
     * Each array entry maps to its "value" string at the same index; entries that are not objects
     * or lack "value" become "", so [{"value":"a"}, 5, {}] gives ["a", "", ""]. A null array gives
     * an empty result.
     */
    public String[] getResourcesForVersion(String version) {
        String[] ret;
        JSONArray resArray = apiClient.getResourcesForVersion(version);
        if (resArray != null) {
            ret = new String[resArray.length()];
            for (int i=0; i < ret.length; i++) {
                JSONObject obj = resArray.optJSONObject(i);
                if (obj != null) {
                    ret[i] = obj.optString("value", "");
                } else {
                    ret[i] = "";
                }
            }
        } else {
            ret = new String[0];
        }
        return ret;
    }
}
