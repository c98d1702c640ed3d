/*
 * Declares the app's asynchronous server calls, each taking string inputs and delivering the raw
 * response string through an xUtils cache callback.
 */
package com.jx.http;

import org.xutils.common.Callback;

public interface WebServiceCommon {

  void update(String vesioncode, Callback.CacheCallback<String> callback);

  void checkTicket(String type, String ticketCode, Callback.CacheCallback<String> callback);

  void inPark(String type, String ticketCode, String num, String checkResult, Callback.CacheCallback<String> callback);

  void deviceRegist(String device , Callback.CacheCallback<String>callback);

  void upTianbao(String number , Callback.CacheCallback<String>callback);

}
