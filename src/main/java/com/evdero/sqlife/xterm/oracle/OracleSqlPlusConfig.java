/*
 * Turns a stored connection profile into what is needed to run SQL*Plus locally: the executable,
 * working directory, terminal charset, child environment and the connect line to type. from
 * validates the profile, finds sqlplus with findExecutable, picks the charset from NLS_LANG with
 * terminalCharset, builds the child environment around the executable's directory, and builds the
 * connect line with connectCommand. Every rejected setting ends in IllegalArgumentException
 * carrying a translated message. The password is checked against the charset but is not kept in
 * the record, and the connect line contains no password.
 */
package com.evdero.sqlife.xterm.oracle;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.sqlife.xterm.ClientPaths;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public record OracleSqlPlusConfig(Path executable, Path workingDirectory, Charset charset, Map<String, String> environment, String connectCommand) {
	/**
	 * Oracle character set names, as written after the dot in NLS_LANG, mapped to Java charset
	 * names; a name missing here is rejected by terminalCharset rather than guessed.
	 */
	private static final Map<String, String> ORACLE_CHARSETS = Map.ofEntries(
			Map.entry("AL32UTF8","UTF-8"), Map.entry("UTF8","CESU-8"), Map.entry("ZHS16GBK","GBK"), Map.entry("ZHS32GB18030","GB18030"),
			Map.entry("ZHT16BIG5","Big5"), Map.entry("JA16SJIS","windows-31j"), Map.entry("JA16EUC","EUC-JP"), Map.entry("KO16MSWIN949","MS949"),
			Map.entry("WE8MSWIN1252","windows-1252"), Map.entry("WE8ISO8859P1","ISO-8859-1"), Map.entry("CL8MSWIN1251","windows-1251"),
			Map.entry("US7ASCII","US-ASCII"), Map.entry("AR8MSWIN1256","windows-1256"), Map.entry("AR8ISO8859P6","ISO-8859-6"),
			Map.entry("WE8ISO8859P15","ISO-8859-15"), Map.entry("EE8MSWIN1250","windows-1250"), Map.entry("EE8ISO8859P2","ISO-8859-2"),
			Map.entry("EL8MSWIN1253","windows-1253"), Map.entry("EL8ISO8859P7","ISO-8859-7"), Map.entry("TR8MSWIN1254","windows-1254"),
			Map.entry("IW8MSWIN1255","windows-1255"), Map.entry("IW8ISO8859P8","ISO-8859-8"), Map.entry("TH8TISASCII","TIS-620"),
			Map.entry("VN8MSWIN1258","windows-1258"));
	/**
	 * Uses the current process environment; the two-argument form lets callers supply their own
	 * variables.
	 */
	public static OracleSqlPlusConfig from(DbCfg cfg) { return from(cfg, System.getenv()); }
	/**
	 * The executable is resolved first because its directory drives PATH, ORACLE_HOME and the
	 * library path, and the charset is fixed before the password and connect line are checked
	 * against it.
	 */
	@SuppressWarnings("unchecked")
	public static OracleSqlPlusConfig from(DbCfg cfg, Map<String, String> env) {
		// Windows variable names ignore case, so a case-insensitive TreeMap lets lookups such as
		// ORACLE_HOME or NLS_LANG match Oracle_Home or Nls_Lang.
		if (isWindows()) { TreeMap<String,String> caseInsensitive = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); caseInsensitive.putAll(env); env = caseInsensitive; }
		if (cfg.getJumpServer() != null || cfg.getSshConfig() != null) throw new IllegalArgumentException(ResourceBundleHolder.tr("Tty.unsupportedTunnel"));
		var client = (Map<String, Object>) cfg.getDbOpt().getOrDefault("Client", Map.of());
		var executable = findExecutable(option(client,"LocalClient.Path"), env);
		var configuredWorkingDirectory = option(client,"LocalClient.WorkingDirectory");
		var workingDirectory = path(configuredWorkingDirectory.isBlank()?System.getProperty("user.dir"):configuredWorkingDirectory);
		if (!Files.isDirectory(workingDirectory)) throw new IllegalArgumentException(ResourceBundleHolder.tr("Tty.invalidDirectory"));
		var nlsLang = option(client,"LocalClient.NlsLang");
		// Encoding is only a fallback when the NlsLang key is absent; a present but blank NlsLang
		// does not consult it.
		if (!client.containsKey("LocalClient.NlsLang")) nlsLang = option(client,"LocalClient.Encoding");
		var inheritedNlsLang = env.getOrDefault("NLS_LANG","");
		// A configured value wins over the inherited one for choosing the charset, but it is
		// written to the child below only when configured; otherwise the inherited NLS_LANG
		// reaches the child unchanged through putAll.
		if (!nlsLang.isBlank()) inheritedNlsLang = nlsLang;
		// Control characters are refused so the value cannot carry line breaks or escape sequences
		// into the child environment.
		if (inheritedNlsLang.codePoints().anyMatch(Character::isISOControl)) throw new IllegalArgumentException(ResourceBundleHolder.tr("Tty.invalidNlsLang"));
		var charset = terminalCharset(inheritedNlsLang, isWindows());
		Map<String, String> childEnv = isWindows() ? new TreeMap<>(String.CASE_INSENSITIVE_ORDER) : new HashMap<>();
		childEnv.putAll(env);
		if (!nlsLang.isBlank()) childEnv.put("NLS_LANG", nlsLang);
		childEnv.put("TERM", "xterm-256color");
		var network = (Map<String, Object>) cfg.getDbOpt().getOrDefault("Network", Map.of());
		var tnsAdmin = option(network, "oracle.net.tns_admin");
		if (!tnsAdmin.isBlank()) childEnv.put("TNS_ADMIN", path(tnsAdmin).toString());
		var executableDirectory = executable.getParent();
		// The executable's own directory goes first, so sqlplus and anything it launches by name
		// resolve from the same installation.
		prepend(childEnv, "PATH", executableDirectory);
		// For /opt/client/bin/sqlplus the directory is named bin, so the home is /opt/client; for
		// /opt/instant/sqlplus the directory itself is the home.
		var oracleHome = executableDirectory.getFileName().toString().equalsIgnoreCase("bin") ? executableDirectory.getParent() : executableDirectory;
		// Only a full client installation ships the sqlplus message files
		if (Files.isDirectory(oracleHome.resolve("sqlplus/mesg"))) childEnv.put("ORACLE_HOME", oracleHome.toString());
		else childEnv.remove("ORACLE_HOME");
		if (!isWindows()) {
			// The lib folder under the home is preferred, otherwise the executable's directory,
			// which covers layouts that keep libraries next to sqlplus.
			var serverLibraryDirectory = Files.isDirectory(oracleHome.resolve("lib")) ? oracleHome.resolve("lib") : executableDirectory;
			prepend(childEnv, System.getProperty("os.name").startsWith("Mac") ? "DYLD_LIBRARY_PATH" : "LD_LIBRARY_PATH", serverLibraryDirectory);
		}
		var password = cfg.getDbPwd();
		if (password == null || password.isEmpty()) throw new IllegalArgumentException(ResourceBundleHolder.tr("Tty.noPassword"));
		// The password will be typed into the terminal in this charset, so characters it cannot
		// encode are rejected here rather than garbled at the prompt.
		if (password.codePoints().anyMatch(Character::isISOControl) || !charset.newEncoder().canEncode(password)) throw new IllegalArgumentException(ResourceBundleHolder.tr("Tty.invalidCredentials"));
		var connectCommand = connectCommand(cfg);
		if (!charset.newEncoder().canEncode(connectCommand)) throw new IllegalArgumentException(ResourceBundleHolder.tr("Tty.invalidConnection"));
		// Map.copyOf returns an unmodifiable map, so the record's environment cannot be changed
		// after validation.
		return new OracleSqlPlusConfig(executable, workingDirectory, charset, Map.copyOf(childEnv), connectCommand);
	}
	/**
	 * With nlsLang "AMERICAN_AMERICA.AL32UTF8" the text after the last dot is AL32UTF8, which maps
	 * to UTF-8; a value without a dot falls back to the JVM default, and on Windows the answer is
	 * always UTF-8.
	 */
	static Charset terminalCharset(String nlsLang, boolean windowsHost) {
		if (windowsHost) return StandardCharsets.UTF_8;
		int separator = nlsLang.lastIndexOf('.');
		if (separator < 0) return Charset.defaultCharset();
		var oracleCharset = nlsLang.substring(separator + 1).toUpperCase(Locale.ROOT);
		var javaCharset = ORACLE_CHARSETS.get(oracleCharset);
		if (javaCharset == null) throw new IllegalArgumentException(ResourceBundleHolder.tr("Tty.unsupportedNlsCharset"));
		return Charset.forName(javaCharset);
	}
	/**
	 * A user "app_user" with host db1, port 1521 and sid "/orclpdb" gives connect
	 * app_user@"(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=db1)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=orclpdb)))"
	 * followed by a carriage return; a configured ConnectIdentifier replaces the whole descriptor.
	 */
	@SuppressWarnings("unchecked")
	public static String connectCommand(DbCfg cfg) {
		var user = cfg.getDbUser();
		// Accepts a plain name of letters, digits, underscore, dollar and hash, or a double-quoted
		// name that may also hold dots, spaces and hyphens.
		if (user == null || !user.matches("[A-Za-z0-9_$#]+|\"[A-Za-z0-9_.$# -]+\"")) throw new IllegalArgumentException(ResourceBundleHolder.tr("Tty.invalidCredentials"));
		var client = (Map<String, Object>) cfg.getDbOpt().getOrDefault("Client", Map.of());
		var identifier = option(client,"LocalClient.ConnectIdentifier");
		if (identifier.isBlank()) {
			var host = cfg.getDbHost(); var sid = cfg.getDbSid(); var port = cfg.getDbPort();
			// Brackets and colons in the host allow bracketed IPv6 literals; the port must lie
			// between 1 and 65535.
			if (host == null || !host.matches("[A-Za-z0-9_.:\\[\\]-]+") || sid == null || !sid.matches("/?[A-Za-z0-9_.$#-]+") ||
					port == null || port < 1 || port > 65535) throw new IllegalArgumentException(ResourceBundleHolder.tr("Tty.invalidConnection"));
			// A leading slash marks a service name instead of a SID
			var parameter = sid.startsWith("/") ? "SERVICE_NAME" : "SID";
			var value = sid.startsWith("/") ? sid.substring(1) : sid;
			identifier = """
				(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=%s)(PORT=%d))(CONNECT_DATA=(%s=%s)))""".formatted(host, port, parameter, value).strip();
		}
		// The identifier is wrapped in double quotes below, so a quote inside it would end the
		// quoting early; ampersand, semicolon and control characters are refused as well.
		if (identifier.codePoints().anyMatch(Character::isISOControl) || identifier.contains("\"") || identifier.contains("&") || identifier.contains(";")) throw new IllegalArgumentException(ResourceBundleHolder.tr("Tty.invalidConnection"));
		var authorization = option((Map<String, Object>) cfg.getDbOpt().getOrDefault("Authorization", Map.of()), "internal_logon");
		// Only sysdba and sysoper, in any case, are accepted, and they are written in lower case.
		if (!authorization.isBlank() && !List.of("sysdba","sysoper").contains(authorization.toLowerCase(Locale.ROOT)))
			throw new IllegalArgumentException(ResourceBundleHolder.tr("Tty.invalidConnection"));
		// The trailing carriage return acts as the Enter key in the terminal.
		return "connect " + user + "@\"" + identifier + "\"" + (authorization.isBlank()?"":" as " + authorization.toLowerCase(Locale.ROOT)) + "\r";
	}
	/**
	 * Search order: a configured path, which must succeed or the search fails at once; then
	 * ORACLE_HOME/bin and ORACLE_HOME; then each PATH entry from left to right.
	 */
	static Path findExecutable(String configured, Map<String, String> env) {
		var name = isWindows() ? "sqlplus.exe" : "sqlplus";
		if (!configured.isBlank()) {
			var candidate = path(configured);
			// A configured directory may hold sqlplus directly or in a bin subfolder; the direct
			// file is tried first.
			if (Files.isDirectory(candidate)) { var bin = candidate.resolve(name); candidate = Files.isRegularFile(bin) ? bin : candidate.resolve("bin").resolve(name); }
			if (executable(candidate)) return candidate;
			throw new IllegalArgumentException(ResourceBundleHolder.tr("Tty.clientNotFound"));
		}
		var home = env.getOrDefault("ORACLE_HOME", "");
		if (!home.isBlank()) for (var candidate : List.of(path(home).resolve("bin").resolve(name), path(home).resolve(name))) if (executable(candidate)) return candidate;
		// The PATH key is matched ignoring case because on non-Windows hosts env is a plain map
		// whose key may be spelled differently.
		var paths = env.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase("PATH")).map(Map.Entry::getValue).findFirst().orElse("");
		for (var directory : paths.split(Pattern.quote(File.pathSeparator))) {
			if (directory.isBlank()) continue;
			var candidate = path(directory).resolve(name);
			if (executable(candidate)) return candidate;
		}
		throw new IllegalArgumentException(ResourceBundleHolder.tr("Tty.clientNotFound"));
	}
	private static boolean executable(Path path) { return Files.isRegularFile(path) && Files.isExecutable(path); }
	private static boolean isWindows() { return System.getProperty("os.name").startsWith("Windows"); }
	/**
	 * A missing option reads as an empty string and values are stripped, so callers only need
	 * isBlank checks.
	 */
	private static String option(Map<String,Object> options, String key) { Object value = options.get(key); return value == null ? "" : value.toString().strip(); }
	private static Path path(String path) { return ClientPaths.path(path); }
	/**
	 * Reuses an existing key in any spelling, so Windows "Path" is extended instead of duplicated;
	 * with PATH "/usr/bin" and value /opt/client/bin on Unix the result is
	 * "/opt/client/bin:/usr/bin".
	 */
	private static void prepend(Map<String,String> env, String key, Path value) { var existingKey = env.keySet().stream().filter(k -> k.equalsIgnoreCase(key)).findFirst().orElse(key); var old = env.getOrDefault(existingKey, ""); env.put(existingKey, value + (old.isBlank() ? "" : File.pathSeparator + old)); }
}
