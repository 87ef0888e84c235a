/*
 * Collects device and network identifiers: SHA-1 and SHA-256 hex digests, a hashed device ID built
 * from the Android ID, the gservices ID, the carrier code and build fields, a user-agent string,
 * the connected Wi-Fi SSID and the device's public host. Public host lookup runs in two stages.
 * Local network interfaces are scanned first for a reachable, non-private address. Only if that
 * yields nothing are four IP-echo web services queried in turn, and each result passes through
 * filterPublicAddress and hostFromAddress. Network steps first check isNetworkConnected and use a
 * shorter AddressTimeout on Wi-Fi, and most failures are swallowed and returned as null or false.
 */
package net.dorredex.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebSettings;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class NetworkIdentity {

    private static final String[] mediaColumns = new String[] {
            MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME
    };

    /**
     * Encodes the text as ISO-8859-1, so any character outside that charset becomes '?' before
     * hashing, and then hex-encodes the 20-byte digest through Hasher.toHex. A null input or any
     * exception yields null rather than a thrown error.
     */
    public static String sha1Hex(String plainText)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] b = plainText.getBytes("iso-8859-1");
            md.update(b, 0, b.length);
            byte[] sha1hash = md.digest();
            return Hasher.toHex(sha1hash);
        }
        catch (Exception ignored)
        {
        }
        return null;
    }

    /**
     * Hashes the raw bytes as given, with no charset step. A null array throws inside the try and
     * returns null.
     */
    public static String sha256Hex(byte[] plainBinaryData)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(plainBinaryData, 0, plainBinaryData.length);
            byte[] sha256hash = md.digest();
            return Hasher.toHex(sha256hash);
        }
        catch (Exception ignored)
        {
        }
        return null;
    }

    /**
     * Scans from the last possible start position down to 0 and checks only positions whose
     * character equals the lower- or upper-case first letter of sub. For example, s "Model ZX" and
     * sub "zx" give length 2 and start at i=6, where 'Z' matches alt and regionMatches confirms
     * it. An empty sub returns false, and a sub longer than s never enters the loop.
     */
    public static boolean containsIgnoreCase(String s, String sub) {
        final int length = sub.length();
        if (length == 0) return false;
        final char first = Character.toLowerCase(sub.charAt(0));
        final char alt = Character.toUpperCase(sub.charAt(0));
        for (int i = s.length() - length; i >= 0; i--) {
            final char c = s.charAt(i);
            if ((c == first || c == alt) && s.regionMatches(true, i, sub, 0, length))
                return true;
        }
        return false;
    }

    /**
     * Builds a Dalvik-style agent only on release builds (codename "REL") with a non-empty release
     * string and model, and only when java.vm.version has at least 5 characters. The result has
     * the form "Dalvik/<vm> (Linux; U; Android <release>; <model> Build/<id>)", and the " Build/"
     * part is dropped when Build.ID is empty. In any other case the method returns null.
     */
    public static String getVmUserAgent()
    {
        String userAgent = null;
        boolean release = "REL".equals(Build.VERSION.CODENAME);
        String model = Build.MODEL;
        String releaseVerion = Build.VERSION.RELEASE;
        String vmVersion = System.getProperty("java.vm.version");
        if (vmVersion != null && vmVersion.length() >= 5) {
            if (release)
                if (releaseVerion != null && !releaseVerion.isEmpty() && Build.MODEL != null && !Build.MODEL.isEmpty()) {
                    StringBuilder buffer = new StringBuilder(64);
                    buffer.append("Dalvik/");
                    buffer.append(vmVersion);
                    buffer.append(" (Linux; U; Android ");
                    buffer.append(releaseVerion);
                    buffer.append("; ");
                    buffer.append(model);
                    String buildID = Build.ID;
                    if (buildID.length() > 0) {
                        buffer.append(" Build/");
                        buffer.append(buildID);
                    }
                    buffer.append(")");
                    userAgent = buffer.toString();
                }
        }
        return userAgent;
    }

    /**
     * Queries the gservices content provider for its android_id row and reads column 1 as a
     * decimal long. For example, "255" becomes "ff", while "0" and non-numeric text leave the
     * result null. Any exception, including a missing provider, is caught and yields null, and the
     * stack trace is printed only when debugFlag is set.
     */
    @SuppressLint("HardwareIds")
    public static String getGsfAndroidId(Context context, boolean debugFlag) {

        String gsfAndroidID = null;

        try {
            Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
            String ID_KEY = "android_id";
            String params[] = {ID_KEY};
            Cursor c = context.getContentResolver().query(URI, null, null, params, null);

            if (c != null && c.moveToFirst() && c.getColumnCount() >= 2) {

                try {
                    Long gsfNumericID = Long.parseLong(c.getString(1));
                    // Long.toHexString treats negative values as unsigned, so a negative ID
                    // becomes a 16-digit hex string rather than one with a minus sign.
                    String gsfHexaID = Long.toHexString(gsfNumericID);
                    if (gsfHexaID != null && !gsfHexaID.isEmpty() && !gsfHexaID.equals("0"))
                        gsfAndroidID = gsfHexaID;
                } catch (NumberFormatException e) {
                    // a non-numeric id leaves the result unset
                }
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch (Exception e) {
            if (debugFlag) e.printStackTrace();
        }

        return gsfAndroidID;
    }

    public static String getPublicHost(Context context, boolean debugFlag)
    {
        // Host type 2 asks for the reverse-resolved host name, not the numeric address, and
        // debugFlag doubles as the logging flag.
        return resolvePublicHost(context, null, debugFlag, 2);
    }

    /**
     * Resolves the public host in order: interface scan first, then the web services, whose
     * address is converted with the same hostType. When the manager is null it is fetched from the
     * context so that both stages share one instance.
     */
    public static String resolvePublicHost(Context context, ConnectivityManager manager, boolean triggerNetworkSettings, final int hostType) {
        String gotPublicHost = null;
        TimingLog logTiming = new TimingLog(triggerNetworkSettings);

        if (manager == null)
            manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        gotPublicHost = findPublicHostViaInterfaces(context, manager, triggerNetworkSettings, hostType);

        if (gotPublicHost == null)
            gotPublicHost = hostFromAddress(fetchPublicAddressFromServices(context, manager, triggerNetworkSettings), triggerNetworkSettings, hostType);

        logTiming.mark("BUILD HOST getPublicHostProperty");

        return gotPublicHost;
    }

    /**
     * Returns as soon as an interface address passes filterPublicAddress, answers isReachable
     * within the timeout and converts to a valid host for hostType. Each isReachable call blocks
     * for up to that timeout, so total time grows with the number of candidate addresses. Returns
     * null when offline, when no address qualifies, or when enumeration throws.
     */
    public static String findPublicHostViaInterfaces(Context context, ConnectivityManager manager, boolean triggerNetworkSettings, final int hostType) {

        if (manager == null)
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (!isNetworkConnected(manager)) return null;

        TimingLog logTiming = new TimingLog(triggerNetworkSettings);
        String gotPublicHost = null;

        NetworkInfo info = manager.getActiveNetworkInfo();
        int addressTimeOut = (isWifiNetwork(info) ? AddressTimeout.WIFI_INTERFACE : AddressTimeout.MOBILE_INTERFACE);

        try {
            Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface nif = (NetworkInterface) networkInterfaces.nextElement();
                Enumeration inetAddresses = nif.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = filterPublicAddress((InetAddress)inetAddresses.nextElement(), triggerNetworkSettings);
                    if (inetAddress != null) {
                        if (inetAddress.isReachable(addressTimeOut)) {
                            gotPublicHost = hostFromAddress(inetAddress, triggerNetworkSettings, hostType);
                            if (gotPublicHost != null) {
                                return gotPublicHost;
                            }
                        } else {
                            ChunkedLog.logChunked(triggerNetworkSettings, "BUILD HOST address is not reachable!");
                        }
                    }
                }
            }
            if (triggerNetworkSettings) {
                // Reached only when every address was rejected. It re-enumerates interfaces so
                // that the log can distinguish "no interfaces at all" from "none qualified".
                if (NetworkInterface.getNetworkInterfaces() == null || NetworkInterface.getNetworkInterfaces().hasMoreElements() == false)
                    ChunkedLog.logChunked(triggerNetworkSettings, "BUILD HOST has no network interfaces!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        logTiming.mark("BUILD HOST getPublicInetAddressViaNetworkInterfaces");

        return gotPublicHost;
    }

    public static InetAddress fetchPublicAddress(Context context, ConnectivityManager manager, String urlAddress, boolean networkSettings)
    {
        try {
            String ipResponse = fetchPublicIpFromUrl(context, manager, urlAddress, networkSettings);
            ChunkedLog.logChunked(networkSettings, "BUILD HOST response IP: " + ipResponse);
            return filterPublicAddress(InetAddress.getByName(ipResponse), networkSettings);
        }
        catch(Exception e) {
            if (networkSettings) e.printStackTrace();
        }
        return null;
    }

    /**
     * Tries four IP-echo services in fixed order and stops at the first that yields a public
     * address. In the worst case it makes four sequential HTTP attempts, each bounded by the
     * connect and read timeouts.
     */
    public static InetAddress fetchPublicAddressFromServices(Context context, ConnectivityManager manager, boolean networkSettings)
    {
        InetAddress address = null;

        address = fetchPublicAddress(context, manager, "https://ipinfo.io/ip", networkSettings);

        if (address == null)
            address = fetchPublicAddress(context, manager, "https://checkip.amazonaws.com/", networkSettings);

        if (address == null)
            address = fetchPublicAddress(context, manager, "https://api64.ipify.org", networkSettings);

        if (address == null)
            address = fetchPublicAddress(context, manager, "https://trackip.net/ip", networkSettings);

        return address;
    }

    /* Reads the first response line of the given IP info URL; null when offline or on failure. */
    public static String fetchPublicIpFromUrl(Context context, ConnectivityManager manager, String addressURL, boolean triggerNetworkSettings) {

        if (manager == null)
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (!isNetworkConnected(manager)) return null;

        TimingLog logTiming = new TimingLog(triggerNetworkSettings);
        String gotPublicHost = null;

        NetworkInfo info = manager.getActiveNetworkInfo();
        // Uses URL timeouts longer than the interface timeouts, because a full HTTPS round trip is
        // involved.
        int httpTimeOut = (isWifiNetwork(info) ? AddressTimeout.WIFI_URL : AddressTimeout.MOBILE_URL);

        HttpURLConnection httpUrlConnection = null;
        InputStream httpUrlInputStream = null;
        BufferedReader httpUrlBufferedReader = null;

        try {
            URL url = new URL(addressURL);
            // Proxy.NO_PROXY connects directly, so the service sees the device's own egress
            // address rather than that of a configured proxy.
            httpUrlConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            httpUrlConnection.setConnectTimeout(httpTimeOut);
            httpUrlConnection.setReadTimeout(httpTimeOut);

            ChunkedLog.logChunked(triggerNetworkSettings, "BUILD HOST connecting to: " + addressURL);

            // A failed getResponseCode is mapped to -1, so that it takes the non-2xx branch and
            // only logs instead of aborting the method.
            int responseCode = -1;
            try
            {
                responseCode = httpUrlConnection.getResponseCode();
            } catch (Exception e) {
                if (triggerNetworkSettings) e.printStackTrace();
                responseCode = -1;
            }

            if (responseCode >= 200 && responseCode < 300) {
                httpUrlInputStream = httpUrlConnection.getInputStream();
                httpUrlBufferedReader = new BufferedReader(new InputStreamReader(httpUrlInputStream));
                // Only the first line is kept, since these services answer with the bare address.
                // An empty body makes readLine return null.
                String responseLine = httpUrlBufferedReader.readLine();

                ChunkedLog.logChunked(triggerNetworkSettings, "BUILD HOST response line: " + responseLine);

                gotPublicHost = responseLine;
            } else {
                ChunkedLog.logChunked(triggerNetworkSettings, "BUILD HOST responseCode: " + responseCode);
            }

        } catch (Exception e) {
            if (triggerNetworkSettings) e.printStackTrace();
        } finally {
            // Cleanup runs on every path, and each close is guarded on its own so that one failure
            // does not skip the rest.
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
            if (httpUrlInputStream != null) {
                try
                {
                    httpUrlInputStream.close();
                }
                catch (Exception e)
                {
                    if (triggerNetworkSettings) e.printStackTrace();
                }
            }
            if (httpUrlBufferedReader != null) {
                try
                {
                    httpUrlBufferedReader.close();
                }
                catch (Exception e)
                {
                    if (triggerNetworkSettings) e.printStackTrace();
                }
            }
        }

        logTiming.mark("BUILD HOST getPublicInetAddressViaURL");

        return gotPublicHost;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the application context. Empty or "0" values become
     * null. A null from getString fails on isEmpty inside the try and also ends as null.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context, boolean debugFlag) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId.isEmpty() || androidId.equals("0")) androidId = null;
        } catch (Exception e) {
            androidId = null;
            if (debugFlag) e.printStackTrace();
        }
        return androidId;
    }

    /**
     * Concatenates the Android ID, the gservices ID, the MCC and MNC digits, and the build
     * fingerprint, device, board and manufacturer, then SHA-1 hashes the result. A missing ID is
     * replaced by the fixed 16-character fallback, so the output stays defined but less
     * distinctive. The method returns null only if sha1Hex does.
     */
    public static String getUniqueId(Context context, boolean debugFlag)
    {
        String androidId = getAndroidId(context, debugFlag); if (androidId == null) androidId = "1234567890abcdef";
        ChunkedLog.logChunked(debugFlag, "uniqueID_Debug:  androidId = " + androidId);
        String gsfAndroidId = getGsfAndroidId(context, debugFlag); if (gsfAndroidId == null) gsfAndroidId = "1234567890abcdef";
        ChunkedLog.logChunked(debugFlag, "uniqueID_Debug:  gsfAndroidId = " + gsfAndroidId);
        // The MCC and MNC are ints, so leading zeros are lost. For example, MCC 310 and MNC 26
        // give "31026", and with no SIM both are typically 0, giving "00".
        String hni = Integer.toString(context.getResources().getConfiguration().mcc) + Integer.toString(context.getResources().getConfiguration().mnc);
        ChunkedLog.logChunked(debugFlag, "uniqueID_Debug:  Device-information - hni = " + hni);
        String buildFingerprint = Build.FINGERPRINT;
        String deviceName = Build.DEVICE;
        String boardName = Build.BOARD;
        String deviceManufacturer = Build.MANUFACTURER;
        ChunkedLog.logChunked(debugFlag, "uniqueID_Debug:  Device-information - buildFingerprint = " + buildFingerprint + " - deviceName = " + deviceName + " - boardName = " + boardName + " - deviceManufacturer = " + deviceManufacturer);
        String rawUniqueID = androidId + gsfAndroidId + hni + buildFingerprint + deviceName + boardName + deviceManufacturer;
        ChunkedLog.logChunked(debugFlag, "uniqueID_Debug:  rawUniqueID = " + rawUniqueID);
        String uniqueID = null;
        try {
            uniqueID = NetworkIdentity.sha1Hex(rawUniqueID);
            ChunkedLog.logChunked(debugFlag, "uniqueID_Debug:  SHA1-Success - uniqueID = " + uniqueID);
        } catch (Exception e) {
            ChunkedLog.logChunked(debugFlag, "uniqueID_Debug:  SHA1-Exception - uniqueID = " + uniqueID);
        }
        return uniqueID;
    }

    /**
     * Chooses the agent in order: the http.agent system property, then getVmUserAgent, then the
     * WebView default. If the brand is non-empty, absent from the agent (case-insensitively) and
     * the model text appears in it, the model is prefixed with the capitalized brand. For example,
     * brand "zeta" and model "Q5" turn "...; Q5 Build/..." into "...; Zeta Q5 Build/...".
     */
    public static String getUserAgent(Context context) {
        String userAgent = System.getProperty("http.agent");
        if (userAgent == null || userAgent.isEmpty()) {
            userAgent = getVmUserAgent();
            if (userAgent == null || userAgent.isEmpty()) {
                userAgent = WebSettings.getDefaultUserAgent(context);
            }
        }
        if (userAgent != null && !userAgent.isEmpty()) {
            String model;
            if ((model = Build.MODEL) == null) return userAgent;
            String brand;
            if ((brand = Build.BRAND) == null || brand.isEmpty() || containsIgnoreCase(userAgent, brand) || !userAgent.contains(model)) return userAgent;
            final String capitalizedBrand = brand.substring(0, 1).toUpperCase(Locale.ENGLISH) + brand.substring(1);
            // String.replace substitutes every occurrence of the model text, not only the first.
            userAgent = userAgent.replace(model, (capitalizedBrand + " " + model));
        }
        return userAgent;
    }

    /**
     * Returns the SSID only while the active network counts as Wi-Fi according to isWifiNetwork.
     * The value keeps any surrounding quotes that WifiInfo includes. When the connection info
     * hides the SSID, the method falls back to the configured network whose networkId matches the
     * current one.
     */
    public static String getWifiSsid(Context context) {
        String ssid = null;
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        if (isWifiNetwork(mWifi)) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ssid = wifiInfo.getSSID();
            ssid = cleanSsid(ssid);
            if (ssid == null) {
                // Configured networks are read only below API 29 or when fine location is granted,
                // and the entry matching the connected network id is taken.
                if (Build.VERSION.SDK_INT < 29 || ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
                    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                    for (WifiConfiguration config : list) {
                        if (config.networkId == wifiInfo.getNetworkId()) {
                            ssid = cleanSsid(config.SSID);
                            break;
                        }
                    }
                }
            }
        }
        return ssid;
    }

    /**
     * Applies a polynomial rolling hash with multiplier 31 over the chars, starting from a fixed
     * seed, and long arithmetic wraps silently on overflow. An empty string returns the seed
     * unchanged. For "a" (char 97), the result is seed*31 + 97.
     */
    public static long hash64(String string) {
        long hash = 1125899906842597L;
        int strLen = string.length();

        for (int i = 0; i < strLen; i++) {
            hash = 31*hash + string.charAt(i);
        }

        return hash;
    }

    /**
     * getPackageInfo throws when the name is unknown to the package manager, and any exception,
     * including a null name, is reported as not installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo(packageName, 0);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /* Check if the network is currently connected. */
    @SuppressLint("MissingPermission")
    public static boolean isNetworkConnected(ConnectivityManager connMgr) {
        boolean networkConnected = false;
        try
        {
            // A null manager or a SecurityException lands in the catch and reports false.
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            networkConnected = (info != null && info.isConnected());
        } catch (Exception ignore) {
        }
        return networkConnected;
    }

    /* Check whether the current thread is the main thread. */
    public static boolean isMainThread() {
        // Looper.isCurrentThread needs API 23 or later.
        return Looper.getMainLooper().isCurrentThread();
    }

    /* Determine if the current connection is an Android Wifi connection. */
    public static final boolean isWifiNetwork(NetworkInfo info) {
        if (info == null)
            return false;
        // WiMAX counts as Wi-Fi, so it receives the shorter Wi-Fi timeouts. A disconnected Wi-Fi
        // info returns false.
        return (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_WIMAX) && info.isConnected();
    }

    /* Return a valid host name or IP address string from a given InetAddress (1 = address, 2 = host name, 3 = canonical host name). */
    public static String hostFromAddress(InetAddress inetAddress, boolean triggerNetworkSettings, final int hostType) {
        // Any hostType other than 1, 2 or 3 leaves host null, as does a null address.
        String host = null;
        if (inetAddress != null)
        {
            if (hostType == 1)
                host = validIpAddress(inetAddress.getHostAddress(), triggerNetworkSettings);
            else if (hostType == 2)
                host = validHostName(inetAddress.getHostName(), triggerNetworkSettings);
            else if (hostType == 3)
                host = validHostName(inetAddress.getCanonicalHostName(), triggerNetworkSettings);
        }
        return host;
    }

    /* Validate the hostname retrieved from the given InetAddress. */
    public static String validHostName(String host, boolean triggerNetworkSettings)
    {
        ChunkedLog.logChunked(triggerNetworkSettings, "BUILD HOST name check: " + host);

        boolean validName = false;
        if (host != null && host.length() >= 4 && host.contains(".")) {
            if (host.contains("."))
            {
                String[] tldSplit = host.split("\\.");
                if (tldSplit.length > 0 && tldSplit[tldSplit.length - 1] != null && tldSplit[tldSplit.length - 1].length() >= 2) {
                    int tldCodePoint;
                    boolean tldIsNumber = true;
                    for (int offset = 0; offset < tldSplit[tldSplit.length-1].length(); offset += Character.charCount(tldCodePoint)) {
                        tldCodePoint = Character.codePointAt(tldSplit[tldSplit.length-1], offset);
                        if (!Character.isDigit(tldCodePoint)) {
                            tldIsNumber = false;
                        }
                    }
                    if (!tldIsNumber) {
                        validName = true;
                    }
                }
            }
        }
        if (validName) {
            ChunkedLog.logChunked(triggerNetworkSettings, "BUILD HOST name found: " + host);
            return host;
        } else {
            if (host != null) {
                ChunkedLog.logChunked(triggerNetworkSettings, "BUILD HOST name invalid: " + host);
            }
        }
        return null;
    }

    /* Validate the IP address retrieved from the given InetAddress. */
    public static String validIpAddress(String address, boolean triggerNetworkSettings)
    {
        // Only null or whitespace-only strings are rejected here, and the text is not checked as
        // an address format.
        if (address != null && !address.trim().isEmpty()) {
            ChunkedLog.logChunked(triggerNetworkSettings, "BUILD HOST IP address found: " + address);
        } else {
            ChunkedLog.logChunked(triggerNetworkSettings, "BUILD HOST IP address invalid: " + address);
            address = null;
        }
        return address;
    }

    /* Validate the public address retrieved from the given InetAddress. */
    public static InetAddress filterPublicAddress(InetAddress inetAddress, boolean triggerNetworkSettings)
    {
        InetAddress publicAddress = inetAddress;
        if (inetAddress != null) {
            if (triggerNetworkSettings) {
                ChunkedLog.logChunked(triggerNetworkSettings, "BUILD HOST class: " + inetAddress.getClass().getSimpleName()
                        + " isLoopbackAddress: " + inetAddress.isLoopbackAddress()
                        + " isSiteLocalAddress: " + inetAddress.isSiteLocalAddress()
                        + " isLinkLocalAddress: " + inetAddress.isLinkLocalAddress()
                        + " isMulticastAddress: " + inetAddress.isMulticastAddress()
                        + " isAnyLocalAddress: " + inetAddress.isAnyLocalAddress());
            }
            if (publicAddress.isLoopbackAddress() || publicAddress.isSiteLocalAddress() || publicAddress.isLinkLocalAddress()) {
                ChunkedLog.logChunked(triggerNetworkSettings, "BUILD HOST address is not public!");
                publicAddress = null;
            }
        }
        return publicAddress;
    }

    /* Return null for an unknown or blank SSID. */
    public static String cleanSsid(String ssid)
    {
        // "<unknown ssid>" is the value WifiInfo reports when the SSID is not available to the
        // caller.
        if (ssid != null && (ssid.equals("<unknown ssid>") || ssid.trim().isEmpty())) {
            return null;
        }
        return ssid;
    }


    /* AddressTimeout Class - Timeout settings used by methods for resolving public addresses. */
    private static class AddressTimeout {
        /**
         * All values are in milliseconds. The interface values feed InetAddress.isReachable, and
         * the URL values feed both the connect and read timeouts, so one URL attempt can take up
         * to twice its value.
         */
        static final int MOBILE_INTERFACE = 1200;
        static final int WIFI_INTERFACE = 700;
        static final int MOBILE_URL = 2400;
        static final int WIFI_URL = 1400;
    }


}
