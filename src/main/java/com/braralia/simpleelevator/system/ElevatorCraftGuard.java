/*
 * Cancels pre-craft events for recipes that name or produce an elevator block while a global
 * crafting switch is off. With crafting allowed the handler returns at once. Otherwise it fetches
 * the recipe from the event by reflection and checks its id-like accessors, then its output
 * accessors. Outputs are searched recursively through collections, arrays, strings and item-like
 * objects for an id containing "elevator_block". On a match the event is cancelled through
 * setCancelled or cancel; any lookup failure leaves the craft alone.
 */
package com.braralia.simpleelevator.system;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Blocks crafting of the Elevator Block when crafting is disabled.
 *
 * Recipe and output accessors are looked up via reflection; if nothing
 * can be identified, the craft is left alone.
 */
public class ElevatorCraftGuard extends EntityEventSystem<EntityStore, CraftRecipeEvent.Pre> {

    private static final String ELEVATOR_TOKEN = "elevator_block";

    /**
     * Volatile, so a change made on another thread applies to the next craft event.
     */
    private static volatile boolean allowCrafting = true; // default ON

    public static void setAllowCrafting(boolean value) {
        allowCrafting = value;
    }

    public static boolean isAllowCrafting() {
        return allowCrafting;
    }

    public ElevatorCraftGuard() {
        super(CraftRecipeEvent.Pre.class);
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> chunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull CraftRecipeEvent.Pre event) {

        if (allowCrafting) return;

        // Try to find a recipe-like object via common accessor names.
        Object recipe = invokeNoArg(event, "getCraftedRecipe");
        // getRecipe is tried only when getCraftedRecipe is missing or returns null.
        if (recipe == null) recipe = invokeNoArg(event, "getRecipe");


        if (recipe == null) return;

        // If we can identify output, block elevator output.
        if (recipeInvolvesElevator(recipe)) {
            cancel(event);
        }
    }

    @Override
    public Query<EntityStore> getQuery() {
        return Archetype.empty();
    }

    /**
     * Id checks run before output checks and a match in either blocks the craft, e.g. a recipe
     * whose getId is "craft_elevator_block_x" is blocked even if its outputs cannot be read.
     */
    private static boolean recipeInvolvesElevator(Object recipe) {
        // quick checks for ID-like fields
        for (String m : new String[]{"getId", "getName", "getIdentifier"}) {
            Object v = invokeNoArg(recipe, m);
            if (v instanceof String s && s.toLowerCase(Locale.ROOT).contains(ELEVATOR_TOKEN)) return true;
        }

        // outputs
        for (String m : new String[]{"getOutput", "getOutputs", "getResult", "getResults", "getPrimaryOutput"}) {
            Object out = invokeNoArg(recipe, m);
            if (containsElevatorId(out)) return true;
        }

        return false;
    }

    /**
     * Walks a candidate recursively: every element of a collection or array, a substring match on
     * a string, and for other objects the results of getItemId, getId and getItem.
     */
    private static boolean containsElevatorId(Object candidate) {
        if (candidate == null) return false;

        // list/collection
        if (candidate instanceof Collection<?> col) {
            for (Object o : col) if (containsElevatorId(o)) return true;
            return false;
        }

        // array
        if (candidate.getClass().isArray()) {
            Object[] arr = (Object[]) candidate;
            for (Object o : arr) if (containsElevatorId(o)) return true;
            return false;
        }

        // string
        if (candidate instanceof String s) {
            return s.toLowerCase(Locale.ROOT).contains(ELEVATOR_TOKEN);
        }

        // item-like
        for (String m : new String[]{"getItemId", "getId", "getItem"}) {
            Object v = invokeNoArg(candidate, m);
            if (v instanceof String s2 && s2.toLowerCase(Locale.ROOT).contains(ELEVATOR_TOKEN)) return true;
            // Non-string results are searched again, e.g. an output whose getItem returns an
            // object whose getId is "elevator_block"; skipping a result equal to the candidate
            // stops an accessor that returns its own object from recursing forever.
            if (v != null && !(v instanceof String) && v != candidate && containsElevatorId(v)) return true;
        }

        return false;
    }

    /**
     * Tries setCancelled(true) first, then a no-arg cancel; with neither available the craft goes
     * ahead.
     */
    private static void cancel(Object event) {
        // Try a few common patterns, fail safe.
        for (Method m : event.getClass().getMethods()) {
            try {
                if (m.getName().equals("setCancelled") && m.getParameterCount() == 1) {
                    Class<?> p0 = m.getParameterTypes()[0];
                    if (p0 == boolean.class || p0 == Boolean.class) {
                        m.setAccessible(true);
                        m.invoke(event, true);
                        return;
                    }
                }
            } catch (Throwable ignored) {}
        }
        for (Method m : event.getClass().getMethods()) {
            try {
                if (m.getName().equals("cancel") && m.getParameterCount() == 0) {
                    m.setAccessible(true);
                    m.invoke(event);
                    return;
                }
            } catch (Throwable ignored) {}
        }
    }

    private static Object invokeNoArg(Object target, String method) {
        try {
            // A null target, a missing method or any thrown error all yield null, which callers
            // treat as not found.
            if (target == null) return null;
            Method m = target.getClass().getMethod(method);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
