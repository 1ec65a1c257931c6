/*
 * Checks riding between elevators stacked in one column. A player stands on an elevator at y 10 by
 * moving to y 11; jump then goes to the next usable elevator above and crouch to the next one
 * below. The landing point is the target block's y plus 1.1 and keeps the x and z of the move, so
 * an elevator at y 20 puts the player at 21.1. Particles are printed at the start point and at the
 * landing point, and the sound at the landing point.
 */
package com.braralia.simpleelevator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RideTest {

    @TempDir
    File dir;

    @Test
    void jumpRidesUpAndCrouchRidesBackDown() throws Exception {
        Server s = new Server(dir);
        s.run("join alice", "block 0 10 0 Elevator_Block", "block 0 20 0 Elevator_Block", "move 0.5 11 0.5");

        String up = s.run("jump");
        assertTrue(up.contains("[particles] Simple_Elevator_Burst at 0.5 11.1 0.5"), up);
        assertTrue(up.contains("[teleport] alice to 0.5 21.1 0.5"), up);
        assertTrue(up.contains("[sound] SFX_Torch_Swing_Right_Local at 0.5 21.1 0.5"), up);
        assertTrue(up.contains("[particles] Simple_Elevator_Burst at 0.5 21.1 0.5"), up);

        // Ten ticks pass before the crouch takes alice back down to the elevator at y 10.
        String down = s.run("tick 10", "crouch");
        assertTrue(down.contains("[teleport] alice to 0.5 11.1 0.5"), down);
    }

    @Test
    void targetWithABlockAboveIsPassedOver() throws Exception {
        Server s = new Server(dir);
        // Stone at y 22 sits over the elevator at y 20, so that elevator is skipped and the ride
        // goes on to y 30, landing at 31.1.
        s.run("join alice", "block 0 10 0 Elevator_Block", "block 0 20 0 Elevator_Block", "block 0 22 0 Rock_Stone",
                "block 0 30 0 Elevator_Block", "move 0.5 11 0.5");
        String out = s.run("jump");
        assertTrue(out.contains("[teleport] alice to 0.5 31.1 0.5"), out);
    }

    @Test
    void privateTargetIsPassedOverForAStrangerOnly() throws Exception {
        Server s = new Server(dir);
        // The middle elevator at y 20 is private to alice, and Carol is whitelisted on it, stored
        // as carol.
        s.run("join alice", "block 1 10 1 Elevator_Block", "block 1 20 1 Elevator_Block", "block 1 30 1 Elevator_Block",
                "use 1 20 1", "click #SEPrivateOffBtn", "type #SEPlayerField Carol", "click #SEAddPlayerBtn",
                "click #SECloseBtn", "join bob", "join carol");

        String stranger = s.run("as bob", "move 1.5 11 1.5", "jump");
        // The stranger passes over the private elevator and lands at 31.1, while the owner and the
        // whitelisted player both stop at 21.1.
        assertTrue(stranger.contains("[teleport] bob to 1.5 31.1 1.5"), stranger);
        String owner = s.run("as alice", "move 1.5 11 1.5", "jump");
        assertTrue(owner.contains("[teleport] alice to 1.5 21.1 1.5"), owner);
        String whitelisted = s.run("as carol", "move 1.5 11 1.5", "jump");
        assertTrue(whitelisted.contains("[teleport] carol to 1.5 21.1 1.5"), whitelisted);
    }

    @Test
    void withOpOnlyUseOnlyAnOpRides() throws Exception {
        Server s = new Server(dir);
        s.run("/simpleelevator set opOnlyUse true", "block 0 10 0 Elevator_Block", "block 0 20 0 Elevator_Block",
                "join bob", "move 0.5 11 0.5", "join root", "op root", "move 0.5 11 0.5", "tick 10");
        // bob is not an op, so with opOnlyUse on he is not teleported.
        assertFalse(s.run("as bob", "jump").contains("[teleport]"));
        assertTrue(s.run("as root", "jump").contains("[teleport] root to 0.5 21.1 0.5"));
    }

    @Test
    void directionalTargetTurnsThePlayerToItsFacing() throws Exception {
        Server s = new Server(dir);
        s.run("join alice", "block 0 10 0 Elevator_Block", "block 0 20 0 Elevator_Block_Directional_State_Definitions_East",
                "move 0.5 11 0.5");
        String out = s.run("jump");
        // The target faces east, so the player is turned to yaw 270.
        assertTrue(out.contains("[teleport] alice to 0.5 21.1 0.5 yaw 270"), out);
    }
}
