/*
 * Starts the stub API server on a free port, working on a temporary copy of stubs/api/rules.json,
 * and points the api.url property at it. It also stops and clears RestrictionRules' shared request
 * queue, so no queue from an earlier test is reused.
 */
package com.e2w.ptl.PhoneTimeLimitChild;

import app.response.handlers.RestrictionRules;
import apistub.ApiServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Test helper: the API stand-in on a free loopback port, with its own copy of the sample rules. */
final class Api {
    final Path rules;
    final ApiServer server;

    Api() throws IOException {
        rules = Files.createTempFile("rules", ".json");
        Files.copy(Path.of("stubs/api/rules.json"), rules, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the system choose a free port, which server.port() then reports.
        server = new ApiServer(rules, 0);
        System.setProperty("api.url", "http://127.0.0.1:" + server.port());
        if (RestrictionRules.requestQueue != null) {
            RestrictionRules.requestQueue.stop();
            RestrictionRules.requestQueue = null;
        }
    }

    /**
     * Every occurrence is replaced in the temporary copy only; the sample file stays as it was.
     */
    void editRules(String from, String to) throws IOException {
        Files.writeString(rules, Files.readString(rules).replace(from, to));
    }

    void stop() {
        server.stop();
        // Clearing the property keeps later code from reaching the stopped server.
        System.clearProperty("api.url");
    }
}
