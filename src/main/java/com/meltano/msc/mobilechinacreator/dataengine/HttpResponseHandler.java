/*
 * Turns the outcome of one form POST into a single ServerCallback call. ServerEngine.serverCall
 * fills the four setters before posting. On success the body is decoded with
 * ServerEngine.decodeCmd and split into head and data, then passed first to DE.serverCallback for
 * shared handling and, if DE lets it through, to the caller's callback. Network failures report
 * code -1 and malformed envelopes code -2, both with null data.
 */
package com.meltano.msc.mobilechinacreator.dataengine;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Map;

public class HttpResponseHandler extends AsyncHttpResponseHandler {

    private ServerCallback callback;
    /**
     * When true, a reply whose head says success is saved through writeDataToCache; off by
     * default.
     */
    private boolean needCache = false;
    private String callName;
    private Map<String, Object> callParams;

    public void setCache(boolean needCache) {
        this.needCache = needCache;
    }

    public void setCallback(ServerCallback callback) {
        this.callback = callback;
    }

    public void setCallName(String callName) {
        this.callName = callName;
    }

    public void setCallParams(Map<String, Object> callParams) {
        this.callParams = callParams;
    }


    public void onFailure(Throwable throwable) {
        throwable.printStackTrace();
        if (this.callback != null) {
            this.callback.serverCallback(this.callName, null, false, -1, "网络连接异常，请检查网络！", this.callParams);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        String jsonStr = new String(responseBody);
        Map<String, Object> objectMap = ServerEngine.decodeCmd(jsonStr);
        if (objectMap == null) {
            if (this.callback != null) {
                this.callback.serverCallback(this.callName, null, false, -2, "后台数据封装错误！", this.callParams);
            }
            return;
        }
        if (objectMap.get("head") == null) {
            if (this.callback != null) {
                this.callback.serverCallback(this.callName, null, false, -2, "后台数据封装错误！", this.callParams);
            }
            return;
        }
        Map head = (Map) objectMap.get("head");
        Map data = (Map) objectMap.get("data");
        // head must carry success and code as strings, and code must parse as an int, or the lines
        // below throw.
        String success = (String) head.get("success");
        String code = (String) head.get("code");
        String desc = (String) head.get("desc");

        //通知 DE，网络请求返回数据，让其执行公用统一处理，如果公用处理返回已处理则不再调用callback
        boolean willContinue = DE.serverCallback(this.callName, data, success.equals("true"), Integer.parseInt(code), desc, this.callParams);
        if (willContinue) {
            if (this.callback != null) {
                this.callback.serverCallback(this.callName, data, success.equals("true"), Integer.parseInt(code), desc, this.callParams);
            }
        }

        // The cache write happens even when DE consumed the result, and it stores the undecoded
        // body so readDataFromCache can run decodeCmd on it.
        if (success.equals("true") && this.needCache) {
            ServerEngine.writeDataToCache(this.callName, this.callParams, jsonStr);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
        e.printStackTrace();
        if (this.callback != null) {
            this.callback.serverCallback(this.callName, null, false, -1, "网络连接异常，请检查网络！", this.callParams);
        }
    }
}
