package com.talnolix.util;

import com.talnolix.TalnoLix;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Builds a large structure a slice of steps per server tick instead of in one go. A job is an
 * ordered queue; the head job is worked until its tick budget runs out, then resumes next tick.
 * A failing step is logged rather than thrown, so it cannot strand the steps and jobs behind it.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StepBuilder {

    /** Time budget per server tick in milliseconds, checked after each step. */
    public static final long BUDGET_MS = 25L;

    private record Job(String name, Deque<Runnable> steps, long started) {}

    /** Insertion-ordered; only the head is ever worked. */
    private static final Map<String, Job> JOBS = new LinkedHashMap<>();

    /**
     * Queue a build. A name already in flight is ignored and {@code false} is returned.
     */
    public static boolean queue(String name, List<Runnable> steps) {
        // The name is the key, so one name can have only one build in flight.
        if (JOBS.containsKey(name)) return false;
        JOBS.put(name, new Job(name, new ArrayDeque<>(steps), System.currentTimeMillis()));
        TalnoLix.LOGGER.info("Shadow Slave: building {} in {} steps", name, steps.size());
        return true;
    }

    public static boolean busy(String name) {
        return JOBS.containsKey(name);
    }

    /**
     * Finish a job synchronously, running all of its remaining steps at once.
     */
    public static void runNow(String name) {
        // The job is removed first, so the tick handler can no longer pick it up.
        Job job = JOBS.remove(name);
        // Unlike the tick path, a failing step here throws and the rest of the job's steps are
        // dropped.
        if (job != null) while (!job.steps().isEmpty()) job.steps().poll().run();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || JOBS.isEmpty()) return;
        // Only the oldest job advances; later jobs wait until it finishes.
        Job head = JOBS.values().iterator().next();
        long until = System.currentTimeMillis() + BUDGET_MS;
        Runnable step;
        while ((step = head.steps().poll()) != null) {
            try {
                step.run();
            } catch (Exception e) {
                TalnoLix.LOGGER.error("Shadow Slave: a step of building {} failed", head.name(), e);
            }
            // At least one step always runs per tick, so a single step longer than the budget
            // still makes progress.
            if (System.currentTimeMillis() >= until) break;
        }
        // An unfinished job stays at the head and resumes on the next tick.
        if (!head.steps().isEmpty()) return;
        JOBS.remove(head.name());
        TalnoLix.LOGGER.info("Shadow Slave: built {} in {} ms (across ticks)", head.name(),
                System.currentTimeMillis() - head.started());
    }

    private StepBuilder() {}
}
