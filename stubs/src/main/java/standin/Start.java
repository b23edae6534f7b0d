// Stand-in for Minecraft and Forge: the host's start, only what loading this mod needs.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** The console start: boots the host, then runs one verb per line of standard input (see Host.run); quit or end of input stops. */
public final class Start {
    private Start() {}

    public static void main(String[] args) throws IOException {
        Host host = Host.boot(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.stopped() && (line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.strip());
            host.run(line);
        }
        if (!host.stopped()) host.run("quit");
    }
}
