package ru.landarex.app;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import ru.landarex.stubs.ApiServer;

/** Starts the API server stand-in once per test JVM, on a copy of the example accounts. */
final class Server {
    static final Path ACCOUNTS = Paths.get("target/accounts.txt");

    static void start() throws Exception {
        Files.copy(Paths.get("stubs/server/accounts.txt"), ACCOUNTS,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        try {
            ApiServer.start(ACCOUNTS);
        } catch (BindException running) {
            // Started by an earlier test class (Robolectric loads each sandbox's copy anew).
        }
    }

    /** The owner's change: sets an account's status in the accounts file. */
    static void status(String email, String status) throws Exception {
        String text = Files.readString(ACCOUNTS).replaceAll("(?m)^(" + email + " \\S+ \\S+) \\S+$", "$1 " + status);
        Files.writeString(ACCOUNTS, text);
    }
}
