package com.calnovex.pns.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

/** Test helper: posts to the service stand-in as the controller, the wire or another client would. */
final class StandInClient {

    private StandInClient() {
    }

    static void post(final int port, final String pathAndQuery) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) URI
                .create("http://127.0.0.1:" + port + pathAndQuery).toURL().openConnection();
        connection.setRequestMethod("POST");
        assertEquals(200, connection.getResponseCode(), pathAndQuery);
        connection.getInputStream().readAllBytes();
    }
}
