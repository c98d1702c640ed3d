/*
 * Holds the path appended to the stored server URL for requests.
 */
package com.jx.http;

import java.io.Serializable;

public class URLs implements Serializable{
    public static final String HOST="/CServer/AppInterface";//请求地址

}
