// Stand-in for the AmneziaWG tunnel library's Config, which no registry here serves: it parses
// the config text for real and refuses text that is not such a config.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Config {
    final Map<String, String> anInterface = new LinkedHashMap<>();
    final List<Map<String, String>> peers = new ArrayList<>();

    /**
     * In this stub keys, addresses and other values stay as unchecked strings, and bad text fails
     * as an IOException; the library's own parser decodes them and throws BadConfigException for
     * bad text.
     */
    public static Config parse(InputStream stream) throws IOException {
        Config config = new Config();
        Map<String, String> section = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            int comment = line.indexOf('#');
            line = (comment >= 0 ? line.substring(0, comment) : line).trim();
            if (line.isEmpty())
                continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                section = config.anInterface;
            } else if (line.equalsIgnoreCase("[Peer]")) {
                section = new LinkedHashMap<>();
                config.peers.add(section);
            } else {
                int equals = line.indexOf('=');
                if (section == null || equals <= 0)
                    throw new IOException("Bad config line: " + line);
                section.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        if (!config.anInterface.containsKey("PrivateKey"))
            throw new IOException("Config has no [Interface] with a PrivateKey");
        for (Map<String, String> peer : config.peers) {
            if (!peer.containsKey("PublicKey"))
                throw new IOException("Peer has no PublicKey");
        }
        return config;
    }
}
