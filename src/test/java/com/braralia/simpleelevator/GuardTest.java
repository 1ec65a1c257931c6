/*
 * Checks the guards that cancel breaking or crafting an elevator, by scripting the console host.
 * In these scripts, join adds a player, op makes a player an operator, as switches the acting
 * player, and block, break and craft act on the world. The host reports each outcome on a [host]
 * line, so the assertions look for the cancelled or succeeded wording.
 */
package com.braralia.simpleelevator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuardTest {

    @TempDir
    File dir;

    @Test
    void opOnlyBreakLetsOnlyAnOpBreakAnElevator() throws Exception {
        Server s = new Server(dir);
        // Puts an elevator at y 10 with plain stone right above it; root is opped and bob is not.
        s.run("/simpleelevator set opOnlyBreak true", "block 0 10 0 Elevator_Block", "block 0 11 0 Rock_Stone",
                "join bob", "join root", "op root");
        assertTrue(s.run("as bob", "break 0 10 0").contains("[host] break cancelled: Elevator_Block at 0 10 0"));
        // bob is still the acting player. The guard covers only elevators, so ordinary stone
        // breaks.
        assertTrue(s.run("break 0 11 0").contains("[host] bob broke Rock_Stone"));
        assertTrue(s.run("as root", "break 0 10 0").contains("[host] root broke Elevator_Block"));
    }

    @Test
    void craftingAnElevatorIsCancelledOnlyWhenCraftingIsOff() throws Exception {
        Server s = new Server(dir);
        s.run("join bob");
        // Crafting is allowed by default, so this first craft goes through.
        assertTrue(s.run("craft Recipe_Elevator_Block").contains("[host] crafted Recipe_Elevator_Block"));
        // Once root turns crafting off, bob's elevator recipe is cancelled, while the torch recipe
        // checked next still crafts.
        assertTrue(s.run("join root", "op root", "/simpleelevator set allowCrafting false", "as bob",
                "craft Recipe_Elevator_Block").contains("[host] craft cancelled: Recipe_Elevator_Block"));
        assertTrue(s.run("craft Recipe_Torch").contains("[host] crafted Recipe_Torch"));
    }

    @Test
    void aPrivateElevatorBreaksOnlyForItsOwnerOrABypassingOp() throws Exception {
        Server s = new Server(dir);
        // alice makes the elevator at 1 10 1 private through its menu. The one at 2 10 2 is made
        // private and also faced east, so it carries both protection and facing data.
        s.run("join alice", "block 1 10 1 Elevator_Block", "use 1 10 1", "click #SEPrivateOffBtn", "click #SECloseBtn",
                "block 2 10 2 Elevator_Block", "use 2 10 2", "click #SEPrivateOffBtn", "click #SEDirEastBtn",
                "click #SECloseBtn", "join bob", "join root", "op root");

        assertTrue(s.run("as bob", "break 1 10 1").contains("break cancelled"));
        // Being an op is not enough while opPrivateBypass is off.
        assertTrue(s.run("as root", "break 1 10 1").contains("break cancelled"));
        assertTrue(s.run("as alice", "break 1 10 1").contains("[host] alice broke Elevator_Block"));

        // root stays the acting player for the break that follows.
        s.run("as root", "/simpleelevator set opPrivateBypass true");
        assertTrue(s.run("break 2 10 2").contains("[host] root broke Elevator_Block"));

        // The allowed break left no protection or facing behind: a new elevator there is public and plain
        String again = s.run("block 2 10 2 Elevator_Block", "as bob", "use 2 10 2");
        // The stranger bob gets the menu with privacy off and the east button still enabled, which
        // shows that neither the old protection nor the east facing survived the break.
        assertTrue(again.contains("visible: #SEPrivateOffBtn\n  buttons: #SEApplyBlockBtn #SEResetBtn #SEDirNorthBtn #SEDirEastBtn"), again);
        assertTrue(s.run("break 2 10 2").contains("[host] bob broke Elevator_Block"));
    }
}
