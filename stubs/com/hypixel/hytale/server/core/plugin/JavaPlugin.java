// Stands in for the Hytale server API: a plugin's base class and the registries it fills in setup().
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final HytaleLogger logger;
    final List<ISystem<EntityStore>> systems = new ArrayList<>();
    final List<AbstractCommand> commands = new ArrayList<>();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
        this.logger = new HytaleLogger(init.name);
    }

    protected void setup() {
    }

    protected void shutdown() {
    }

    public File getDataFolder() {
        return init.dataFolder;
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public <T> CodecMapCodec<T> getCodecRegistry(CodecMapCodec<T> codec) {
        return codec;
    }

    public EntityStoreRegistry getEntityStoreRegistry() {
        return systems::add;
    }

    public CommandRegistry getCommandRegistry() {
        return commands::add;
    }

    public interface EntityStoreRegistry {
        void registerSystem(ISystem<EntityStore> system);
    }

    public interface CommandRegistry {
        void registerCommand(AbstractCommand command);
    }
}
