// Stand-in for Minecraft's GoalSelector: plain, written from this mod's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;

/** The goals of a mob by priority; the stand-in runs no AI, it only keeps them. */
public class GoalSelector {
    private final List<Object[]> goals = new ArrayList<>();

    /** addGoal */
    public void m_25352_(int priority, Goal goal) { goals.add(new Object[] {priority, goal}); }
    /** removeGoal */
    public void m_25363_(Goal goal) { goals.removeIf(g -> g[1] == goal); }
    /** removeAllGoals */
    public void m_262460_(java.util.function.Predicate<Goal> filter) { goals.removeIf(g -> filter.test((Goal) g[1])); }
}
