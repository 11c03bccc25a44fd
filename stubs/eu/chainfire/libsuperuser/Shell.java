/*
 * Stand-in for libsuperuser's root shell (not served by any registry), written for real:
 * it runs the machine's `su` found on PATH, writes the command to its stdin and reads its output.
 * Blocking: call it off the main thread.
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Shell
{
    public static class SU
    {
        /** True when `su` gives a root shell: its `id` reports uid 0. */
        public static boolean available()
        {
            List<String> lines = run("id");
            if (lines == null)
                return false;
            for (String line : lines)
            {
                if (line.startsWith("uid=0(") || line.startsWith("uid=0 ") || line.equals("uid=0"))
                    return true;
            }
            return false;
        }

        /**
         * Runs the command in `su` and returns its output lines, or null when `su` could not be
         * started or the exchange with it failed.
         */
        public static List<String> run(String command)
        {
            Process process;
            try
            {
                process = new ProcessBuilder("su").start();
            }
            catch (IOException e)
            {
                return null;
            }
            try
            {
                Thread errorDrain = drain(process.getErrorStream());

                OutputStream stdin = process.getOutputStream();
                try
                {
                    stdin.write((command + "\nexit\n").getBytes("UTF-8"));
                    stdin.flush();
                }
                finally
                {
                    stdin.close();
                }

                List<String> lines = new ArrayList<String>();
                BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                try
                {
                    String line;
                    while ((line = stdout.readLine()) != null)
                        lines.add(line);
                }
                finally
                {
                    stdout.close();
                }

                process.waitFor();
                errorDrain.join();
                return lines;
            }
            catch (IOException e)
            {
                return null;
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return null;
            }
            finally
            {
                process.destroy();
            }
        }

        // Reads a stream to its end on its own thread so `su` never blocks on a full pipe.
        private static Thread drain(final InputStream in)
        {
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    byte[] buffer = new byte[1024];
                    try
                    {
                        while (in.read(buffer) != -1)
                        {
                        }
                    }
                    catch (IOException e)
                    {
                    }
                    finally
                    {
                        try
                        {
                            in.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                }
            });
            t.setDaemon(true);
            t.start();
            return t;
        }
    }
}
