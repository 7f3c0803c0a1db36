package com.evdero.sqlife.utils;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.SshServer;
import com.evdero.common.response.Result;
import com.evdero.common.utils.AesUtils;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;

public final class SshConnectionUtil {

    private SshConnectionUtil() {
        // utility class
    }

    public static Session createSession(DbCfg cfg, JSch jsch) throws JSchException {
        SshServer ssh = cfg.getSshConfig();
        if (ssh == null || !ssh.isActive()) {
            throw new JSchException("No SSH configuration");
        }

        if ("key".equals(ssh.getAuthType()) && ssh.getKeyPath() != null && !ssh.getKeyPath().isBlank()) {
            String pass = tryDecrypt(ssh.getKeyPassphrase());
            if (pass != null && !pass.isBlank()) {
                jsch.addIdentity(ssh.getKeyPath(), pass);
            } else {
                jsch.addIdentity(ssh.getKeyPath());
            }
        }

        // Host keys are checked against the user's known_hosts file. JSch adds a new host's key
        // only to a file that exists, so the file is made first.
        File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
        try {
            knownHosts.getParentFile().mkdirs();
            knownHosts.createNewFile();
        } catch (IOException e) {
            // without the file a new host is still accepted, its key is only not kept
        }
        jsch.setKnownHosts(knownHosts.getAbsolutePath());
        Session session = jsch.getSession(ssh.getUser(), ssh.getHost(),
                ssh.getPort() != null ? ssh.getPort() : 22);
        // A host with keys in known_hosts must show one of them ("yes"), so a changed key is
        // refused; a new host is accepted and its key added ("no"). JSch names a host on another
        // port than 22 "[host]:port" there.
        String knownAs = session.getPort() == 22 ? session.getHost() : "[" + session.getHost() + "]:" + session.getPort();
        session.setConfig("StrictHostKeyChecking",
                jsch.getHostKeyRepository().getHostKey(knownAs, null).length > 0 ? "yes" : "no");

        String password = tryDecrypt(ssh.getPassword());
        if (!"key".equals(ssh.getAuthType()) && password != null) {
            session.setPassword(password);
        }
        return session;
    }

    public static Result<Void> testConnection(DbCfg cfg) {
        return testConnection(cfg, new JSch());
    }

    static Result<Void> testConnection(DbCfg cfg, JSch jsch) {
        Session session = null;
        try {
            session = createSession(cfg, jsch);
            session.connect(15000);
            return new Result.Builder<Void>(200).build();
        } catch (Exception e) {
            return new Result.Builder<Void>(500).msg(e.getMessage()).build();
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }
    }

    private static String tryDecrypt(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return AesUtils.decrypt(value);
        } catch (Exception e) {
            return value;
        }
    }
}
