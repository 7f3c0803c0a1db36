/*
 * Reports whether a running container has exactly the given name. It first looks on PATH for
 * docker or docker.exe, and returns false when neither is found or when any step throws.
 */
package com.evdero.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DockerUtils {

    public static boolean isContainerRunning(String containerName) {
        try {
            // An unset PATH makes getenv return null, and the resulting exception is caught,
            // giving false.
            String[] paths = System.getenv("PATH").split(File.pathSeparator);

            boolean dockerFound = false;
            for (String path : paths) {
                File dockerFile = new File(path, "docker");
                File dockerExeFile = new File(path, "docker.exe");
                if (dockerFile.exists() || dockerExeFile.exists()) {
                    dockerFound = true;
                    break;
                }
            }

            if (!dockerFound) {
                log.warn("Docker command not found in system PATH");
                return false;
            }

            Process process = new ProcessBuilder("docker", "ps",
                    "--filter", "name=" + containerName,
                    "--format", "{{.Names}}")
                    .start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // docker ps filters names by substring, so each printed name is compared exactly.
                // By default only running containers are listed.
                if (line.equals(containerName)) {
                    return true;
                }
            }

            process.waitFor();

        } catch (Exception e) {
            log.error("Failed to check Docker container status", e);
        }

        return false;
    }
}
