package com.jx.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jx.App;
import com.jx.util.PeizhiFile;
import com.jx.util.SpFile;

import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.common.Callback;
import org.xutils.x;

@RunWith(RobolectricTestRunner.class)
public class WebServiceImplTest {
    private ParkServer server;
    private final WebServiceImpl service = new WebServiceImpl();

    /** Keeps what the request ended in. */
    static class Answer implements Callback.CacheCallback<String> {
        volatile String result;
        volatile Throwable error;
        volatile boolean finished;

        @Override
        public void onSuccess(String result) {
            this.result = result;
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            error = ex;
        }

        @Override
        public void onCancelled(CancelledException cex) {
        }

        @Override
        public void onFinished() {
            finished = true;
        }

        @Override
        public boolean onCache(String result) {
            return false;
        }

        /** Idles the main looper, where xUtils calls back, until the request is over. */
        Answer await() throws InterruptedException {
            for (int i = 0; i < 500 && !finished; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("the request ended", finished);
            return this;
        }

        JSONObject json() throws Exception {
            assertNull(error);
            return new JSONObject(result);
        }
    }

    @Before
    public void start() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        server = new ParkServer(Collections.singletonMap("T100", "P7"), 5);
        setting("url", "http://127.0.0.1:" + server.port());
        setting("appID", "park-1");
        setting("id", "3");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Writes a setting where SpFile reads it: xUtils keeps the application of the first test. */
    private static void setting(String key, String value) {
        x.app().getSharedPreferences(SpFile.NAME, Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    private JSONObject parameter() throws Exception {
        assertEquals("park-1", server.received.getString("AppID"));
        return server.received.getJSONObject("Parameter");
    }

    @Test
    public void deviceRegistGetsATerminalId() throws Exception {
        Answer answer = new Answer();
        service.deviceRegist("gate-A", answer);
        assertEquals("1", answer.await().json().getString("rct_id"));
        assertEquals("CTerminal", server.received.getString("Method"));
        assertEquals("gate-A", parameter().getString("rct_code"));
    }

    private JSONObject check(String ticket) throws Exception {
        Answer answer = new Answer();
        service.checkTicket("2", ticket, answer);
        return answer.await().json();
    }

    @Test
    public void checkTicketAnswersItsFields() throws Exception {
        JSONObject result = check("T100");
        assertTrue(result.getBoolean("valid"));
        assertEquals("P7", result.getString("productid"));
        assertEquals("3", result.getString("terminalid"));
        assertEquals("CheckTicket", server.received.getString("Method"));
        assertEquals("2", parameter().getString("rct_type"));
        assertEquals("T100", parameter().getString("rct_code"));
    }

    @Test
    public void inParkRecordsTheEntryFromTheCheck() throws Exception {
        String checkResult = check("T100").toString();
        Answer answer = new Answer();
        service.inPark("2", "T100", "2", checkResult, answer);
        assertEquals(2, answer.await().json().getInt("count"));
        assertEquals("InRecord", server.received.getString("Method"));
        JSONObject sent = parameter();
        assertEquals("2", sent.getString("num"));
        assertEquals("P7", sent.getString("productid"));
        assertEquals("0", sent.getString("two"));
    }

    @Test
    public void upTianbaoReportsTheCount() throws Exception {
        Answer answer = new Answer();
        service.upTianbao("42", answer);
        assertTrue(answer.await().json().getBoolean("Success"));
        assertEquals("DaqAccessResourceTotal", server.received.getString("Method"));
        assertEquals("42", server.counts.get("3"));
    }

    /** The update server answers over TLS only, and only a client that trusts its certificate reaches it. */
    @Test
    public void updateAsksTheUpdateServer() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.proxyPort()));
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            Answer untrusted = new Answer();
            service.update("4", untrusted);
            assertNotNull(untrusted.await().error);
            assertNull(server.received);
            HttpsURLConnection.setDefaultSSLSocketFactory(server.tls.getSocketFactory());
            Answer answer = new Answer();
            service.update("4", answer);
            assertTrue(answer.await().json().getBoolean("update"));
            assertEquals("AppVersion", server.received.getString("Method"));
            assertEquals(PeizhiFile.update_code, server.received.getString("AppId"));
            assertEquals("4", server.received.getString("VersionCode"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void failuresReachTheCallerOrSendNothing() throws Exception {
        assertFalse(check("T999").getBoolean("valid"));

        server.received = null;
        Answer incomplete = new Answer();
        service.inPark("2", "T100", "1", "{\"barcode\":\"T100\"}", incomplete);
        assertNotNull(incomplete.await().error);
        assertNull(server.received);

        setting("url", "");
        Answer unreachable = new Answer();
        service.deviceRegist("gate-A", unreachable);
        assertNotNull(unreachable.await().error);
    }
}
