/*
 * Holds one database connection profile as a serializable bean, with Lombok supplying plain
 * accessors and hand-written getters that fill in defaults. Jump-server details live twice: in the
 * jumpServer field and as two string entries in the ext map. The getter rebuilds the field from
 * ext when it is unset, and the setter writes the field back into a fresh copy of ext. Equality
 * and hashing use only id.
 */
package com.evdero.common.dto;

import com.evdero.common.utils.McpField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DbCfg implements Serializable{

	private static final long serialVersionUID = 1L;
	
	@McpField(description = "Unique identifier for the database config, not for connecting", example = "\"abc123\"")
	private String id;
	@McpField(description = "Unique identifier for the database config", example = "\"abc123\"")
	private String dbName;
	@McpField(description = "Database catalog name (for databases that support catalogs)", example = "\"mydb\"")
	private String dbCatalog;
	@McpField(description = "Database server hostname or IP address", example = "\"localhost\"")
	private String dbHost;
	@McpField(description = "Database server port number", example = "1521")
	private Integer dbPort;
	@McpField(description = "Database SID or service name", example = "\"/ORCL\"")
	private String dbSid;
	@McpField(description = "Database username", example = "\"scott\"")
	private String dbUser;
	@McpField(description = "Database password, use masking instead", example = "\"tiger\"")
	private String dbPwd;
	@McpField(description = "Whether to save the password", example = "\"1\"")
	private String dbSavePwd;
	@McpField(description = "Database-specific options (TLS, Kerberos, LDAP, Sharding)", example = "{}")
	private Map<String, Map<String, Object>> dbOpt;
	@McpField(description = "Database type code: 01=Oracle, 02=PostgreSQL, 03=MySQL, 04=MSSQL, 06=MariaDB, 50,51,52=H2, 53=Sqlite, 54=Sqlite memory", example = "\"01\"")
	private String dbType;
	@McpField(description = "Last used schema name", example = "\"SCOTT\"")
	private String lastSchema;
	@McpField(description = "Keep alive interval in seconds", example = "0")
	private Integer dbKeepAlive;
	@McpField(description = "Generic extension properties for plugins", example = "{}")
	private Map<String, Object> ext;

	/**
	 * Kept in step with ext by setJumpServer; a later setExt call replaces the ext map and can
	 * drop or change the two mirrored keys.
	 */
	private JumpServer jumpServer ;
	
	@JsonIgnore
	private SshServer sshConfig;
	

	/**
	 * Lazily builds and caches a JumpServer only when ext holds a String under the profile key;
	 * otherwise returns the current field, which may be null. The connection id is copied only if
	 * it is also a String.
	 */
	public JumpServer getJumpServer() {
		if (jumpServer == null && getExt().get("sqlife.serverProfileId") instanceof String profileId) {
			jumpServer = new JumpServer();
			jumpServer.setProfileId(profileId);
			if (getExt().get("sqlife.serverConnectionId") instanceof String connectionId) {
				jumpServer.setConnectionId(connectionId);
			}
		}
		return jumpServer;
	}

	/**
	 * Copies ext into a HashMap first because getExt may return the immutable Map.of(). Each
	 * mirrored key is put when its value is non-null and removed otherwise, so passing null clears
	 * both keys.
	 */
	public void setJumpServer(JumpServer jumpServer) {
		this.jumpServer = jumpServer;
		var newExt = new HashMap<>(getExt());
		if (jumpServer != null && jumpServer.getProfileId() != null) {
			newExt.put("sqlife.serverProfileId", jumpServer.getProfileId());
		} else {
			newExt.remove("sqlife.serverProfileId");
		}
		if (jumpServer != null && jumpServer.getConnectionId() != null) {
			newExt.put("sqlife.serverConnectionId", jumpServer.getConnectionId());
		} else {
			newExt.remove("sqlife.serverConnectionId");
		}
		setExt(newExt);
	}

	/**
	 * Normalises two inputs: a null dbSid becomes "" and a null keep-alive becomes 0; a null dbOpt
	 * is stored as is and later read back as an empty map.
	 */
	public static DbCfg createDbCfg(String dbType, String dbName, String dbHost, Integer dbPort, String dbSid,	String dbUser, String dbPwd, String dbSavePwd, Integer dbKeepAlive, Map<String, Map<String, Object>> dbOpt) {
		var cfg = new DbCfg();
		cfg.setDbType(dbType);
		cfg.setDbName(dbName);
		cfg.setDbHost(dbHost);
		cfg.setDbPort(dbPort);
		cfg.setDbSid(dbSid == null ? "" : dbSid);
		cfg.setDbUser(dbUser);
		cfg.setDbPwd(dbPwd);
		cfg.setDbSavePwd(dbSavePwd);
		if (dbKeepAlive == null)
			dbKeepAlive = 0;
		cfg.setDbKeepAlive(dbKeepAlive);
		cfg.setDbOpt(dbOpt);
		return cfg;
	}
	
	/**
	 * Kept out of JSON. A null or zero port omits the port part: host "h", sid "ORCL" gives
	 * "h/ORCL", and port 1521 gives "h:1521/ORCL".
	 */
	@JsonIgnore
	public String getDbIdentifier() {
		if (getDbPort() == null || getDbPort() == 0) {
			return getDbHost() + "/" + getDbSid();
		}
		return getDbHost() + ":" + getDbPort() + "/" + getDbSid();
	}
	
	/**
	 * A blank stored name is replaced by a derived label, not saved. User "scott", host "h", port
	 * 1521 and sid "/ORCL" give "scott@h:1521/ORCL"; sid "ORCL" gives "scott@h:1521:ORCL".
	 */
	public String getDbName() {
		if (this.dbName == null || this.dbName.isBlank()) {
			String str = getDbUser() + "@" + getDbHost() + ":" + getDbPort();
			String sid = getDbSid();
			if (sid != null && sid.startsWith("/")) {
				str += sid;
			} else {
				str += ":" + sid;
			}
			return str;
		}
		return this.dbName;
	}
	
	/**
	 * Replaces null with an immutable empty map, so callers cannot put entries into the result.
	 */
	public Map<String, Map<String, Object>> getDbOpt(){
		if(this.dbOpt == null) {
			this.dbOpt = Map.of();
		}
		return this.dbOpt;
	}

	public Map<String, Object> getExt() {
		if (this.ext == null) {
			this.ext = Map.of();
		}
		return this.ext;
	}

	public void setExt(Map<String, Object> ext) {
		this.ext = ext;
	}

	/**
	 * Compares only id, so two configs that both have a null id are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
            return true;
        if (o == null || getClass() != o.getClass()) 
            return false;
        DbCfg dbCfg = (DbCfg) o;
        return Objects.equals(this.id, dbCfg.id);
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(this.id);
	}

	@Data
	@NoArgsConstructor
	public static class JumpServer implements Serializable {
		private static final long serialVersionUID = 1L;
		private String profileId;
		private String connectionId;
		private String host;
		private Integer port;
		private String user;
		private String key;
	}
}
