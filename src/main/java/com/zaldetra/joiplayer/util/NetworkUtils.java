/*
 * Wraps blocking HTTP GET and POST calls over URLConnection and checks of the active network
 * through ConnectivityManager. Both request methods read the whole response into one string and
 * report failures only by logging. isWifiConnected builds on getActiveNetworkInfo.
 */
package com.zaldetra.joiplayer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

public class NetworkUtils {

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        // Returns null when there is no active network, so callers must check for null, as
        // isWifiConnected does.
        return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /**
     * 发送GET请求
     *
     * @param url   URL
     * @param param 请求参数
     * @return 响应消息
     */
    public static String httpGet(String url, String param) {
        StringBuilder result = new StringBuilder();
        BufferedReader in = null;
        try {
            // The query string is appended as given, with no URL encoding, so param must already
            // be encoded.
            String urlName = url + "?" + param;
            URL realUrl = new URL(urlName);
            URLConnection connection = realUrl.openConnection();
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                result.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            try{
                if(in!=null){
                    in.close();
                }
            } catch(Exception ex2){
                ex2.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * POST请求
     *
     * @param url   URL
     * @param param 请求参数
     * @return 得到的响应
     */
    public static String httpPost(String url, String param) {
        StringBuilder result = new StringBuilder();
        PrintWriter out = null;
        BufferedReader in = null;
        try {
            URL realUrl = new URL(url);
            URLConnection conn = realUrl.openConnection();
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // setDoOutput must come before getOutputStream; the param is then sent as the raw
            // request body.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // PrintWriter encodes the body with the platform default charset.
            out = new PrintWriter(conn.getOutputStream());
            out.print(param);
            out.flush();
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                result.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            try{
                if(out!=null){
                    out.close();
                }
                if(in!=null){
                    in.close();
                }
            } catch(IOException ex){
                ex.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * 判断是否为Wifi环境
     *
     * @param context 上下文
     * @return 结果
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo(context);
        // False when there is no active network, when it is not connected, or when it is any type
        // other than Wi-Fi.
        return networkInfo != null && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

}
