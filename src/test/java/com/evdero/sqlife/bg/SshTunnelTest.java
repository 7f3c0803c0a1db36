package com.evdero.sqlife.bg;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.dto.SshServer;
import com.evdero.common.response.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A PostgreSQL connection with its SSH tab on, run through LocalClient: the session and the
 * manager's Test go through a tunnel on the SSH server, and a wrong SSH password fails both with
 * the SSH error; a new SSH host is accepted and its key kept, a changed key is refused. Needs
 * SQLIFE_SSH_HOST/PORT/USER/PASSWORD and SQLIFE_TEST_PG (host:port as the SSH server sees it,
 * user/password/database sqlife); skipped otherwise.
 */
class SshTunnelTest {

    private static SshServer ssh(String password) {
        SshServer ssh = new SshServer();
        ssh.setEnabled(true);
        ssh.setHost(System.getenv("SQLIFE_SSH_HOST"));
        ssh.setPort(Integer.parseInt(Objects.requireNonNullElse(System.getenv("SQLIFE_SSH_PORT"), "22")));
        ssh.setUser(System.getenv("SQLIFE_SSH_USER"));
        ssh.setAuthType("password");
        ssh.setPassword(password);
        return ssh;
    }

    /** The PostgreSQL connection at pg (host:port as the SSH server sees it). */
    private static DbCfg pgCfg(String pg) {
        DbCfg cfg = new DbCfg();
        cfg.setDbName("tunnel-pg");
        cfg.setDbType("02");
        cfg.setDbHost(pg.substring(0, pg.lastIndexOf(':')));
        cfg.setDbPort(Integer.parseInt(pg.substring(pg.lastIndexOf(':') + 1)));
        cfg.setDbSid("sqlife");
        cfg.setDbUser("sqlife");
        cfg.setDbPwd("sqlife");
        return cfg;
    }

    @Test
    void postgresThroughSshTunnel() throws Exception {
        String pg = System.getenv("SQLIFE_TEST_PG");
        String sshPassword = System.getenv("SQLIFE_SSH_PASSWORD");
        Assumptions.assumeTrue(pg != null && System.getenv("SQLIFE_SSH_HOST") != null && sshPassword != null,
                "SQLIFE_SSH_* / SQLIFE_TEST_PG not set");
        String savedHome = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("sqlife-tunnel").toString());
        LocalClient client = new LocalClient();
        try {
            DbCfg cfg = pgCfg(pg);

            cfg.setSshConfig(ssh("not-" + sshPassword));
            Result<String> refused = client.connect(cfg);
            assertNotEquals(200, refused.getCode());
            assertTrue(refused.getMsg().toLowerCase().contains("auth"), refused.getMsg());
            Result<Void> testRefused = client.testDbCfg(cfg);
            assertNotEquals(200, testRefused.getCode());
            assertTrue(testRefused.getMsg().toLowerCase().contains("auth"), testRefused.getMsg());

            // Saved with its SSH tab, then connected from a config read without it: the tunnel
            // settings come from the store.
            cfg.setSshConfig(ssh(sshPassword));
            Result<Void> tested = client.testDbCfg(cfg);
            assertEquals(200, tested.getCode(), tested.getMsg());
            assertEquals(200, client.saveDbCfg(cfg).getCode());
            cfg.setSshConfig(null);
            Result<String> connected = client.connect(cfg);
            assertEquals(200, connected.getCode(), connected.getMsg());
            String sessionId = connected.getData();
            assertEquals("sqlife", client.execute(sessionId, new SqlWrapper("select current_database()"))
                    .getData().getRows().getFirst().getValues().getFirst());
            assertEquals(pg, cfg.getDbHost() + ":" + cfg.getDbPort());

            Result<String> reconnected = client.reconnect(cfg, sessionId);
            assertEquals(200, reconnected.getCode(), reconnected.getMsg());
            assertEquals(200, client.execute(reconnected.getData(), new SqlWrapper("select 1")).getCode());
            assertEquals(200, client.disconnect(reconnected.getData(), true, null).getCode());
        } finally {
            client.cfgManager.close();
            System.setProperty("user.home", savedHome);
        }
    }

    @Test
    void newHostIsAcceptedAndKeptAndAChangedKeyRefused() throws Exception {
        String pg = System.getenv("SQLIFE_TEST_PG");
        String sshPassword = System.getenv("SQLIFE_SSH_PASSWORD");
        Assumptions.assumeTrue(pg != null && System.getenv("SQLIFE_SSH_HOST") != null && sshPassword != null,
                "SQLIFE_SSH_* / SQLIFE_TEST_PG not set");
        String savedHome = System.getProperty("user.home");
        Path home = Files.createTempDirectory("sqlife-tunnel");
        System.setProperty("user.home", home.toString());
        LocalClient client = new LocalClient();
        try {
            DbCfg cfg = pgCfg(pg);
            SshServer ssh = ssh(sshPassword);
            cfg.setSshConfig(ssh);

            // First connection to the host: accepted, and its key kept in ~/.ssh/known_hosts.
            Result<Void> tested = client.testDbCfg(cfg);
            assertEquals(200, tested.getCode(), tested.getMsg());
            Path knownHosts = home.resolve(".ssh/known_hosts");
            String hostName = ssh.getPort() == 22 ? ssh.getHost() : "[" + ssh.getHost() + "]:" + ssh.getPort();
            assertTrue(Files.exists(knownHosts) && Files.readString(knownHosts).startsWith(hostName + " "));

            // The host now shows another key than the kept one: the tunnel is refused.
            Files.writeString(knownHosts, hostName
                    + " ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIPHlk/olxIeLU5T3oEDdm7aJbYRI/0ArqxRMPfTAHoU0\n");
            Result<Void> changed = client.testDbCfg(cfg);
            assertNotEquals(200, changed.getCode());
            assertTrue(changed.getMsg().contains("HostKey has been changed"), changed.getMsg());
        } finally {
            client.cfgManager.close();
            System.setProperty("user.home", savedHome);
        }
    }
}
