/*
 * Robolectric tests of the SDK's login and registration against the SdkHarness server. Each test
 * connects a listener that turns every auth callback into a string in events. It calls setAuth,
 * setLogin or register and waits for the callback before making the next call. The event list then
 * shows both the outcomes and the order of the calls.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProximiioAuthTest extends SdkHarness {
    /**
     * Callbacks arrive asynchronously, so the tests poll this list with waitFor rather than
     * asserting straight away.
     */
    final List<String> events = new ArrayList<>();
    final ProximiioListener listener = new ProximiioListener() {
        @Override
        public void loggedIn(boolean online, String token) {
            events.add("loggedIn " + online + " " + token);
        }

        @Override
        public void loginFailed(LoginError error) {
            events.add("loginFailed " + error);
        }

        @Override
        public void registered() {
            events.add("registered");
        }

        @Override
        public void registrationFailed(RegistrationError error) {
            events.add("registrationFailed " + error);
        }
    };

    @Test
    public void authenticatesWithToken() throws Exception {
        ProximiioAPI api = connect(listener);
        api.setAuth("token-1", true);
        waitFor(() -> !events.isEmpty());
        // The login event echoes the token that was passed, with online true.
        assertEquals("loggedIn true token-1", events.get(0));
    }

    @Test
    public void anUnknownTokenFailsToLogIn() throws Exception {
        ProximiioAPI api = connect(listener);
        api.setAuth("token-x", true);
        waitFor(() -> !events.isEmpty());
        // Comparing the whole list also checks that the failure is the only event.
        assertEquals("[loginFailed LOGIN_FAILED]", events.toString());
    }

    @Test
    public void logsInWithEmailAndPassword() throws Exception {
        server.addUser("ann@example.org", "secret", "token-1");
        ProximiioAPI api = connect(listener);
        // The wrong password is answered before the right one is sent, so the failure always comes
        // first in the list.
        api.setLogin("ann@example.org", "wrong", false);
        waitFor(() -> !events.isEmpty());
        api.setLogin("ann@example.org", "secret", false);
        waitFor(() -> events.size() > 1);
        assertEquals("[loginFailed LOGIN_FAILED, loggedIn true token-1]", events.toString());
    }

    @Test
    public void registersAnAccountThatCanLogIn() throws Exception {
        ProximiioAPI api = connect(listener);
        // The same e-mail is registered twice: the second attempt must fail with
        // EMAIL_ALREADY_REGISTERED, and the new account can then log in. Only the prefix of the
        // login event is checked, since the server issues the token.
        api.register("bob@example.org", "pw", "Bob", "Builder", "Co", "FI", "construction");
        waitFor(() -> !events.isEmpty());
        api.register("bob@example.org", "pw", "Bob", "Builder", "Co", "FI", "construction");
        waitFor(() -> events.size() > 1);
        api.setLogin("bob@example.org", "pw", false);
        waitFor(() -> events.size() > 2);
        assertEquals("registered", events.get(0));
        assertEquals("registrationFailed EMAIL_ALREADY_REGISTERED", events.get(1));
        assertTrue(events.get(2).startsWith("loggedIn true "));
    }
}
