/*
 * Turns a stored connection configuration into what is needed to launch a local mysql, mariadb,
 * psql or sqlcmd process: the resolved executable, a working directory, a charset, a filtered
 * environment, the argument list and two prompt patterns that track login progress. The static
 * factory checks each input and throws IllegalArgumentException with a translated message at the
 * first failure, so any returned instance has passed every check. Each engine branch chooses its
 * own arguments and ready prompt, while the password prompt is shared by all of them.
 */
package com.evdero.sqlife.xterm;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

public record LocalClientConfig(Path executable, Path workingDirectory, Charset charset,
        Map<String, String> environment, List<String> arguments,
        Pattern readyPrompt, Pattern passwordPrompt) {
    /**
     * Case-insensitive, multiline match for a line that contains a password word in one of several
     * languages and ends in an ASCII or full-width colon followed only by whitespace.
     */
    private static final Pattern PASSWORD_PROMPT = Pattern.compile("""
            (?imu)(?:^|\\n)[^\\r\\n]*(?:password|passwort|mot de passe|contraseña|senha|parola|пароль|口令|密码|密碼|パスワード|암호|비밀번호|كلمة المرور|كلمة السر)[^\\r\\n]*[:：]\\s*$
            """.strip());

    /**
     * Uses the process environment; the second overload takes the map explicitly, and both the
     * PATH search and the inherited variables come from it.
     */
    public static LocalClientConfig from(DbCfg cfg) { return from(cfg, System.getenv()); }

    @SuppressWarnings("unchecked")
    public static LocalClientConfig from(DbCfg cfg, Map<String,String> env) {
        // Tunnelled connections are rejected before anything else, so no executable lookup happens
        // for them.
        if (cfg.getJumpServer() != null || cfg.getSshConfig() != null) throw invalid("Tty.unsupportedTunnel");
        // The type code picks the client base name, for example 02 gives psql; any unlisted code
        // is rejected.
        String engine = switch (cfg.getDbType()) {
            case "03" -> "mysql";
            case "06" -> "mariadb";
            case "02" -> "psql";
            case "04" -> "sqlcmd";
            default -> throw invalid("Tty.unsupportedClient");
        };
        // Client options live under the Client key of the db options; a missing key gives an empty
        // map, so every option below reads as an empty string.
        Map<String,Object> options = (Map<String,Object>) cfg.getDbOpt().getOrDefault("Client", Map.of());
        Path executable = discover(option(options,"LocalClient.Path"), engine, env);
        String directory = option(options,"LocalClient.WorkingDirectory");
        // A blank directory option falls back to the JVM's current directory.
        Path workingDirectory = path(directory.isBlank() ? System.getProperty("user.dir") : directory);
        if (!Files.isDirectory(workingDirectory)) throw invalid("Tty.invalidDirectory");
        String charsetName = option(options,"LocalClient.Encoding");
        Charset charset;
        // An unknown or malformed name throws IllegalArgumentException, since
        // UnsupportedCharsetException and IllegalCharsetNameException both extend it, and that is
        // turned into the translated error.
        try { charset = Charset.forName(charsetName.isBlank() ? "UTF-8" : charsetName); }
        catch (IllegalArgumentException e) { throw invalid("Tty.unsupportedEncoding"); }
        String host = cfg.getDbHost(), user = cfg.getDbUser(), database = cfg.getDbSid(), password = cfg.getDbPwd();
        // The host may hold only letters, digits, underscore, dot, colon, brackets and hyphen, so
        // a literal such as [::1] passes but spaces do not; the port must be 1 to 65535.
        if (host == null || !host.matches("[A-Za-z0-9_.:\\[\\]-]+") || cfg.getDbPort() == null
                || cfg.getDbPort() < 1 || cfg.getDbPort() > 65535)
            throw invalid("Tty.invalidConnection");
        if (user == null || user.isBlank() || user.startsWith("-") || controls(user) || !charset.newEncoder().canEncode(user))
            throw invalid("Tty.invalidCredentials");
        // An empty password is reported with its own message, separate from a password that
        // contains control characters or cannot be encoded.
        if (password == null || password.isEmpty()) throw invalid("Tty.noPassword");
        if (controls(password) || !charset.newEncoder().canEncode(password)) throw invalid("Tty.invalidCredentials");
        if (database != null && (controls(database) || !charset.newEncoder().canEncode(database)))
            throw invalid("Tty.invalidConnection");
        // On Windows the map ignores key case, so the removals and the PATH update below match a
        // variable whatever its spelling; elsewhere keys must match exactly.
        Map<String,String> environment = System.getProperty("os.name").startsWith("Windows")
                ? new TreeMap<>(String.CASE_INSENSITIVE_ORDER) : new HashMap<>();
        environment.putAll(env);
        // Drop inherited variables that could supply credentials or settings to the client
        for (String name : List.of("MYSQL_PWD", "MYSQL_TEST_LOGIN_FILE", "MYSQL_PS1", "PGPASSWORD", "PGPASSFILE",
                "PGSERVICE", "PGSERVICEFILE", "PGOPTIONS", "SQLCMDPASSWORD", "SQLCMDINI")) environment.remove(name);
        environment.put("TERM", "xterm-256color");
        // Reuses the existing spelling of PATH, for example Path, so the update replaces that
        // entry instead of adding a second one; with no PATH at all, the key PATH is created.
        String pathName = environment.keySet().stream().filter(name -> name.equalsIgnoreCase("PATH")).findFirst().orElse("PATH");
        // Prepends the executable's directory; for example, /opt/mysql/bin/mysql with PATH
        // /usr/bin gives /opt/mysql/bin:/usr/bin on a colon-separated system, and a missing PATH
        // leaves a trailing separator.
        environment.put(pathName, executable.getParent() + File.pathSeparator + environment.getOrDefault(pathName, ""));
        List<String> arguments = new ArrayList<>();
        Pattern readyPrompt, passwordPrompt = PASSWORD_PROMPT;
        if (cfg.getDbType().equals("03") || cfg.getDbType().equals("06")) {
            // --no-defaults must be the first option given to these clients, so it is added before
            // all others.
            arguments.add("--no-defaults");
            // Point the login-path file at a fresh, nonexistent file so no stored login is read
            if (cfg.getDbType().equals("03"))
                environment.put("MYSQL_TEST_LOGIN_FILE", workingDirectory.toAbsolutePath()
                        .resolve(".sqlife-no-login-" + UUID.randomUUID() + ".cnf").toString());
            // --password without a value makes the client ask for it, which passwordPrompt
            // detects; the fixed --prompt text is what readyPrompt waits for.
            arguments.addAll(List.of("--protocol=TCP", "--host=" + host, "--port=" + cfg.getDbPort(),
                    "--user=" + user, "--password", "--skip-auto-rehash", "--prompt=SQLife> ",
                    "--default-character-set=" + mysqlEncoding(charset)));
            if (database != null && !database.isBlank()) arguments.add("--database=" + database);
            // Matches a line that is exactly the prompt set above, trailing space included.
            readyPrompt = Pattern.compile("(?m)^SQLife> $");
        } else if (cfg.getDbType().equals("02")) {
            // psql needs a database here; psql would read text containing = or :// as a connection
            // string and a leading hyphen as an option, so such text is refused.
            if (database == null || database.isBlank() || database.contains("=") || database.contains("://") || database.startsWith("-"))
                throw invalid("Tty.invalidConnection");
            // -W forces the password prompt and -X skips the user's psql startup file.
            arguments.addAll(List.of("-X", "-W", "-h", host, "-p", cfg.getDbPort().toString(), "-U", user, "-d", database));
            environment.put("PGCLIENTENCODING", postgresEncoding(charset));
            // Matches a prompt such as mydb=> or mydb=# with a trailing space at the start of a
            // line.
            readyPrompt = Pattern.compile("(?m)^[^\\r\\n]*=[>#] $");
        } else {
            // The server is written as tcp:host,port, for example tcp:db,1234.
            arguments.addAll(List.of("-S", "tcp:" + host + "," + cfg.getDbPort(), "-U", user, "-l", "30", "-X1"));
            String codePage = option(options,"LocalClient.SqlcmdCodePage");
            if (!codePage.isBlank()) {
                // Accepts one code page, optionally prefixed i: or o:, or an i:/o: pair such as
                // i:123,o:456, with at most five digits in each number.
                if (!codePage.matches("(?:[io]:)?\\d{1,5}(?:,[io]:\\d{1,5})?"))
                    throw invalid("Tty.unsupportedEncoding");
                arguments.addAll(List.of("-f", codePage));
            }
            String encrypt = option(options,"LocalClient.SqlcmdEncrypt");
            // A blank value or default leaves the client's own setting; only true, false and
            // disable are passed on with -N.
            if (!encrypt.isBlank() && !encrypt.equals("default")) {
                if (!Set.of("true", "false", "disable").contains(encrypt)) throw invalid("Tty.invalidConnection");
                arguments.addAll(List.of("-N", encrypt));
            }
            String trustCertificate = option(options,"LocalClient.SqlcmdTrustCertificate");
            // Only blank, true or false are accepted, and -C is added only for true.
            if (!trustCertificate.isBlank() && !Set.of("true", "false").contains(trustCertificate))
                throw invalid("Tty.invalidConnection");
            if (Boolean.parseBoolean(trustCertificate)) arguments.add("-C");
            if (database != null && !database.isBlank()) {
                // In the mysql branch the name is joined into --database=; here it is a separate
                // argument, so a leading hyphen is refused.
                if (database.startsWith("-")) throw invalid("Tty.invalidConnection");
                arguments.addAll(List.of("-d", database));
            }
            // Matches sqlcmd's first-line prompt 1> with its trailing space.
            readyPrompt = Pattern.compile("(?m)^1> $");
        }
        // The copies make the environment and argument collections stored in the record immutable.
        return new LocalClientConfig(executable, workingDirectory, charset, Map.copyOf(environment), List.copyOf(arguments),
                readyPrompt, passwordPrompt);
    }

    /**
     * Maps the canonical Java charset name to the mysql name; for example, Charset.forName("utf8")
     * has the name UTF-8 and gives utf8mb4. Other charsets, such as UTF-16, are rejected, but only
     * in the mysql and mariadb branch, which is the only caller.
     */
    private static String mysqlEncoding(Charset charset) {
        return switch (charset.name()) {
            case "UTF-8" -> "utf8mb4";
            case "GBK" -> "gbk";
            case "GB18030" -> "gb18030";
            case "Big5" -> "big5";
            case "windows-1252", "ISO-8859-1" -> "latin1";
            case "windows-31j" -> "cp932";
            case "US-ASCII" -> "ascii";
            default -> throw invalid("Tty.unsupportedEncoding");
        };
    }

    /**
     * Provides the value for PGCLIENTENCODING, and covers a few more charsets than the mysql
     * mapping; both windows-31j and Shift_JIS map to SJIS.
     */
    private static String postgresEncoding(Charset charset) {
        return switch (charset.name()) {
            case "UTF-8" -> "UTF8";
            case "GBK" -> "GBK";
            case "GB18030" -> "GB18030";
            case "Big5" -> "BIG5";
            case "windows-1252" -> "WIN1252";
            case "ISO-8859-1" -> "LATIN1";
            case "windows-31j", "Shift_JIS" -> "SJIS";
            case "EUC-JP" -> "EUC_JP";
            case "US-ASCII" -> "SQL_ASCII";
            default -> throw invalid("Tty.unsupportedEncoding");
        };
    }

    /**
     * A configured directory is tried as dir/name and then as dir/bin/name, so /opt/pg gives
     * /opt/pg/psql if that file exists, otherwise /opt/pg/bin/psql; a configured file is used as
     * is, and a configured path that fails does not fall back to PATH. With no configured path,
     * each non-blank PATH entry is tried in order.
     */
    private static Path discover(String configured, String engine, Map<String,String> env) {
        String executable = engine + (System.getProperty("os.name").startsWith("Windows") ? ".exe" : "");
        if (!configured.isBlank()) {
            Path path = path(configured);
            if (Files.isDirectory(path)) {
                Path candidate = path.resolve(executable);
                path = Files.isRegularFile(candidate) ? candidate : path.resolve("bin").resolve(executable);
            }
            if (Files.isRegularFile(path) && Files.isExecutable(path)) return path;
            throw invalid("Tty.clientNotFound");
        }
        // Reads the caller's environment, not the edited copy, and takes the first key that
        // matches PATH in any case.
        String value = env.entrySet().stream().filter(entry -> entry.getKey().equalsIgnoreCase("PATH"))
                .map(Map.Entry::getValue).findFirst().orElse("");
        for (String item : value.split(Pattern.quote(File.pathSeparator))) if (!item.isBlank()) {
            Path path = path(item).resolve(executable);
            if (Files.isRegularFile(path) && Files.isExecutable(path)) return path;
        }
        throw invalid("Tty.clientNotFound");
    }

    /**
     * Any ISO control character, including tab and newline, counts.
     */
    private static boolean controls(String text) { return text.codePoints().anyMatch(Character::isISOControl); }
    /**
     * A missing or null option becomes an empty string, and surrounding whitespace is stripped
     * before every check.
     */
    private static String option(Map<String,Object> options, String name) { return Objects.toString(options.get(name), "").strip(); }
    private static Path path(String text) { return ClientPaths.path(text); }
    private static IllegalArgumentException invalid(String key) { return new IllegalArgumentException(ResourceBundleHolder.tr(key)); }
}
