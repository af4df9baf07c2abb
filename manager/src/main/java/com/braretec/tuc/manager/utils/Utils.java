package com.braretec.tuc.manager.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class Utils {

    /**
     * Read and lowercased once, when the class is loaded.
     */
    private static final String osName = System.getProperty("os.name").toLowerCase();

    private Utils() {
    }

    /**
     * Returns whether the calling entity is on windows
     *
     * @return <code>true</code> if windows os
     */
    public static boolean isWindows() {
        // Substring match, so any name containing "win" counts.
        return osName.indexOf("win") >= 0;
    }

    /**
     * API which executes a system command and returns response received
     *
     * @param command command to be executed
     * @return Response received from executed command
     * @throws java.io.IOException
     * @throws java.lang.InterruptedException
     */
    public static String executeSystemCommand(String command) throws IOException, InterruptedException {
        String[] commandFull;
        // The whole command goes to the shell as one argument, so it may hold pipes, redirects and
        // quoting.
        if (isWindows())
            commandFull = new String[]{"cmd", "/c", command};
        else
            commandFull = new String[]{"sh", "-c", command};
        return executeCommand(commandFull);
    }

    /**
     * API which executes a command and returns response received
     *
     * @param params command parameters
     * @return Response received from executed command
     * @throws java.io.IOException
     * @throws java.lang.InterruptedException
     */
    public static String executeCommand(String... params) throws IOException, InterruptedException {

        ProcessBuilder builder = new ProcessBuilder(params);
        StringBuilder output = new StringBuilder();

        // With stderr merged into stdout there is a single stream to drain, so neither pipe can
        // fill up and stall the process.
        builder.redirectErrorStream(true);

        Process p = builder.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;

        // read the output before waiting, so a full pipe buffer cannot block the process
        while ((line = input.readLine()) != null) {
            // Each line is trimmed and ends with "\n", including the last one, whatever the
            // platform line ending.
            output.append(line.trim()).append("\n");
        }
        // The exit code is not checked; a failing command still returns its output.
        p.waitFor();

        input.close();

        return output.toString();
    }

    /**
     * Joins with a trailing space, e.g. ("ls", "-l") gives "ls -l ".
     */
    public static String printCommand(String... command) {
        StringBuilder b = new StringBuilder();

        for (int i = 0; i < command.length; i++) {
            b.append(command[i]).append(" ");
        }

        return b.toString();
    }
}
