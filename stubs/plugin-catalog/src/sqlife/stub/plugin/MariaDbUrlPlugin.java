package sqlife.stub.plugin;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.plugin.Plugin;
import com.evdero.web.base.JdbcUrlParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in plugin served by the plugin catalog stand-in: reads jdbc:mariadb:// URLs (which the
 * built-in JDBC URL parser does not know) into MariaDB connections.
 */
public class MariaDbUrlPlugin implements Plugin, JdbcUrlParser {

    private static final String PREFIX = "jdbc:mariadb://";
    private static final System.Logger LOG = System.getLogger(MariaDbUrlPlugin.class.getName());

    @Override
    public String getName() {
        return "mariadb-url";
    }

    @Override
    public String getDisplayName() {
        return "MariaDB JDBC URL";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getProvider() {
        return "SQLife stand-in";
    }

    @Override
    public String getCategory() {
        return "Connection";
    }

    @Override
    public String getDescription() {
        return "Imports connections from jdbc:mariadb://host:port/database?user=...&password=... URLs.";
    }

    @Override
    public void onLoad() {
        LOG.log(System.Logger.Level.INFO, "MariaDB JDBC URL parser loaded");
    }

    @Override
    public void onUnload() {
        LOG.log(System.Logger.Level.INFO, "MariaDB JDBC URL parser unloaded");
    }

    @Override
    public boolean supports(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DbCfg parseJdbcUrl(String url) {
        String[] parts = url.substring(PREFIX.length()).split("\\?", 2);
        Map<String, String> properties = new HashMap<>();
        if (parts.length > 1) {
            for (String pair : parts[1].split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isBlank()) {
                    properties.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        String[] hostDb = parts[0].split("/", 2);
        if (hostDb[0].isBlank()) {
            return null;
        }
        String[] hostPort = hostDb[0].split(":", 2);
        int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 3306;
        String database = hostDb.length > 1 && !hostDb[1].isBlank() ? hostDb[1] : null;
        return DbCfg.createDbCfg("06", null, hostPort[0], port, database, properties.get("user"),
                properties.get("password"), "0", 0, null);
    }
}
