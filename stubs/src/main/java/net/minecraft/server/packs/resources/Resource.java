// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/** One file of a pack: where it comes from and how to open it. */
public class Resource {
    private final String sourcePackId;
    private final Callable<InputStream> opener;

    public Resource(String sourcePackId, Callable<InputStream> opener) { this.sourcePackId = sourcePackId; this.opener = opener; }

    public String m_215506_() { return sourcePackId; }                                  // sourcePackId
    public InputStream m_215507_() throws IOException {                                 // open
        try { return opener.call(); } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException(e); }
    }
    public BufferedReader m_215508_() throws IOException {                              // openAsReader
        return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
    }
}
