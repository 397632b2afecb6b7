/*
 * Checks cJava's helpers against Gson-parsed replies and the live test server: dotted-path lookup
 * with defaults, query appending, and null from every failed request.
 */
package com.selrovo.todayanimeimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Map;

public class CJavaTest extends AppTestBase {
    @Test
    public void mapGetFollowsPathsAndFallsBackToTheDefault() {
        Map<?, ?> reply = new Gson().fromJson("{\"code\": 0, \"res\": {\"token\": \"t\", \"day\": 20261217}}", Map.class);
        assertEquals(0, cJava.mapGet(reply, "code", -1));
        // The code lookup above gets Integer 0 with an int default; with a string default the
        // number stays as Gson parsed it, a Double.
        assertEquals(20261217.0, cJava.mapGet(reply, "res.day", ""));
        assertEquals("t", cJava.mapGet(reply, "res.token", ""));
        // A path that runs past a string leaf falls back to the default instead of failing.
        assertEquals("none", cJava.mapGet(reply, "res.token.more", "none"));
        assertEquals("none", cJava.mapGet(reply, "msg", "none"));
        assertEquals(-1, cJava.mapGet(null, "code", -1));
    }

    @Test
    public void urlQueryAddsToAUrlThatMayHaveAQuery() {
        // The existing query is kept, and the new pair is joined with &, its space encoded as +
        // and its & as %26.
        assertEquals("http://h/p?a=1&b=x+y%26z", cJava.urlQuery("http://h/p?a=1", Map.of("b", "x y&z")));
        assertEquals("http://h/p?b=1", cJava.urlQuery("http://h/p", Map.of("b", "1")));
    }

    @Test
    public void requestsThatFailGiveNull() {
        MainActivity.mContext = app;
        String host = app.getString(R.string.host), key = app.getString(R.string.aes_key);
        Map<String, Object> reply = cJava.httpGetJson(host + app.getString(R.string.vertical_url), PublicData.default_header(), key);
        assertEquals(0, cJava.mapGet(reply, "code", -1));
        // A key other than the server's gives null, as do the unknown path and the stopped server
        // below.
        assertNull(cJava.httpGetJson(host + app.getString(R.string.vertical_url), PublicData.default_header(), "another 16 bytes"));
        assertNull(cJava.httpGetJson(host + "/no/such/path", PublicData.default_header(), key));
        server.stop();
        assertNull(cJava.httpPostJson(host + app.getString(R.string.tel_speed_login_url), Map.of("code", "x"), key));
        // The failed login must leave no token stored.
        assertTrue(PublicData.getUserToken().isEmpty());
    }
}
