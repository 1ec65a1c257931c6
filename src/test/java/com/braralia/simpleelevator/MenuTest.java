/*
 * Exercises the elevator menu page through the console host. In these scripts, use opens the page
 * on an elevator, type fills a text field, click presses a button, and hold puts an item in a
 * hotbar slot. The host prints the page's text updates, the ids of visible elements and the
 * enabled buttons, along with block changes and sounds, and each test matches those printed lines.
 * The tests cover access to private elevators, disguises, facing buttons and the whitelist rows.
 */
package com.braralia.simpleelevator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuTest {

    @TempDir
    File dir;

    @Test
    void useOpensTheMenuAndApplyDisguisesTheElevator() throws Exception {
        Server s = new Server(dir);
        String menu = s.run("join alice", "block 1 10 1 Elevator_Block", "use 1 10 1");
        // The subtitle shows the block coordinates separated by commas.
        assertTrue(menu.contains("[page] ElevatorMenuPage\n  #SESubTitle.Text = 1, 10, 1"), menu);

        // Applying a known id changes the block to a state of Elevator_Block named after that id
        // and shows the id in the menu. It also plays a build sound at the block's centre: 1 10 1
        // plus 0.5 on each axis gives 1.5 10.5 1.5.
        String out = s.run("type #SEBlockIdField Rock_Stone", "click #SEApplyBlockBtn");
        assertTrue(out.contains("#SECurrentDisguiseValue.Text = Rock_Stone"), out);
        assertTrue(out.contains("[block] 1 10 1 = Elevator_Block_State_Definitions_Rock_Stone"), out);
        assertTrue(out.contains("[sound] SFX_Default_Build at 1.5 10.5 1.5"), out);
    }

    @Test
    void onAPrivateElevatorOnlyTheOwnerOrABypassingOpEdits() throws Exception {
        Server s = new Server(dir);
        // alice turns privacy on by clicking the off button and whitelists carol before the other
        // players join.
        s.run("join alice", "block 2 10 2 Elevator_Block", "use 2 10 2", "click #SEPrivateOffBtn",
                "type #SEPlayerField carol", "click #SEAddPlayerBtn", "join bob", "join carol", "join root", "op root", "tick 10");

        // bob is neither the owner nor whitelisted, so no page opens for him.
        assertFalse(s.run("as bob", "use 2 10 2").contains("[page]"));
        // carol may open the page, but every edit she tries is denied and no block changes. Her
        // tries are toggling privacy, disguising from the hotbar, setting a facing and deleting
        // row 0, her own entry.
        String whitelisted = s.run("as carol", "use 2 10 2", "click #SEPrivateOnBtn", "hold 0 Rock_Stone",
                "use 2 10 2", "click #SEHotSlot0", "click #SEDirEastBtn", "click #SEPDel0");
        assertTrue(whitelisted.contains("[page] ElevatorMenuPage"), whitelisted);
        assertTrue(whitelisted.contains("edit denied on private elevator"), whitelisted);
        assertFalse(whitelisted.contains("[block]"), whitelisted);
        assertFalse(whitelisted.contains("#SEPrivateOffBtn"), whitelisted);
        // The delete was refused, so carol is still in row 0.
        assertTrue(s.run("as alice", "use 2 10 2").contains("#SEPName0.Text = carol"));

        // root gets no page until opPrivateBypass is on; after that he can also switch privacy
        // off, which shows the off button again.
        assertFalse(s.run("as root", "use 2 10 2").contains("[page]"));
        s.run("/simpleelevator set opPrivateBypass true");
        assertTrue(s.run("use 2 10 2", "click #SEPrivateOnBtn").contains("visible: #SEPrivateOffBtn"));
    }

    @Test
    void withOpOnlyInteractOnlyOpsGetTheInteraction() throws Exception {
        Server s = new Server(dir);
        s.run("/simpleelevator set opOnlyInteract true", "block 3 10 3 Elevator_Block",
                "join bob", "join root", "op root", "tick 10");
        // With opOnlyInteract on, only the op gets a page.
        assertFalse(s.run("as bob", "use 3 10 3").contains("[page]"));
        assertTrue(s.run("as root", "use 3 10 3").contains("[page]"));
    }

    @Test
    void anUnknownDisguiseIdLeavesTheBlock() throws Exception {
        Server s = new Server(dir);
        // The unknown id Nope changes no block. Choosing a pickaxe from the hotbar shows
        // #SEHotBad0 and does not disguise the block either.
        String out = s.run("join alice", "block 4 10 4 Elevator_Block", "hold 0 Tool_Pickaxe", "use 4 10 4",
                "type #SEBlockIdField Nope", "click #SEApplyBlockBtn", "click #SEHotSlot0");
        assertFalse(out.contains("[block] 4 10 4 = Elevator_Block_"), out);
        assertTrue(out.contains("visible: #SEPrivateOffBtn #SEHotBad0"), out);
    }

    @Test
    void directionButtonsAndResetFollowTheStoredFacing() throws Exception {
        Server s = new Server(dir);
        s.run("join alice", "block 5 10 5 Elevator_Block_Directional", "use 5 10 5");

        // Pressing east sets the directional block's East state and removes the east button from
        // the enabled list, so a second press is reported as disabled.
        String east = s.run("click #SEDirEastBtn");
        assertTrue(east.contains("[block] 5 10 5 = Elevator_Block_Directional_State_Definitions_East"), east);
        assertFalse(east.contains("#SEDirEastBtn #"), east);
        assertTrue(s.run("click #SEDirEastBtn").contains("#SEDirEastBtn is disabled"));

        // Reset after a disguise goes back to the stored facing, not to the plain block. The last
        // lines are therefore the East state and the build sound at 5.5 10.5 5.5.
        String reset = s.run("type #SEBlockIdField Rock_Stone", "click #SEApplyBlockBtn", "click #SEResetBtn");
        assertTrue(reset.endsWith("[block] 5 10 5 = Elevator_Block_Directional_State_Definitions_East\n"
                + "[sound] SFX_Default_Build at 5.5 10.5 5.5\n"), reset);

        // The none button clears the facing and gives back the plain directional block.
        assertTrue(s.run("click #SEDirNoneBtn").contains("[block] 5 10 5 = Elevator_Block_Directional\n"));
    }

    @Test
    void whitelistRowsAddAndRemoveNames() throws Exception {
        Server s = new Server(dir);
        s.run("join alice", "block 6 10 6 Elevator_Block", "use 6 10 6");
        // Adding with an empty player field creates no row.
        assertFalse(s.run("click #SEAddPlayerBtn").contains("#SERow0"));

        // Names are stored in lower case, so Dave and Erin show as dave and erin in rows 0 and 1.
        String added = s.run("type #SEPlayerField Dave", "click #SEAddPlayerBtn", "type #SEPlayerField Erin", "click #SEAddPlayerBtn");
        assertTrue(added.contains("#SEPName0.Text = dave\n  #SEPName1.Text = erin\n  visible: #SEPrivateOffBtn #SERow0 #SERow1\n"), added);

        // Deleting row 0 moves erin up to row 0 and hides row 1.
        String removed = s.run("click #SEPDel0");
        assertTrue(removed.contains("#SEPName0.Text = erin\n  visible: #SEPrivateOffBtn #SERow0\n"), removed);
        // The first close shuts the page, and the second finds no page open.
        assertTrue(s.run("click #SECloseBtn", "click #SECloseBtn").contains("[page] closed\n[page] no page is open"));
    }

    @Test
    void withoutAPageTheHeldBlockDisguisesTheElevator() throws Exception {
        Server s = new Server(dir);
        // No player has joined, so no page is open; here the fourth word of use is the block being
        // held.
        s.run("block 7 10 7 Elevator_Block", "block 8 10 8 Elevator_Block_Directional");
        assertTrue(s.run("use 7 10 7 Rock_Stone").contains("[block] 7 10 7 = Elevator_Block_State_Definitions_Rock_Stone\n[sound]"));
        // Holding the elevator block itself gives back the plain elevator.
        assertTrue(s.run("use 7 10 7 Elevator_Block").contains("[block] 7 10 7 = Elevator_Block\n"));
        // At least one of these two uses, with planks held or with nothing held, must print the
        // plain elevator block.
        assertTrue(s.run("use 7 10 7 Wood_Oak_Planks", "use 7 10 7").contains("[block] 7 10 7 = Elevator_Block\n"));
        // A directional elevator used with nothing held gets its West state.
        assertTrue(s.run("use 8 10 8").contains("[block] 8 10 8 = Elevator_Block_Directional_State_Definitions_West"));
    }
}
