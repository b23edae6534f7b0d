// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/** The one client: its player, level, open screen, options and the parts the mod reaches through it. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer f_91074_;   // player
    public LocalPlayer player;     // readable name of f_91074_; setPlayer sets both
    public ClientLevel f_91073_;   // level
    public Screen f_91080_;        // screen
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final ForgeGui f_91065_ = new ForgeGui(this);
    public final MouseHandler f_91067_ = new MouseHandler();
    public final ParticleEngine f_91061_ = new ParticleEngine();
    public MultiPlayerGameMode f_91072_; // gameMode, set by the host with the player
    private ClientPacketListener connection;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ResourceManager resourceManager = new ClasspathResourceManager("assets");
    private final LanguageManager languageManager = new LanguageManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockColors blockColors = new BlockColors();
    private final ItemColors itemColors = new ItemColors();
    private final ToastComponent toasts = new ToastComponent(this);
    private final java.util.Queue<Runnable> tasks = new java.util.ArrayDeque<>();
    private int tickCount;

    public static Minecraft m_91087_() { return INSTANCE; } // getInstance
    public static Minecraft getInstance() { return m_91087_(); }

    /** setScreen: closes the old screen, opens the new one (added, sized to the GUI, init). */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null && f_91080_ != screen) f_91080_.m_7861_();
        f_91080_ = screen;
        // A null screen stays null here. Minecraft opens the title screen when no level is loaded,
        // or the death screen for a dead player.
        if (screen != null) {
            KeyMapping.releaseAll();
            screen.m_274333_();
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }
    public void setScreen(Screen screen) { m_91152_(screen); }

    public Window m_91268_() { return window; }                 // getWindow
    public SoundManager m_91106_() { return soundManager; }     // getSoundManager
    public SoundManager getSoundManager() { return m_91106_(); }
    public MusicManager m_91397_() { return musicManager; }     // getMusicManager
    public ClientPacketListener m_91403_() { return connection; } // getConnection
    public RenderBuffers m_91269_() { return renderBuffers; }   // renderBuffers
    public ResourceManager m_91098_() { return resourceManager; } // getResourceManager
    public LanguageManager m_91102_() { return languageManager; } // getLanguageManager
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; } // getEntityRenderDispatcher
    public ItemRenderer m_91291_() { return itemRenderer; }     // getItemRenderer
    public BlockColors m_91298_() { return blockColors; }       // getBlockColors
    public ToastComponent m_91300_() { return toasts; }         // getToasts
    /** tell: the work waits for the client's next task run. */
    public synchronized void m_6937_(Runnable task) { tasks.add(task); }
    /** runAllTasks: runs the work queued so far; work it queues waits for the next run. */
    public void m_18699_() {
        // Minecraft polls until the queue is empty, so work queued during the run also runs at
        // once. Here it waits for the next run.
        int n;
        synchronized (this) { n = tasks.size(); }
        for (int i = 0; i < n; i++) {
            Runnable task;
            synchronized (this) { task = tasks.poll(); }
            if (task != null) task.run();
        }
    }
    public synchronized int getPendingTasksCount() { return tasks.size(); }
    /** isPaused: one player, a pausing screen open. */
    public boolean m_91104_() { return f_91080_ != null && f_91080_.m_7043_(); }

    // ---- stand-in host ----
    public void setPlayer(LocalPlayer player) { this.f_91074_ = this.player = player; }
    public void setLevel(ClientLevel level) { this.f_91073_ = level; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }
    public ItemColors getItemColors() { return itemColors; }
    public int getTickCount() { return tickCount; }
    /** One client tick: runs the queued work, counts the tick and ticks the open screen (the host fires the tick events around it). */
    public void tick() {
        m_18699_();
        tickCount++;
        if (f_91080_ != null) f_91080_.m_86600_();
    }
}
