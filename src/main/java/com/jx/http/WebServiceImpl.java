/*
 * Builds and posts each server request through xUtils and hands the response to the caller's
 * callback asynchronously. The update check posts plain form fields to a fixed HTTPS address. The
 * other four calls wrap a method name, the stored appID and a nested Parameter object in JSON,
 * then encode it with JingxinDesUtil. They send the result as form field p to the stored url plus
 * URLs.HOST. The url, appID and id settings are read from SpFile on each call, so they must be
 * saved before these requests are made.
 */
package com.jx.http;

import com.jx.util.JingxinDesUtil;
import com.jx.util.PeizhiFile;
import com.jx.util.SpFile;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import javax.net.ssl.HttpsURLConnection;

public class WebServiceImpl implements WebServiceCommon {

  /**
   * Shared by all methods; each call replaces it with a new request before posting, so it only
   * holds the latest one.
   */
  private RequestParams params = null;


  @Override
  public void update(String vesioncode, Callback.CacheCallback<String> callback) {
    params = new RequestParams("https://app.vendor.example/appserives/Services.aspx");
    // Uses the platform's default SSL socket factory for this HTTPS connection.
    params.setSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
    try {
      params.addBodyParameter("AppId", PeizhiFile.update_code);
      params.addBodyParameter("Method", "AppVersion");
      params.addBodyParameter("token", "YOUR_TOKEN");
      params.addBodyParameter("AppType", "1");
      params.addBodyParameter("VersionCode", vesioncode);
      x.http().post(params, callback);
    } catch (Exception e) {
      // Failures while building the request are only printed; the callback is not invoked, so the
      // caller hears nothing.
      e.printStackTrace();
    }
  }

  @Override
  public void checkTicket(String type, String ticketCode, Callback.CacheCallback<String> callback) {
    // The path is appended directly to the stored base address, so a url ending in a slash yields
    // a double slash.
    params = new RequestParams(SpFile.getString("url") + URLs.HOST);
    try {
      JSONObject json = new JSONObject();
      json.put("AppID", SpFile.getString("appID"));
      json.put("AppSecret", "");
      json.put("Method", "CheckTicket");
      json.put("Parameter", ticketCode);
      JSONObject json2 = new JSONObject();
      json2.put("rct_id", SpFile.getString("id"));
      json2.put("rct_type", type);
      json2.put("rct_code", ticketCode);
      // This nested object replaces the ticket code put under Parameter above, so the server
      // receives id, type and code.
      json.put("Parameter", json2);
      // The whole JSON request is encoded into a single string and sent as form field p.
      String result = JingxinDesUtil.encode(json.toString());
      params.addBodyParameter("p", result);
      params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
      x.http().post(params, callback);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void inPark(String type, String ticketCode, String num, String checkResult, Callback.CacheCallback<String> callback) {
    params = new RequestParams(SpFile.getString("url") + URLs.HOST);
    try {
      // checkResult must be a JSON object holding every key read below; any missing key makes
      // getString throw.
      JSONObject jsonpush = new JSONObject(checkResult);
      JSONObject json = new JSONObject();
      json.put("AppID", SpFile.getString("appID"));
      json.put("AppSecret", "");
      json.put("Method", "InRecord");
      JSONObject json2 = new JSONObject();
      json2.put("barcode", jsonpush.getString("barcode"));
      json2.put("identity", jsonpush.getString("identity"));
      json2.put("medium", jsonpush.getString("medium"));
      json2.put("num", num);
      json2.put("productid", jsonpush.getString("productid"));
      json2.put("projectid", jsonpush.getString("projectid"));
      json2.put("terminalid", jsonpush.getString("terminalid"));
      json2.put("terminalip", jsonpush.getString("terminalip"));
      json2.put("ticketcode", jsonpush.getString("ticketcode"));
      json2.put("transaction", jsonpush.getString("transaction"));
      json2.put("splitType", jsonpush.getString("splitType"));
      json2.put("splitcode", jsonpush.getString("splitcode"));
      // The server field two takes its value from the intwo key of the check result.
      json2.put("two", jsonpush.getString("intwo"));
      json.put("Parameter", json2);
      String result = JingxinDesUtil.encode(json.toString());
      params.addBodyParameter("p", result);
      params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
      x.http().post(params, callback);
    } catch (Exception e) {
      e.printStackTrace();
      // Unlike the other calls, a build failure here reaches the caller through onError followed
      // by onFinished.
      callback.onError(e, false);
      callback.onFinished();
    }
  }

  @Override
  public void deviceRegist(String device, Callback.CacheCallback<String> callback) {
    params = new RequestParams(SpFile.getString("url") + URLs.HOST);
    try {
      JSONObject json = new JSONObject();
      json.put("AppID", SpFile.getString("appID"));
      json.put("AppSecret", "");
      json.put("Method", "CTerminal");
      JSONObject json2 = new JSONObject();
      // The device code is the only parameter sent with the CTerminal method.
      json2.put("rct_code", device);
      json.put("Parameter", json2);
      String result = JingxinDesUtil.encode(json.toString());
      params.addBodyParameter("p", result);
      params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
      x.http().post(params, callback);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void upTianbao(String number, Callback.CacheCallback<String> callback) {
    params = new RequestParams(SpFile.getString("url") + URLs.HOST);
    try {
      JSONObject json = new JSONObject();
      json.put("AppID", SpFile.getString("appID"));
      json.put("AppSecret", "");
      json.put("Method", "DaqAccessResourceTotal");
      JSONObject json2 = new JSONObject();
      // Pairs the stored id with the pushed count.
      json2.put("rct_id", SpFile.getString("id"));
      json2.put("push_number", number);
      json.put("Parameter",json2);
      String result = JingxinDesUtil.encode(json.toString());
      params.addBodyParameter("p",result);
      params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
      x.http().post(params,callback);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
