package com.evdero.sqlife.utils;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbProperties;
import com.evdero.common.dto.DbProperties.DbProp;
import com.evdero.sqlife.DesktopApp;
import com.evdero.web.base.JdbcUrlParser;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility class to parse JDBC URLs and convert them to DbCfg objects.
 * Uses dynamic config paths based on dbType.
 * Property categories and types are read from XML config files.
 */
@Slf4j
public class JdbcParser {
	
	/**
	 * Filled lazily by loadPropertiesMetadata and never cleared; a plain HashMap, so it gives no
	 * protection against concurrent first loads of the same type.
	 */
	private static final Map<String, JdbcPropertiesMetadata> PROPERTIES_CACHE = new HashMap<>();
	
	/**
	 * Parse a JDBC URL and create a DbCfg object.
	 */
	public static DbCfg parseJdbcUrl(String jdbcUrl) {
		// Null, blank and non-jdbc input all yield null rather than an exception, so callers must
		// null-check.
		if (jdbcUrl == null || jdbcUrl.isBlank()) {
			return null;
		}
		
		String url = jdbcUrl.trim();
		
		if (!url.startsWith("jdbc:")) {
			return null;
		}
		
		// Any parse failure, such as a non-numeric port, lands in the catch below and ends as
		// null.
		try {
			// Built-in prefixes are tested before plugins, so a plugin can never take over these
			// six schemes.
			if (url.startsWith("jdbc:oracle:")) {
				return parseOracleUrl(url);
			} else if (url.startsWith("jdbc:mysql:")) {
				return parseMySqlUrl(url);
			} else if (url.startsWith("jdbc:postgresql:")) {
				return parsePostgreSqlUrl(url);
			} else if (url.startsWith("jdbc:sqlserver:")) {
				return parseSqlServerUrl(url);
			} else if (url.startsWith("jdbc:h2:")) {
				return parseH2Url(url);
			} else if (url.startsWith("jdbc:sqlite:")) {
				return parseSqliteUrl(url);
			} else {
				// Try parsing from external plugin parsers
				for (JdbcUrlParser parser : DesktopApp.pluginManager.getJdbcUrlParsers()) {
					// The first plugin that supports the URL wins; its result is returned even if
					// null.
					if (parser.supports(url)) {
						return parser.parseJdbcUrl(url);
					}
				}
			}
		} catch (Exception e) {
			// The URL itself is not logged since it may carry credentials
			log.error("Failed to parse JDBC URL", e);
		}
		
		return null;
	}

	/**
	 * Oracle defaults to port 1521 and type code "01"; only the thin driver form is handled.
	 */
	private static DbCfg parseOracleUrl(String url) {
		String username = null;
		String password = null;
		
		// Check for username/password@host format
		Pattern credPattern = Pattern.compile("jdbc:oracle:thin:([^/@]+)/([^@]+)@(.+)");
		Matcher credMatcher = credPattern.matcher(url);
		if (credMatcher.matches()) {
			username = credMatcher.group(1);
			password = credMatcher.group(2);
			// The credentials are cut out so the rest parses like a plain "@host..." URL;
			// "jdbc:oracle:thin:scott/tiger@db:1521:XE" becomes "jdbc:oracle:thin:@db:1521:XE".
			url = "jdbc:oracle:thin:@" + credMatcher.group(3);
		}
		
		// Parse: jdbc:oracle:thin:@host:port:sid or jdbc:oracle:thin:@host:port/service
		String rest = url.substring("jdbc:oracle:thin:@".length());
		
		String[] parts = rest.split("\\?", 2);
		String mainPart = parts[0];
		
		Map<String, String> properties = new HashMap<>();
		if (parts.length > 1) {
			properties = parseProperties(parts[1]);
		}
		
		// Use username/password from properties if not found in URL
		if (username == null && properties.containsKey("user")) {
			username = properties.get("user");
		}
		if (password == null && properties.containsKey("password")) {
			password = properties.get("password");
		}
		
		String host;
		Integer port;
		String databaseName;
		
		// A leading "//" marks the service-name form, for example "//db:1521/ORCL", giving
		// databaseName "/ORCL".
		if (mainPart.startsWith("//")) {
			// Service name format: host:port/service_name
			String[] hostParts = mainPart.substring(2).split("/", 2);
			String[] hostPort = hostParts[0].split(":");
			host = hostPort[0];
			port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 1521;
			// A leading "/" marks a service name, while a bare value is a SID; "db:1521:XE" yields
			// "XE".
			databaseName = hostParts.length > 1 ? "/" + hostParts[1] : null;
		} else {
			// SID format: host:port:sid
			String[] hostParts = mainPart.split(":", 2);
			host = hostParts[0];
			if (hostParts.length > 1) {
				String portAndName = hostParts[1];
				if (portAndName.contains("/")) {
					String[] portParts = portAndName.split("/", 2);
					port = Integer.parseInt(portParts[0]);
					databaseName = "/" + portParts[1];
				} else {
					String[] portParts = portAndName.split(":", 2);
					port = Integer.parseInt(portParts[0]);
					databaseName = portParts.length > 1 ? portParts[1] : null;
				}
			} else {
				port = 1521;
				databaseName = null;
			}
		}
		
		// user and password go into their own fields, so they are kept out of dbOpt.
		Set<String> uiProps = new HashSet<>(Arrays.asList("user", "password"));
		Map<String, Map<String, Object>> dbOpt = buildDbOpt("01", properties, uiProps);
		
		return DbCfg.createDbCfg("01", null, host, port, databaseName, username, password, "0", 0, dbOpt);
	}

	/**
	 * No user in the query leaves username and password null; port defaults to 3306.
	 */
	private static DbCfg parseMySqlUrl(String url) {
		// Format: jdbc:mysql://host:port/database?property=value
		String rest = url.substring("jdbc:mysql://".length());
		
		String[] parts = rest.split("\\?", 2);
		String mainPart = parts[0];
		
		Map<String, String> properties = new HashMap<>();
		if (parts.length > 1) {
			properties = parseProperties(parts[1]);
		}
		
		String username = properties.get("user");
		String password = properties.get("password");
		
		// Parse host:port/database
		String[] hostDbParts = mainPart.split("/", 2);
		// Splitting on every ":" keeps only the first two pieces, so a bracketed IPv6 host is not
		// separated correctly.
		String[] hostPort = hostDbParts[0].split(":");
		String host = hostPort[0];
		Integer port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 3306;
		
		// The bare database name (e.g. sakila): the workers put the "/" before it
		String databaseName = hostDbParts.length > 1 ? hostDbParts[1] : null;
		
		Set<String> uiProps = new HashSet<>(Arrays.asList("user", "password"));
		Map<String, Map<String, Object>> dbOpt = buildDbOpt("03", properties, uiProps);
		
		return DbCfg.createDbCfg("03", null, host, port, databaseName, username, password, "0", 0, dbOpt);
	}

	/**
	 * PostgreSQL URLs parse the same way as MySQL ones, but with default port 5432 and type "02".
	 */
	private static DbCfg parsePostgreSqlUrl(String url) {
		// Format: jdbc:postgresql://host:port/database?property=value
		String rest = url.substring("jdbc:postgresql://".length());
		
		String[] parts = rest.split("\\?", 2);
		String mainPart = parts[0];
		
		Map<String, String> properties = new HashMap<>();
		if (parts.length > 1) {
			properties = parseProperties(parts[1]);
		}
		
		String username = properties.get("user");
		String password = properties.get("password");
		
		String[] hostDbParts = mainPart.split("/", 2);
		String[] hostPort = hostDbParts[0].split(":");
		String host = hostPort[0];
		Integer port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 5432;
		
		// The bare database name (e.g. testdb): the workers put the "/" before it
		String databaseName = hostDbParts.length > 1 ? hostDbParts[1] : null;
		
		Set<String> uiProps = new HashSet<>(Arrays.asList("user", "password"));
		Map<String, Map<String, Object>> dbOpt = buildDbOpt("02", properties, uiProps);
		
		return DbCfg.createDbCfg("02", null, host, port, databaseName, username, password, "0", 0, dbOpt);
	}

	private static DbCfg parseSqlServerUrl(String url) {
		// Format: jdbc:sqlserver://host:port;databaseName=db;property=value
		String rest = url.substring("jdbc:sqlserver://".length());
		
		// SQL Server puts every property after ";" with no "?" query; values are taken raw, not
		// URL-decoded.
		String[] parts = rest.split(";");
		String[] hostPort = parts[0].split(":");
		String host = hostPort[0];
		Integer port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 1433;
		
		Map<String, String> properties = new HashMap<>();
		for (int i = 1; i < parts.length; i++) {
			String[] prop = parts[i].split("=", 2);
			if (prop.length == 2) {
				properties.put(prop[0], prop[1]);
			}
		}
		
		// The bare name, as MsSQLWorker puts it after ";databaseName=".
		String databaseName = properties.get("databaseName");
		String username = properties.get("user");
		String password = properties.get("password");
		
		// databaseName is also excluded here because it already fills the database field.
		Set<String> uiProps = new HashSet<>(Arrays.asList("user", "password", "databaseName"));
		Map<String, Map<String, Object>> dbOpt = buildDbOpt("04", properties, uiProps);
		
		return DbCfg.createDbCfg("04", null, host, port, databaseName, username, password, "0", 0, dbOpt);
	}

	private static DbCfg parseH2Url(String url) {
		// Formats: 
		// jdbc:h2:mem:testdb
		// jdbc:h2:file:/path/to/db
		// jdbc:h2:tcp://host:port/database
		// jdbc:h2:ssl://host:port/database
		
		String rest = url.substring("jdbc:h2:".length());
		
		// Semicolons are H2's URL parameter delimiter
		String[] parts = rest.split(";", 2);
		String mainPart = parts[0];
		Map<String, String> properties = new HashMap<>();
		if (parts.length > 1) {
			// The remaining ";" separators are turned into "&" so the shared query parser can be
			// reused; "mem:x;USER=a;MODE=b" gives "USER=a&MODE=b". Keys keep H2's case, so only
			// lowercase "user" and "password" are picked up below.
			properties = parseProperties(parts[1].replace(";", "&"));
		}
		
		String username = properties.get("user");
		String password = properties.get("password");
		
		String host = null;
		Integer port = 0;
		String databaseName = mainPart;
		String dbTypeCode;
		
		// Determine format: network (tcp/ssl) vs embedded (mem/file)
		if (mainPart.startsWith("tcp://") || mainPart.startsWith("ssl://")) {
			// Network mode
			String networkPart = mainPart.substring(mainPart.startsWith("tcp://") ? "tcp://".length() : "ssl://".length());
			String[] hostDbParts = networkPart.split("/", 2);
			String[] hostPort = hostDbParts[0].split(":");
			host = hostPort[0];
			// H2 network mode defaults to port 8082 with type "51".
			port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 8082;
			// The database path after host:port/ (e.g. ~/testdb), as H2Worker puts it back
			databaseName = hostDbParts.length > 1 ? hostDbParts[1] : null;
			dbTypeCode = "51";
		} else if (mainPart.startsWith("mem:")) {
			// In-memory mode, stored as MemoryMode does: host "mem:" and the name (testdb)
			host = "mem:";
			port = 0;
			databaseName = mainPart.substring("mem:".length());
			dbTypeCode = "50";
		} else if (mainPart.startsWith("file:")) {
			// File mode, stored as FileMode does: host is the .mv.db file H2Worker opens
			port = 0;
			databaseName = mainPart.substring("file:".length());
			host = databaseName + ".mv.db";
			dbTypeCode = "52";
		} else {
			// Default to file mode
			host = mainPart + ".mv.db";
			port = 0;
			databaseName = mainPart;
			dbTypeCode = "52";
		}
		
		Set<String> uiProps = new HashSet<>(Arrays.asList("user", "password"));
		Map<String, Map<String, Object>> dbOpt = buildDbOpt(dbTypeCode, properties, uiProps);
		
		return DbCfg.createDbCfg(dbTypeCode, null, host, port, databaseName, username, password, "0", 0, dbOpt);
	}

	private static DbCfg parseSqliteUrl(String url) {
		// Format: jdbc:sqlite:path or jdbc:sqlite:file.db
		// No user/password is taken from the URL
		String rest = url.substring("jdbc:sqlite:".length());
		
		String databaseName = rest;
		// Both ":memory:" and a URI carrying "mode=memory" count as in-memory and get type "54";
		// any other path is "53".
		boolean isMemory = ":memory:".equals(databaseName) 
				|| databaseName.contains("mode=memory");
		String dbTypeCode = isMemory ? "54" : "53";
		
		// dbOpt is null because SQLite query parameters are not split out; they stay inside
		// databaseName.
		return DbCfg.createDbCfg(dbTypeCode, null, null, 0, databaseName, null, null, "0", 0, null);
	}

	private static Map<String, String> parseProperties(String propertiesString) {
		Map<String, String> properties = new HashMap<>();
		if (propertiesString == null || propertiesString.isBlank()) {
			return properties;
		}
		
		// Pairs without "=" are dropped. Duplicate keys keep the last value. Decoding turns "+"
		// into a space.
		String[] pairs = propertiesString.split("&");
		for (String pair : pairs) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				try {
					String key = URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8);
					String value = URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
					properties.put(key, value);
				} catch (Exception e) {
					// A decode failure such as a malformed "%" escape falls back to the raw
					// undecoded pair.
					properties.put(keyValue[0], keyValue[1]);
				}
			}
		}
		return properties;
	}
	
	/**
	 * Check if the given DB type supports running in terminal mode.
	 * Driven by LocalClient.Path presence in JDBC config XML.
	 */
	public static boolean supportsCommandLine(String dbType) {
		if (dbType == null) return false;
		JdbcPropertiesMetadata metadata = loadPropertiesMetadata(dbType);
		// True only when the type's XML declares a LocalClient.Path property; an unknown type
		// returns empty metadata and gives false.
		return metadata.getPropertyInfo("LocalClient.Path") != null;
	}
	
	/**
	 * Load property metadata (category and type) from XML config file.
	 */
	private static JdbcPropertiesMetadata loadPropertiesMetadata(String dbType) {
		// Failed, missing or unmapped configs are also cached as empty metadata, so they are never
		// retried.
		if (PROPERTIES_CACHE.containsKey(dbType)) {
			return PROPERTIES_CACHE.get(dbType);
		}
		
		JdbcPropertiesMetadata metadata = new JdbcPropertiesMetadata();
		
		String configPath = getConfigPath(dbType);
		if (configPath == null) {
			PROPERTIES_CACHE.put(dbType, metadata);
			return metadata;
		}
		
		try (InputStream inputStream = JdbcParser.class.getResourceAsStream(configPath)) {
			if (inputStream == null) {
				log.warn("Cannot find JDBC config file: {}", configPath);
				PROPERTIES_CACHE.put(dbType, metadata);
				return metadata;
			}
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(inputStream);
			Element rootElement = document.getDocumentElement();
			
			DbProperties properties = DbProperties.fromXml(rootElement);
			
			for (DbProp folder : properties.getFolders()) {
				String categoryName = folder.getName();
				if (folder.getChildren() != null) {
					for (DbProp property : folder.getChildren()) {
						metadata.addProperty(categoryName, property.getName(), property.getType());
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to load JDBC properties metadata for type: {}", dbType, e);
		}
		
		PROPERTIES_CACHE.put(dbType, metadata);
		return metadata;
	}

	private static String getConfigPath(String dbType) {
		return switch (dbType) {
			case "01" -> "/META-INF/jdbc/oracle.xml";
			case "02" -> "/META-INF/jdbc/postgresql.xml";
			case "03" -> "/META-INF/jdbc/mysql.xml";
			case "04" -> "/META-INF/jdbc/mssql.xml";
			case "06" -> "/META-INF/jdbc/mariadb.xml";
			case "51", "52" -> "/META-INF/jdbc/h2.xml";
			case "53", "54" -> "/META-INF/jdbc/sqlite.xml";
			default -> {
				// Unknown codes go to a plugin's config path; with no plugin manager the result is
				// null, meaning empty metadata.
				yield DesktopApp.pluginManager == null ? null :
					DesktopApp.pluginManager.getTabPluginByDbType(dbType)
						.map(plugin -> plugin.getConfigPath(dbType))
						.orElse(null);
			}
		};
	}
	
	/**
	 * Convert a raw string value to the correct type based on XML metadata.
	 * @param value the raw string value from properties
	 * @param type the type from XML metadata ("string", "integer", "boolean", "double")
	 * @return the converted value
	 */
	private static Object convertValue(String value, String type) {
		// A missing value becomes a type default: false, 0 or 0.0. A null string type would throw
		// here.
		if (value == null || value.isEmpty()) {
			return switch (type) {
				case "boolean" -> false;
				case "integer" -> 0;
				case "double" -> 0.0;
				default -> value;
			};
		}
		
		try {
			return switch (type) {
				// parseBoolean never throws; anything other than "true" in any case gives false.
				case "boolean" -> Boolean.parseBoolean(value);
				case "integer" -> Integer.parseInt(value);
				case "double" -> Double.parseDouble(value);
				default -> value;
			};
		} catch (NumberFormatException e) {
			log.warn("Failed to convert value '{}' to type '{}', using string", value, type);
			return value;
		}
	}
	
	/**
	 * Build dbOpt Map from JDBC properties, excluding UI-fixed fields.
	 * Uses categories and types from XML config to group properties and convert types.
	 */
	private static Map<String, Map<String, Object>> buildDbOpt(String dbType, Map<String, String> properties, Set<String> uiFields) {
		// Returns null rather than an empty map when nothing remains to store.
		if (properties.isEmpty()) {
			return null;
		}
		
		JdbcPropertiesMetadata metadata = loadPropertiesMetadata(dbType);
		
		Map<String, Map<String, Object>> categories = new HashMap<>();
		
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			String key = entry.getKey();
			String rawValue = entry.getValue();
			
			// Skip UI-fixed fields (user/password)
			if (uiFields.contains(key)) {
				continue;
			}
			
			// Look up property metadata from XML
			JdbcPropertiesMetadata.PropertyInfo propInfo = metadata.getPropertyInfo(key);
			
			if (propInfo != null) {
				String category = propInfo.category;
				Object convertedValue = convertValue(rawValue, propInfo.type);
				categories.computeIfAbsent(category, k -> new HashMap<>()).put(key, convertedValue);
			} else {
				// Property not found in XML - add to "Connection" category as fallback
				log.debug("Property '{}' not found in XML config for db type {}, storing in Connection category", key, dbType);
				// Unknown properties keep their raw string value, with no type conversion.
				categories.computeIfAbsent("Connection", k -> new HashMap<>()).put(key, rawValue);
			}
		}
		
		return categories.isEmpty() ? null : categories;
	}
	
	/**
	 * Helper class to hold property metadata loaded from XML.
	 */
	private static class JdbcPropertiesMetadata {
		private final Map<String, PropertyInfo> propertyMap = new HashMap<>();

		void addProperty(String category, String name, String type) {
			// Names are keyed alone, so the same name in two folders keeps the last category.
			propertyMap.put(name, new PropertyInfo(category, type));
		}

		PropertyInfo getPropertyInfo(String name) {
			return propertyMap.get(name);
		}

		static class PropertyInfo {
			final String category;
			final String type;

			PropertyInfo(String category, String type) {
				this.category = category;
				this.type = type;
			}
		}
	}
}
