/*
 * Moves players between elevator blocks stacked in the same column. Jumping searches upward and
 * crouching searches downward for the nearest elevator block that has two empty blocks above it.
 * On each tick, tick refreshes the cached op status and name, hands them to ElevatorDisguise,
 * advances any pending arrival effects, and then checks cooldown, movement, the op-only rule and
 * protection before scanning. tryTeleport queues the teleport and the departure particle on the
 * world, and records a PendingArrivalFx. Later ticks of the same player drain that record through
 * processPendingArrivalFx. Op status is looked up on a background thread, so a player's first
 * ticks see false.
 */
package com.braralia.simpleelevator.system;

import com.braralia.simpleelevator.direction.ElevatorDirectionStore;
import com.braralia.simpleelevator.direction.ElevatorFacing;
import com.braralia.simpleelevator.interactions.ElevatorDisguise;
import com.braralia.simpleelevator.protection.ElevatorProtectionStore;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;
import org.checkerframework.checker.nullness.compatqual.NullableDecl;
import org.joml.Vector3d;

/**
 * Elevator system.
 *
 * <p>Detects players jumping or crouching on elevator blocks and triggers teleportation
 * and feedback effects.</p>
 */
public class ElevatorSystem extends EntityTickingSystem<EntityStore> {

	/**
	 * Matched as a substring of the lowercased block id, so any block type whose id contains it
	 * counts as an elevator.
	 */
	private static final String ELEVATOR_TOKEN = "elevator_block";
	/**
	 * In a block id, the text after this separator names a facing, which
	 * facingFromDirectionalVisualState reads.
	 */
	private static final String STATE_ID_MIDDLE = "_State_Definitions_";
	private static final String TELEPORT_SFX_ID = "SFX_Torch_Swing_Right_Local";
	private static final String TELEPORT_PARTICLE_ID = "Simple_Elevator_Burst";

	/**
	 * Volatile so that changes made through setOpOnlyUse are seen by the ticking code. When true,
	 * only players whose cached op status is true can use elevators.
	 */
	private volatile boolean opOnlyUse;
	/**
	 * The upward scan tests y < 318, so the highest candidate block is 317.
	 */
	public static final int MAX_WORLD_HEIGHT_POSITION = 320;
	/**
	 * Milliseconds after a teleport during which the same player cannot trigger another. A
	 * teleport at t=1000 blocks calls until t=1300, since 1300-1000 is not below 300.
	 */
	private static final long COOLDOWN_TIME_MS = 300;

	private static final int ARRIVAL_MIN_DELAY_TICKS = 1;
	/**
	 * The first delay tick and each failed check take one tick apiece. With a delay of 1, the 80
	 * retries run on ticks 2,4,…,160, and tick 162 plays the effects even if the player never got
	 * close.
	 */
	private static final int ARRIVAL_MAX_RETRIES = 80;
	/**
	 * Squared distance, so a player within 8 blocks of destPos counts as arrived without taking a
	 * square root.
	 */
	private static final double ARRIVAL_RADIUS_SQ = 8.0 * 8.0;
	/**
	 * Each burst beyond the first keeps the pending entry alive for another delay tick.
	 */
	private static final int ARRIVAL_PARTICLE_BURST_COUNT = 1;

	private final ComponentType<EntityStore, MovementStatesComponent> movementType;
	private final ComponentType<EntityStore, TransformComponent> transformType;
	private final ComponentType<EntityStore, HeadRotation> headRotationType;
	/**
	 * PlayerRef and HeadRotation are not part of the query, so tick and tryTeleport read them as
	 * possibly null.
	 */
	private final Query<EntityStore> query;
	/**
	 * Time of the last teleport per player UUID, read by isOnCooldown.
	 */
	private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

	/**
	 * Once a cached op status is at least this old, it is refreshed in the background, and the old
	 * value is still returned meanwhile.
	 */
	private static final long OP_CACHE_TTL_MS = 1200;
	private final Map<UUID, Boolean> opStatusCache = new ConcurrentHashMap<>();
	private final Map<UUID, Long> opStatusCacheTime = new ConcurrentHashMap<>();
	/**
	 * Holds UUIDs with a refresh queued, so each player has at most one permission lookup pending.
	 */
	private final Set<UUID> opRefreshInFlight = ConcurrentHashMap.newKeySet();
	/**
	 * One daemon thread keeps permission lookups off the ticking path and runs them one after
	 * another.
	 */
	private static final ExecutorService PERM_EXECUTOR =
			Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "SimpleElevator-PermRefresh");
				t.setDaemon(true);
				return t;
			});

	/**
	 * An empty string marks a failed lookup, so the reflective getters are not retried for that
	 * player.
	 */
	private final Map<UUID, String> playerNameCache = new ConcurrentHashMap<>();

	/**
	 * Progress of one teleport's arrival effects. The fields are changed both by
	 * processPendingArrivalFx and by the task it queues on the world.
	 */
	private static final class PendingArrivalFx {
		final Ref<EntityStore> playerEntityRef;
		final int soundIndex;
		final Vector3d destPos;
		final Vector3d destParticlePos;
		int delayTicks;
		int retriesLeft;
		int particlePlaysLeft;
		/**
		 * Once set, distance checks stop and each later pass only replays effects.
		 */
		boolean arrivedConfirmed;
		boolean soundPlayed;

		PendingArrivalFx(Ref<EntityStore> playerEntityRef, int soundIndex, Vector3d destPos, Vector3d destParticlePos, boolean particlesEnabled) {
			this.playerEntityRef = playerEntityRef;
			this.soundIndex = soundIndex;
			this.destPos = destPos;
			this.destParticlePos = destParticlePos;
			this.delayTicks = ARRIVAL_MIN_DELAY_TICKS;
			this.retriesLeft = ARRIVAL_MAX_RETRIES;
			this.arrivedConfirmed = false;
			this.soundPlayed = false;
			// Zero when particles are disabled, so the entry can be removed right after the first
			// effects pass.
			this.particlePlaysLeft = particlesEnabled ? ARRIVAL_PARTICLE_BURST_COUNT : 0;
		}
	}

	private final Map<UUID, PendingArrivalFx> pendingArrivalFx = new ConcurrentHashMap<>();

	private volatile boolean teleportSoundEnabled;
	private volatile boolean teleportParticlesEnabled;

	private static final String ADMIN_PERMISSION = "simpleelevator.admin";

	/**
	 * The three flags can be changed later through the setters. The component types and the query
	 * are fixed here.
	 */
	public ElevatorSystem(boolean teleportSoundEnabled, boolean teleportParticlesEnabled, boolean opOnlyUse) {
		this.teleportSoundEnabled = teleportSoundEnabled;
		this.teleportParticlesEnabled = teleportParticlesEnabled;
		this.opOnlyUse = opOnlyUse;

		this.movementType = MovementStatesComponent.getComponentType();
		this.transformType = TransformComponent.getComponentType();
		this.headRotationType = HeadRotation.getComponentType();
		this.query = Query.and(Player.getComponentType(), movementType, transformType);
	}

	public void setTeleportSoundEnabled(boolean v) {
		this.teleportSoundEnabled = v;
	}

	public void setTeleportParticlesEnabled(boolean v) {
		this.teleportParticlesEnabled = v;
	}

	public void setOpOnlyUse(boolean v) {
		this.opOnlyUse = v;
	}

	public boolean isTeleportSoundEnabled() {
		return teleportSoundEnabled;
	}

	public boolean isTeleportParticlesEnabled() {
		return teleportParticlesEnabled;
	}

	public boolean isOpOnlyUse() {
		return opOnlyUse;
	}

	@Override
	public void tick(float dt, int index, @NonNullDecl ArchetypeChunk<EntityStore> chunk,
					 @NonNullDecl Store<EntityStore> store, @NonNullDecl CommandBuffer<EntityStore> commandBuffer) {

		// Without a PlayerRef there is no UUID for the caches, so the entity is skipped.
		PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
		if (playerRef == null) return;

		TransformComponent transformComp = chunk.getComponent(index, transformType);
		if (transformComp == null) return;

		final UUID playerUUID = playerRef.getUuid();
		Vector3d pos = transformComp.getPosition();
		World world = store.getExternalData().getWorld();

		// May be stale, or false until the first background refresh finishes.
		final boolean playerIsOp = isOpCached(playerRef);

		final String cachedPlayerName = resolvePlayerName(playerRef, playerUUID);

		// Publishes the current player before this tick's block lookups, which go through
		// ElevatorDisguise.getBlockTypeAt.
		ElevatorDisguise.setCurrentPlayer(playerUUID, cachedPlayerName, playerIsOp);

		// Runs before the cooldown check, so arrival effects keep advancing during the cooldown
		// that follows a teleport.
		processPendingArrivalFx(playerUUID, playerRef, pos, world, store, commandBuffer);

		if (isOnCooldown(playerUUID)) return;

		MovementStatesComponent moveComp = chunk.getComponent(index, movementType);
		if (moveComp == null) return;

		MovementStates states = moveComp.getMovementStates();
		// If both flags are set, the jump branch below is the one taken.
		if (!states.jumping && !states.crouching) return;

		if (opOnlyUse && !playerIsOp) return;

		// Floor rather than an int cast, so negative coordinates map correctly: x=-0.3 gives block
		// -1, not 0. Standing at y=65.0 on block 64 gives playerY 64.
		int playerX = (int) Math.floor(pos.x);
		int playerY = (int) Math.floor(pos.y - 1);
		int playerZ = (int) Math.floor(pos.z);

		BlockType currentBlock = safeGetBlockType(world, playerX, playerY, playerZ);
		if (currentBlock == null || !isElevatorBlock(currentBlock.getId())) return;

		// Both the block stood on and the target block must pass ElevatorProtectionStore.canUse.
		if (!ElevatorProtectionStore.canUse(world, playerX, playerY, playerZ, playerUUID, cachedPlayerName, playerIsOp)) return;

		if (states.jumping) {
			// The first block that tryTeleport accepts wins. Non-elevator blocks and obstructed
			// elevators are skipped, so a blocked elevator can be passed over.
			for (int y = playerY + 1; y < MAX_WORLD_HEIGHT_POSITION - 2; y++) {
				if (tryTeleport(world, store, chunk, index, states, playerRef, playerX, playerY, playerZ, playerX, y, playerZ, playerUUID, cachedPlayerName, playerIsOp)) {
					states.jumping = false;
					return;
				}
			}
		} else if (states.crouching) {
			// Stops at y=1, so layer 0 is never a target.
			for (int y = playerY - 1; y > 0; y--) {
				if (tryTeleport(world, store, chunk, index, states, playerRef, playerX, playerY, playerZ, playerX, y, playerZ, playerUUID, cachedPlayerName, playerIsOp)) {
					states.crouching = false;
					return;
				}
			}
		}
	}

	/**
	 * Returns true once the teleport is queued. The move itself happens later inside
	 * world.execute. The target must be an elevator block, pass protection, and have two empty
	 * blocks above it.
	 */
	private boolean tryTeleport(World world, Store<EntityStore> store, ArchetypeChunk<EntityStore> chunk, int index,
								MovementStates states, PlayerRef playerRef,
								int startX, int startY, int startZ,
								int targetBlockX, int targetBlockY, int targetBlockZ,
								UUID playerUUID, String playerName, boolean playerIsOp) {

		BlockType targetBlock = safeGetBlockType(world, targetBlockX, targetBlockY, targetBlockZ);
		if (targetBlock == null || !isElevatorBlock(targetBlock.getId())) return false;

		if (!ElevatorProtectionStore.canUse(world, targetBlockX, targetBlockY, targetBlockZ, playerUUID, playerName, playerIsOp)) {
			return false;
		}

		// isObstructed treats a block that cannot be read as free.
		if (!isObstructed(world, targetBlockX, targetBlockY + 1, targetBlockZ)
				&& !isObstructed(world, targetBlockX, targetBlockY + 2, targetBlockZ)) {

			states.onGround = true;

			// Index 0 means no sound, and both processPendingArrivalFx and
			// playSound3dToPlayerSafely skip it.
			int soundIndex = 0;
			if (teleportSoundEnabled) {
				soundIndex = SoundEvent.getAssetMap().getIndex(TELEPORT_SFX_ID);
			}

			// Centres the player on the block, 1.1 above its base. Target block (10,70,-4) gives
			// (10.5,71.1,-3.5).
			final double targetX = targetBlockX + 0.5;
			final double targetY = targetBlockY + 1.1;
			final double targetZ = targetBlockZ + 0.5;

			final Vector3d destPos = new Vector3d(targetX, targetY, targetZ);
			final Vector3d destParticlePos = new Vector3d(targetX, targetY, targetZ);
			// The departure burst uses the same offsets above the starting elevator.
			final Vector3d startParticlePos = new Vector3d(startX + 0.5, startY + 1.1, startZ + 0.5);

			// A facing taken from the block's state name wins and is written to
			// ElevatorDirectionStore. Otherwise the stored facing is used, and if neither exists
			// the player's own rotation is kept.
			ElevatorFacing visualFacing = facingFromDirectionalVisualState(normalizeBlockTypeId(targetBlock.getId()));
			if (visualFacing != null) {
				ElevatorDirectionStore.setFacing(world, targetBlockX, targetBlockY, targetBlockZ, visualFacing);
			}
			ElevatorFacing targetFacing = (visualFacing != null)
					? visualFacing
					: ElevatorDirectionStore.getFacing(world, targetBlockX, targetBlockY, targetBlockZ);

			float currentPitch = 0f;
			float currentYaw = 0f;
			float currentRoll = 0f;

			if (targetFacing == null) {
				TransformComponent playerTransform = chunk.getComponent(index, transformType);
				if (playerTransform != null) {
					Rotation3f body = playerTransform.getRotation();
					if (body != null) {
						currentPitch = body.pitch();
						currentYaw = body.yaw();
						currentRoll = body.roll();
					}
				}

				// Read after the body, so the head rotation, when present, overrides all three
				// angles.
				HeadRotation playerHead = chunk.getComponent(index, headRotationType);
				if (playerHead != null) {
					Rotation3f head = playerHead.getRotation();
					if (head != null) {
						currentPitch = head.pitch();
						currentYaw = head.yaw();
						currentRoll = head.roll();
					}
				}
			}

			// Final copies so the queued lambda can capture them.
			final float tpPitch = currentPitch;
			final float tpYaw = currentYaw;
			final float tpRoll = currentRoll;

			// Entity ref of the player, used for the teleport and the arrival effects
			Ref<EntityStore> playerEntityRef = chunk.getReferenceTo(index);

			// Keyed by UUID, so this replaces any unfinished effects from an earlier teleport by
			// the same player.
			pendingArrivalFx.put(playerUUID, new PendingArrivalFx(playerEntityRef, soundIndex, destPos, destParticlePos, teleportParticlesEnabled));

			// The departure particle is spawned before the Teleport component is added. Both go
			// directly to the store inside the queued task, not to this tick's command buffer.
			world.execute(() -> {
				if (teleportParticlesEnabled) {
					spawnTeleportParticle(store, startParticlePos);
				}

				Transform tpTransform = createTeleportTransform(
						targetX, targetY, targetZ,
						targetFacing,
						tpPitch, tpYaw, tpRoll
				);

				Teleport tp = Teleport.createForPlayer(world, tpTransform);
				store.addComponent(playerEntityRef, Teleport.getComponentType(), tp);
			});

			// The cooldown starts when the teleport is queued, not when it runs.
			applyCooldown(playerUUID);
			return true;
		}
		return false;
	}

	/**
	 * Called each tick for the player and works in steps: first wait out delayTicks, then check
	 * the distance to destPos, retrying until arrival or until the retries run out. After that it
	 * queues the effects and removes the entry once no particle bursts remain.
	 */
	private void processPendingArrivalFx(
			UUID playerUUID,
			PlayerRef playerRef,
			Vector3d currentPos,
			World world,
			Store<EntityStore> store,
			CommandBuffer<EntityStore> commandBuffer
	) {
		PendingArrivalFx pending = pendingArrivalFx.get(playerUUID);
		if (pending == null) return;

		if (pending.delayTicks > 0) {
			pending.delayTicks--;
			return;
		}

		if (!pending.arrivedConfirmed) {
			double dx = currentPos.x - pending.destPos.x;
			double dy = currentPos.y - pending.destPos.y;
			double dz = currentPos.z - pending.destPos.z;
			double d2 = dx * dx + dy * dy + dz * dz;

			boolean arrived = d2 <= ARRIVAL_RADIUS_SQ;

			// Not near yet, so it waits one more tick and checks again.
			if (!arrived && pending.retriesLeft > 0) {
				pending.retriesLeft--;
				pending.delayTicks = ARRIVAL_MIN_DELAY_TICKS;
				return;
			}

			// Reached when the player arrived or the retries ran out, so the effects still play
			// once after a failed or slow teleport.
			pending.arrivedConfirmed = true;
			pending.delayTicks = 0;
		}

		// particlePlaysLeft is decremented inside this task. If the task has not run yet, the
		// check below still sees the old count and schedules another pass. The guards inside the
		// task keep the particle and sound within their counts.
		world.execute(() -> {
			if (teleportParticlesEnabled && pending.particlePlaysLeft > 0) {
				spawnTeleportParticle(store, pending.destParticlePos);
				pending.particlePlaysLeft--;
			}

			if (teleportSoundEnabled && !pending.soundPlayed && pending.soundIndex != 0) {
				// The tick's command buffer is gone by the time this task runs: use the store
				SoundUtil.playSoundEvent3d(pending.soundIndex, SoundCategory.SFX, pending.destPos, store);
				// In addition to the positional sound, also tries the per-player overload when one
				// can be found.
				playSound3dToPlayerSafely(pending.playerEntityRef, pending.soundIndex, pending.destPos, store);
				pending.soundPlayed = true;
			}
		});

		// The entry stays for one more delay tick while bursts remain.
		if (teleportParticlesEnabled && pending.particlePlaysLeft > 0) {
			pending.delayTicks = ARRIVAL_MIN_DELAY_TICKS;
			return;
		}

		pendingArrivalFx.remove(playerUUID);
	}

	/**
	 * Finds a public static SoundUtil.playSoundEvent3dToPlayer by reflection and calls the first
	 * overload that matches one of three shapes. These are a Vector3d position, x/y/z doubles, or
	 * x/y/z plus two floats, which are passed as 1. If nothing matches or any step throws, no
	 * sound plays.
	 */
	private static void playSound3dToPlayerSafely(
			Ref<EntityStore> playerRef,
			int soundIndex,
			Vector3d pos,
			ComponentAccessor<EntityStore> accessor
	) {
		if (playerRef == null || soundIndex == 0 || pos == null || accessor == null) return;
		try {
			for (Method m : SoundUtil.class.getMethods()) {
				if (!m.getName().equals("playSoundEvent3dToPlayer")) continue;
				Class<?>[] p = m.getParameterTypes();

				if (p.length == 5
						&& p[0].isAssignableFrom(playerRef.getClass())
						&& p[1] == int.class
						&& p[2] == SoundCategory.class
						&& p[3] == Vector3d.class
						&& p[4].isAssignableFrom(accessor.getClass())) {
					m.invoke(null, playerRef, soundIndex, SoundCategory.SFX, pos, accessor);
					return;
				}

				if (p.length == 7
						&& p[0].isAssignableFrom(playerRef.getClass())
						&& p[1] == int.class
						&& p[2] == SoundCategory.class
						&& p[3] == double.class
						&& p[4] == double.class
						&& p[5] == double.class
						&& p[6].isAssignableFrom(accessor.getClass())) {
					m.invoke(null, playerRef, soundIndex, SoundCategory.SFX, pos.x, pos.y, pos.z, accessor);
					return;
				}

				if (p.length == 9
						&& p[0].isAssignableFrom(playerRef.getClass())
						&& p[1] == int.class
						&& p[2] == SoundCategory.class
						&& p[3] == double.class
						&& p[4] == double.class
						&& p[5] == double.class
						&& p[6] == float.class
						&& p[7] == float.class
						&& p[8].isAssignableFrom(accessor.getClass())) {
					m.invoke(null, playerRef, soundIndex, SoundCategory.SFX, pos.x, pos.y, pos.z, 1f, 1f, accessor);
					return;
				}
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Swallows every failure, so a missing effect asset cannot stop the teleport task that calls
	 * this.
	 */
	private static void spawnTeleportParticle(Store<EntityStore> store, Vector3d pos) {
		try {
			if (store == null || pos == null) return;
			ParticleUtil.spawnParticleEffect(TELEPORT_PARTICLE_ID, pos, store);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * A facing sets pitch and yaw with zero roll. Otherwise the player's current three angles are
	 * kept.
	 */
	private static Transform createTeleportTransform(
			double x,
			double y,
			double z,
			ElevatorFacing facing,
			float currentPitch,
			float currentYaw,
			float currentRoll
	) {
		Transform t = new Transform(x, y, z);

		Rotation3f rot;
		if (facing != null) {
			rot = new Rotation3f(facing.getPitch(), facing.getYaw(), 0.0f);
		} else {
			rot = new Rotation3f(currentPitch, currentYaw, currentRoll);
		}

		t.setRotation(rot);
		return t;
	}

	private boolean isElevatorBlock(String blockId) {
		if (blockId == null) return false;
		// Lowercases with the default locale. "Furniture_Elevator_Block" becomes
		// "furniture_elevator_block", which contains the token.
		return blockId.toLowerCase().contains(ELEVATOR_TOKEN);
	}

	/**
	 * Only a block whose id is "empty", in any case, counts as free. A null lookup also counts as
	 * free.
	 */
	private boolean isObstructed(World world, int x, int y, int z) {
		BlockType block = safeGetBlockType(world, x, y, z);
		if (block == null) return false;
		return !block.getId().equalsIgnoreCase("empty");
	}

	private boolean isOnCooldown(UUID playerUUID) {
		Long lastUse = cooldowns.get(playerUUID);
		// A player with no entry is not on cooldown.
		return lastUse != null
				&& (System.currentTimeMillis() - lastUse) < COOLDOWN_TIME_MS;
	}

	private void applyCooldown(UUID playerUUID) {
		cooldowns.put(playerUUID, System.currentTimeMillis());
	}

	/**
	 * Tries each getter in order and caches the first non-blank result, trimmed and lowercased
	 * with Locale.ROOT. If all fail, it caches "" and returns null from then on.
	 */
	private String resolvePlayerName(PlayerRef playerRef, UUID uuid) {
		String cached = playerNameCache.get(uuid);
		if (cached != null) return cached.isEmpty() ? null : cached;

		for (String m : new String[]{"getUsername", "getName", "getDisplayName"}) {
			try {
				Method method = playerRef.getClass().getMethod(m);
				method.setAccessible(true);
				Object out = method.invoke(playerRef);
				if (out == null) continue;
				String s = out.toString().trim();
				if (s.isBlank()) continue;
				String name = s.toLowerCase(Locale.ROOT);
				playerNameCache.put(uuid, name);
				return name;
			} catch (Throwable ignored) {
			}
		}

		playerNameCache.put(uuid, "");
		return null;
	}

	/**
	 * "Elevator_State_Definitions_East" gives EAST. Any suffix other than the four names, or no
	 * separator at all, gives null.
	 */
	private static ElevatorFacing facingFromDirectionalVisualState(String blockId) {
		if (blockId == null) return null;
		String norm = normalizeBlockTypeId(blockId);
		int idx = norm.indexOf(STATE_ID_MIDDLE);
		if (idx < 0) return null;

		String suffix = norm.substring(idx + STATE_ID_MIDDLE.length()).trim();

		if (suffix.equalsIgnoreCase("North")) return ElevatorFacing.NORTH;
		if (suffix.equalsIgnoreCase("East")) return ElevatorFacing.EAST;
		if (suffix.equalsIgnoreCase("South")) return ElevatorFacing.SOUTH;
		if (suffix.equalsIgnoreCase("West")) return ElevatorFacing.WEST;
		return null;
	}

	/**
	 * Trims, then strips leading asterisks: "  **Foo" becomes "Foo". Null becomes "".
	 */
	private static String normalizeBlockTypeId(String id) {
		if (id == null) return "";
		String out = id.trim();
		while (out.startsWith("*")) {
			out = out.substring(1);
		}
		return out;
	}

	/**
	 * Returns null when the world is null, when the lookup throws an IllegalStateException whose
	 * message contains "Store is currently processing", or when it throws anything other than an
	 * IllegalStateException. Any other IllegalStateException is rethrown to the caller.
	 */
	private static BlockType safeGetBlockType(World world, int x, int y, int z) {
		if (world == null) return null;
		try {
			return ElevatorDisguise.getBlockTypeAt(world, x, y, z);
		} catch (IllegalStateException e) {
			String msg = e.getMessage();
			if (msg != null && msg.contains("Store is currently processing")) {
				return null;
			}
			throw e;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Returns the last cached status, or false if there is none. When the entry is missing or at
	 * least 1200 ms old, it submits a refresh, and opRefreshInFlight.add returns false while one
	 * is pending. A failed refresh leaves the old value and time in place, so the next call
	 * submits again.
	 */
	private boolean isOpCached(PlayerRef playerRef) {
		if (playerRef == null) return false;

		UUID uuid;
		try {
			uuid = playerRef.getUuid();
		} catch (Throwable ignored) {
			return false;
		}

		long now = System.currentTimeMillis();
		Long cachedAt = opStatusCacheTime.get(uuid);
		Boolean cached = opStatusCache.get(uuid);

		boolean stale = (cachedAt == null) || ((now - cachedAt) >= OP_CACHE_TTL_MS);

		if (stale && opRefreshInFlight.add(uuid)) {
			PERM_EXECUTOR.submit(() -> {
				try {
					boolean result = isOp(playerRef);
					opStatusCache.put(uuid, result);
					opStatusCacheTime.put(uuid, System.currentTimeMillis());
				} catch (Throwable ignored) {
				} finally {
					opRefreshInFlight.remove(uuid);
				}
			});
		}

		return cached != null && cached;
	}

	private boolean isOp(PlayerRef playerRef) {
		if (playerRef == null) return false;

		UUID uuid;
		try {
			uuid = playerRef.getUuid();
		} catch (Throwable ignored) {
			return false;
		}

		// A player counts as op with either the wildcard "*" permission or ADMIN_PERMISSION.
		return hasPermission(uuid, "*") || hasPermission(uuid, ADMIN_PERMISSION);
	}

	/**
	 * Tries the direct PermissionsModule call first, then the same class and methods by
	 * reflection. It returns false if both throw or the result is not a Boolean.
	 */
	private static boolean hasPermission(UUID uuid, String permission) {
		try {
			return PermissionsModule.get().hasPermission(uuid, permission);
		} catch (Throwable ignored) {
		}

		try {
			Class<?> moduleClass = Class.forName("com.hypixel.hytale.server.core.permissions.PermissionsModule");
			Method get = moduleClass.getMethod("get");
			Object module = get.invoke(null);
			Method hasPerm = moduleClass.getMethod("hasPermission", UUID.class, String.class);
			Object result = hasPerm.invoke(module, uuid, permission);
			return result instanceof Boolean b && b;
		} catch (Throwable ignored) {
			return false;
		}
	}

	@NullableDecl
	@Override
	public Query<EntityStore> getQuery() {
		// Built in the constructor: entities with Player, MovementStatesComponent and
		// TransformComponent.
		return query;
	}
}
