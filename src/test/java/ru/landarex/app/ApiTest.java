/*
 * Calls Api.request directly against the local API server, which is started once for the class. A
 * success returns the response body as text, and an error status comes out as Api.Failure carrying
 * the status code and a message.
 */
package ru.landarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApiTest {
    @BeforeClass
    public static void server() throws Exception {
        Server.start();
    }

    /**
     * Returns the Api.Failure that the request has to throw; the test fails if the request returns
     * normally or throws anything else.
     */
    static Api.Failure failure(String method, String route, String token, JSONObject body) {
        return assertThrows(Api.Failure.class, () -> Api.request(method, route, token, body));
    }

    @Test
    public void successGivesTheBody() throws Exception {
        JSONObject login = new JSONObject(Api.request("POST", "/login", "",
                new JSONObject().put("email", "user@example.org").put("password", "secret1")));
        JSONObject me = new JSONObject(Api.request("GET", "/me", login.getString("token"), null));
        assertEquals("user@example.org", me.getString("email"));
        assertEquals("approved", me.getString("status"));
        assertEquals(1, me.getInt("verified"));
    }

    @Test
    public void errorStatusGivesCodeAndServerText() throws Exception {
        Api.Failure wrong = failure("POST", "/login", "",
                new JSONObject().put("email", "user@example.org").put("password", "nope"));
        assertEquals(401, wrong.code);
        assertEquals("Неверная почта или пароль.", wrong.getMessage());
        Api.Failure token = failure("GET", "/me", "unknown", null);
        assertEquals(401, token.code);
        assertEquals("Сессия истекла. Войдите снова.", token.getMessage());
    }

    @Test
    public void tooManyTriesGiveTheAppsOwnText() throws Exception {
        // An address with no account, so every attempt is a failed login; the server counts failed
        // tries per email.
        JSONObject body = new JSONObject().put("email", "nobody@example.org").put("password", "nope");
        // Each of the first five attempts fails with 401 and is recorded; the sixth finds five
        // tries inside the 15-minute window and gets 429.
        for (int attempt = 0; attempt < 5; attempt ++)
            assertEquals(401, failure("POST", "/login", "", body).code);
        Api.Failure blocked = failure("POST", "/login", "", body);
        assertEquals(429, blocked.code);
        // The server answers 429 with a different text, so this passes only if Api supplies its
        // own message for that code.
        assertEquals("Слишком много попыток. Попробуйте через 15 минут.", blocked.getMessage());
    }
}
