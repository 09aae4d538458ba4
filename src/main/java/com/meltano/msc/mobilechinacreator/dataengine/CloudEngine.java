/*
 * Holds static settings for a remote file service and builds from them the URL used for uploads
 * and folder creation. Setting the host, port or file-host name rebuilds both the host URL and the
 * servlet URL, so the two stay in step. The next host, port or name change overwrites anything set
 * through setRequestHostURL or setRequestURL. writeFile and createPath put the client name, key
 * and target path into a RequestMap and pass it, with the URL current at call time, to
 * CouldHttpRequester. The outcome is reported through the given CloudCallback.
 */
package com.meltano.msc.mobilechinacreator.dataengine;

import java.io.File;

/**
 * @Description 云引擎文件服务
 */
public class CloudEngine {
    private static String hostIp = "172.16.33.42";
    private static String hostPort = "8008";
    private static String fileHostNAME = "fe";
    private static String fileHostServlet = "/FileServlet";
    private static String requestHostURL = "http://" + hostIp + ":" + hostPort;
    private static String requestURL = "http://172.16.33.42:8008/fe/FileServlet";
    private static String clientName = "YOUR_CLIENT_NAME";
    private static String clientKey;

    public static void setHostIp(String hostIp) {
        CloudEngine.hostIp = hostIp;
        updatarequestURL();
    }

    public static void setHostPort(String hostPort) {
        CloudEngine.hostPort = hostPort;
        updatarequestURL();
    }

    public static void setFileHostNAME(String fileHostNAME) {
        CloudEngine.fileHostNAME = fileHostNAME;
        updatarequestURL();
    }

    /**
     * This leaves hostIp and hostPort unchanged, so a later setHostIp or setHostPort replaces this
     * host URL with one built from those fields.
     */
    public static void setRequestHostURL(String requestHostURL) {
        CloudEngine.requestHostURL = requestHostURL;
        requestURL = requestHostURL + "/" + fileHostNAME + fileHostServlet;
    }

    public static void setRequestURL(String requestURL) {
        CloudEngine.requestURL = requestURL;
    }

    /**
     * For width 100 and high 80 this returns "?size=100*80". It is a bare query string, so it fits
     * only a URL that has no query yet.
     */
    public static String appendSizeParam(int width, int high) {
        String size = "?size=" + width + "*" + high;
        return size;
    }

    public static String getRequestURL() {
        return requestURL;
    }

    public static String getfileHostURL() {
        return requestHostURL + "/" + fileHostNAME;
    }

    public static void setClientName(String clientName) {
        CloudEngine.clientName = clientName;
    }

    public static void setClientKey(String clientKey) {
        CloudEngine.clientKey = clientKey;
    }

    public static void writeFile(String srcPath, String savePath, Object ref, CloudCallback cloudCallback) {
        RequestMap requestMap = new RequestMap();
        requestMap.setClientKey(clientKey);
        requestMap.setClientName(clientName);
        requestMap.setSavePath(savePath);
        CouldHttpRequester.uploadFile("writeFile", new File(srcPath), requestMap, requestURL, ref, cloudCallback);
    }

    public static void createPath(String savePath, Object ref, CloudCallback cloudCallback) {
        RequestMap requestMap = new RequestMap();
        requestMap.setClientKey(clientKey);
        requestMap.setClientName(clientName);
        requestMap.setSavePath(savePath);
        CouldHttpRequester.createPath("createPath", requestMap, requestURL, ref, cloudCallback);
    }

    private static void updatarequestURL() {
         requestHostURL = "http://" + hostIp + ":" + hostPort;
           requestURL = requestHostURL+"/"+fileHostNAME+fileHostServlet;
    }


}
