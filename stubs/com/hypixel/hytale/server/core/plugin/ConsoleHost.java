// Stands in for the Hytale server: a console host that loads the plugin named by manifest.json,
// runs game ticks and takes typed lines. It does the server's part and no more: no rendering or networking.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Vector3i;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CancellableEcsEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConsoleHost {
    private static final long TICK_MS = 33;     // a server runs 30 ticks a second
    private static final int MOVE_TICKS = 5;    // how long a jump or a crouch lasts
    private static final CommandSender CONSOLE = message -> System.out.println("[console] " + message.getText());

    private final World world = new World("default");
    private final Store<EntityStore> store = world.getEntityStore().getStore();
    private final JavaPlugin plugin;
    private final Map<String, Ref<EntityStore>> players = new LinkedHashMap<>();
    private Ref<EntityStore> actor;

    /** Creates the plugin that manifest.json names, with its data folder under serverFolder/mods, and sets it up. */
    public ConsoleHost(File serverFolder) throws IOException, ReflectiveOperationException {
        String manifest;
        try (InputStream in = ConsoleHost.class.getResourceAsStream("/manifest.json")) {
            if (in == null) throw new IOException("manifest.json is not on the classpath");
            manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String name = manifestField(manifest, "Name");
        plugin = (JavaPlugin) Class.forName(manifestField(manifest, "Main"))
                .getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(name, new File(serverFolder, "mods/" + name)));
        plugin.setup();
        for (ISystem<EntityStore> s : plugin.systems) System.out.println("[host] system " + s.getClass().getSimpleName());
        for (AbstractCommand c : plugin.commands) System.out.println("[host] command /" + c.getName());
        for (String id : Interaction.CODEC.getIds()) System.out.println("[host] interaction " + id);
    }

    public static void main(String[] args) throws Exception {
        ConsoleHost host = new ConsoleHost(new File(args.length > 0 ? args[0] : "server"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) host.run(line);
        host.stop();
    }

    public void stop() {
        plugin.shutdown();
        System.out.println("[host] stopped");
    }

    /** Runs one typed line and prints what came of it. */
    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "tick" -> tick(Integer.parseInt(w[1]));
                case "join" -> join(w[1]);
                case "as" -> {
                    if (!players.containsKey(w[1])) throw new IllegalStateException(w[1] + " has not joined");
                    actor = players.get(w[1]);
                    System.out.println("[host] acting as " + w[1]);
                }
                case "op" -> {
                    PermissionsModule.get().addUserPermission(uuidOf(w[1]), "*");
                    System.out.println("[host] " + w[1] + " is op");
                }
                case "block" -> setBlock(w);
                case "move" -> {
                    get(actor(), TransformComponent.getComponentType()).getPosition()
                            .set(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                    System.out.println("[host] " + nameOf(actor) + " at " + w[1] + " " + w[2] + " " + w[3]);
                }
                case "jump", "crouch" -> moveState(w[0].equals("jump"));
                case "hold" -> hold(w);
                case "use" -> use(w);
                case "type" -> {
                    String[] parts = line.trim().split("\\s+", 3);
                    pages().type(w[1], parts.length > 2 ? parts[2] : "");
                }
                case "click" -> {
                    pages().click(w[1]);
                    tick(1);
                }
                case "break" -> breakBlock(w);
                case "craft" -> {
                    CancellableEcsEvent event = raise(new CraftRecipeEvent.Pre(new CraftingRecipe(w[1])));
                    System.out.println("[host] " + (event.isCancelled() ? "craft cancelled: " : "crafted ") + w[1]);
                }
                default -> {
                    if (w[0].startsWith("/")) command(w);
                    else System.out.println("[host] unknown line: " + line.trim());
                }
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            System.out.println("[host] cannot read: " + line.trim());
        } catch (IllegalStateException e) {
            System.out.println("[host] " + e.getMessage());
        }
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            world.runTasks();
            applyTeleports();
            for (ISystem<EntityStore> s : plugin.systems) {
                if (s instanceof EntityTickingSystem<EntityStore> t) t.tickAll(TICK_MS / 1000f, store);
            }
        }
    }

    private void join(String name) {
        if (players.containsKey(name)) throw new IllegalStateException(name + " is already here");
        Ref<EntityStore> ref = store.addEntity();
        store.addComponent(ref, Player.getComponentType(), new Player());
        store.addComponent(ref, PlayerRef.getComponentType(), new PlayerRef(uuidOf(name), name));
        store.addComponent(ref, MovementStatesComponent.getComponentType(), new MovementStatesComponent());
        store.addComponent(ref, TransformComponent.getComponentType(), new TransformComponent());
        store.addComponent(ref, HeadRotation.getComponentType(), new HeadRotation());
        players.put(name, ref);
        actor = ref;
        System.out.println("[host] " + name + " joined (" + uuidOf(name) + ")");
    }

    private void setBlock(String[] w) {
        BlockType type = BlockType.getAssetMap().getAsset(w[4]);
        if (type == null) throw new IllegalStateException("unknown block type " + w[4] + ": the stand-in's assets.txt lists the known ones");
        setBlock(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), type);
    }

    private void setBlock(int x, int y, int z, BlockType type) {
        sectionAt(x, y, z).set(x, y, z, BlockType.getAssetMap().getIndex(type.getId()));
        System.out.println("[block] " + x + " " + y + " " + z + " = " + type.getId());
    }

    private BlockType blockAt(int x, int y, int z) {
        return BlockType.getAssetMap().getAsset(sectionAt(x, y, z).get(x, y, z));
    }

    private BlockSection sectionAt(int x, int y, int z) {
        ChunkStore chunks = world.getChunkStore();
        return chunks.getStore().getComponent(chunks.getChunkSectionReferenceAtBlock(x, y, z), BlockSection.getComponentType());
    }

    private void moveState(boolean jump) {
        MovementStates states = get(actor(), MovementStatesComponent.getComponentType()).getMovementStates();
        System.out.println("[host] " + nameOf(actor) + (jump ? " jumps" : " crouches"));
        if (jump) states.jumping = true;
        else states.crouching = true;
        tick(MOVE_TICKS);
        states.jumping = false;
        states.crouching = false;
    }

    private void applyTeleports() {
        for (Ref<EntityStore> ref : store.getEntities(Teleport.getComponentType())) {
            Teleport tp = store.removeComponent(ref, Teleport.getComponentType());
            Rotation3f rot = tp.getTarget().getRotation();
            TransformComponent transform = get(ref, TransformComponent.getComponentType());
            transform.getPosition().set(tp.getTarget().getPosition());
            transform.setRotation(rot);
            get(ref, HeadRotation.getComponentType()).setRotation(rot);
            System.out.println(String.format(Locale.ROOT, "[teleport] %s to %.1f %.1f %.1f yaw %d", nameOf(ref),
                    transform.getPosition().x, transform.getPosition().y, transform.getPosition().z,
                    Math.round(Math.toDegrees(rot.yaw()))));
        }
    }

    private void hold(String[] w) {
        short slot = Short.parseShort(w[1]);
        if (slot < 0 || slot > 8) throw new IllegalStateException("hotbar slots are 0..8");
        Inventory inv = get(actor(), Player.getComponentType()).getInventory();
        inv.getHotbar().setItemStackForSlot(slot, w.length > 2 ? new ItemStack(w[2]) : null);
        inv.setActiveHotbarSlot(slot);
        System.out.println("[host] " + nameOf(actor) + " holds " + (w.length > 2 ? w[2] : "nothing") + " (slot " + slot + ")");
    }

    private void use(String[] w) {
        int x = Integer.parseInt(w[1]), y = Integer.parseInt(w[2]), z = Integer.parseInt(w[3]);
        String id = Interaction.CODEC.getIds().stream().findFirst()
                .orElseThrow(() -> new IllegalStateException("no interaction is registered"));
        ItemStack held = w.length > 4 ? new ItemStack(w[4])
                : actor == null ? null : get(actor, Player.getComponentType()).getInventory().getItemInHand();
        System.out.println("[host] " + (actor == null ? "console" : nameOf(actor)) + " uses " + id + " on "
                + blockAt(x, y, z).getId() + " at " + x + " " + y + " " + z);
        Interaction.CODEC.create(id).run(InteractionType.Use, new InteractionContext(world, actor,
                new CommandBuffer<>(store), new Vector3i(x, y, z), held == null ? new ItemStack(null) : held));
        tick(1);
    }

    private void breakBlock(String[] w) {
        int x = Integer.parseInt(w[1]), y = Integer.parseInt(w[2]), z = Integer.parseInt(w[3]);
        String id = blockAt(x, y, z).getId();
        if (raise(new BreakBlockEvent(new Vector3i(x, y, z))).isCancelled()) {
            System.out.println("[host] break cancelled: " + id + " at " + x + " " + y + " " + z);
        } else {
            System.out.println("[host] " + nameOf(actor) + " broke " + id);
            setBlock(x, y, z, BlockType.getAssetMap().getAsset(0));
        }
    }

    /** Hands the event, raised by the acting player, to the event systems that handle it. */
    private CancellableEcsEvent raise(CancellableEcsEvent event) {
        Ref<EntityStore> by = actor();
        for (ISystem<EntityStore> s : plugin.systems) {
            if (s instanceof EntityEventSystem<EntityStore, ?> e) e.dispatch(store, by, event);
        }
        return event;
    }

    private void command(String[] w) {
        String name = w[0].substring(1);
        AbstractCommand cmd = plugin.commands.stream().filter(c -> c.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalStateException("unknown command /" + name));
        List<String> words = Arrays.asList(w).subList(1, w.length);
        if (actor == null) {
            cmd.run(CONSOLE, permission -> true, name, words);
        } else {
            PlayerRef sender = get(actor, PlayerRef.getComponentType());
            cmd.run(sender, permission -> PermissionsModule.get().hasPermission(sender.getUuid(), permission), name, words);
        }
    }

    private PageManager pages() {
        return get(actor(), Player.getComponentType()).getPageManager();
    }

    private Ref<EntityStore> actor() {
        if (actor == null) throw new IllegalStateException("nobody has joined: join NAME first");
        return actor;
    }

    private <T> T get(Ref<EntityStore> ref, ComponentType<EntityStore, T> type) {
        return store.getComponent(ref, type);
    }

    private String nameOf(Ref<EntityStore> ref) {
        return get(ref, PlayerRef.getComponentType()).getUsername();
    }

    private static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String manifestField(String manifest, String key) throws IOException {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(manifest);
        if (!m.find()) throw new IOException("manifest.json has no " + key);
        return m.group(1);
    }
}
