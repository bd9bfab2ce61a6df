// The stand-in's launcher ("the start"): does the game's part of loading the mod and running a world,
// and no more. It finds the mod by its META-INF/neoforge.mods.toml, scans the mod's classes for @Mod
// and @EventBusSubscriber, constructs the mod, posts the loading events, loads the data and language
// files, starts an in-memory server (flat overworld, one player who logs in), ticks it and stops it.
// Stopping saves the world in the game dir (the levels' data, blocks and entities, each player's data and
// advancements); the next boot on that dir loads it back over the generated ground.
// Tests and runs boot through boot(); main runs it in a fresh copy of the game (see FreshLoader).
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.authlib.GameProfile;
import committee.nova.mods.avaritia.Avaritia;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.javafmlmod.AutomaticEventSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.ClientStartup;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Start {
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    public static final String PLAYER_NAME = "Player";
    /** The flat ground: bedrock at the bottom of the world, two dirt, grass on top; 128 x 128 blocks round the origin. */
    public static final int GROUND_TOP = Level.MIN_BUILD_HEIGHT + 3, GROUND_RADIUS = 64;

    static {
        // The event bus logs through log4j-api: its own simple console logger, chosen plainly.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    public final Dist dist;
    public final Path gameDir;
    public final String modId;
    public final List<String> modClasses = new ArrayList<>();
    public final List<Class<?>> subscribers = new ArrayList<>();
    public final ModContainer container;
    public final IEventBus modBus;
    public final Object mod;
    /** The attribute suppliers the mod gave on EntityAttributeCreationEvent, by living entity type. */
    public final Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes;
    public final MinecraftServer server;
    public final ServerLevel level;
    /** The player as it logged in (after a respawn, the player list holds its successor). */
    public final ServerPlayer player;
    /** The client's level and player when this is a client (integrated server); null on a dedicated server. */
    public final ClientLevel clientLevel;
    public final LocalPlayer localPlayer;
    /** Each config file of the mod (relative to the config dir) and whether the start "read" or "wrote" it. */
    public final Map<String, String> configFiles = new LinkedHashMap<>();
    private final Map<String, Integer> data = new LinkedHashMap<>();
    private int ticks;

    /**
     * Boots the mod and starts the server with its player; the game dir holds config/ and world/. Other mods
     * by id (of those the stand-in has: "avaritia") load first, as when a player adds them to the game.
     */
    public static Start boot(Path gameDir, Dist dist, String... otherMods) {
        for (String other : otherMods) {
            if (!other.equals(Avaritia.MOD_ID)) throw new IllegalArgumentException("The stand-in has no mod " + other);
            Avaritia.load();
            ModList.get().addMod(other);
        }
        try {
            return new Start(gameDir.toAbsolutePath(), dist);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct the mod", e);
        }
    }

    private Start(Path gameDir, Dist dist) throws IOException, ReflectiveOperationException {
        this.gameDir = gameDir;
        this.dist = dist;
        ClassLoader loader = Start.class.getClassLoader();
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = dist;

        // --- loader: the mod file, its declared mods, its classes --------------------------------
        URL modsToml = loader.getResource(MODS_TOML);
        if (modsToml == null) throw new IllegalStateException("No " + MODS_TOML + " on the class path");
        Config toml;
        try (InputStream in = modsToml.openStream()) {
            toml = TomlFormat.instance().createParser().parse(in);
        }
        List<Config> mods = toml.get("mods");
        modId = mods.get(0).get("modId");
        for (Config declared : mods) ModList.get().addMod(declared.get("modId"));
        List<Config> deps = toml.getOrElse(List.of("dependencies", modId), List.of());
        for (Config dep : deps) {
            if ("required".equals(dep.get("type"))) ModList.get().addMod(dep.get("modId"));
        }
        List<Class<?>> modEntries = new ArrayList<>();
        scan(modsToml, (name, bytes) -> {
            modClasses.add(name);
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            boolean isMod = text.contains("Lnet/neoforged/fml/common/Mod;");
            boolean isSubscriber = text.contains("Lnet/neoforged/fml/common/EventBusSubscriber;");
            if (!isMod && !isSubscriber) return;
            Class<?> type = Class.forName(name, false, loader);
            if (type.isAnnotationPresent(Mod.class) && type.getAnnotation(Mod.class).value().equals(modId)) modEntries.add(type);
            if (type.isAnnotationPresent(EventBusSubscriber.class)) subscribers.add(type);
        });
        if (modEntries.size() != 1) throw new IllegalStateException("Expected one @Mod(\"" + modId + "\") class, found " + modEntries);

        // --- loader: construct the mod, register its subscribers, post the loading events ---------
        container = new ModContainer(modId);
        modBus = container.getEventBus();
        Set<Path> configsBefore = files(FMLPaths.CONFIGDIR.get());
        mod = construct(modEntries.get(0));
        for (ModConfig config : container.getConfigs()) {
            configFiles.put(config.getFileName(), configsBefore.contains(config.getFullPath()) ? "read" : "written");
        }
        // Each subscriber goes on the bus of its events; those not for this side (or mod) are dropped.
        subscribers.removeIf(type -> !AutomaticEventSubscriber.inject(type, modId, modBus, dist));
        RegisterEvent.postAll(modBus);
        attributes = modBus.post(new EntityAttributeCreationEvent()).getAttributes();
        modBus.post(new RegisterPayloadHandlersEvent());
        container.postConfigLoading();
        modBus.post(new FMLCommonSetupEvent());
        if (dist.isClient()) {
            ClientStartup.run(modBus);
            modBus.post(new FMLClientSetupEvent());
        }

        // --- data and language files --------------------------------------------------------------
        Language.inject(Language.loadDefault());
        RegistryAccess.Frozen access = RegistryDataLoader.createDataRegistries();
        data.put("damage types", RegistryDataLoader.loadFromClasspath(
                (WritableRegistry<DamageType>) access.registryOrThrow(Registries.DAMAGE_TYPE), DamageType.CODEC));
        data.put("structures", RegistryDataLoader.loadFromClasspath(
                (WritableRegistry<Structure>) access.registryOrThrow(Registries.STRUCTURE), Structure.DIRECT_CODEC));
        RecipeManager recipes = new RecipeManager();
        recipes.loadFromClasspath(loader);
        data.put("recipes", recipes.getRecipeIds().size());
        ServerAdvancementManager advancements = new ServerAdvancementManager();
        data.put("advancements", advancements.loadAll());

        // --- server: one flat overworld, lifecycle events, one player who logs in -----------------
        server = new MinecraftServer(access, gameDir.resolve("world"), 0L, !dist.isClient(), Set.of());
        server.setRecipeManager(recipes);
        server.setAdvancements(advancements);
        level = server.overworld();
        flatGround(level);
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8)), PLAYER_NAME);
        if (dist.isClient()) server.setSingleplayerOwner(PLAYER_NAME);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        server.loadLevels();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        player = new ServerPlayer(server, level, profile);
        player.moveTo(0.5, GROUND_TOP + 1, 0.5);
        if (dist.isClient()) {
            clientLevel = new ClientLevel(Level.OVERWORLD, access, recipes);
            flatGround(clientLevel);
            localPlayer = new LocalPlayer(clientLevel, profile, new ClientPacketListener());
            localPlayer.moveTo(0.5, GROUND_TOP + 1, 0.5);
            clientLevel.addFreshEntity(localPlayer);
            ClientStartup.join(clientLevel, localPlayer, localPlayer.connection, server);
        } else {
            clientLevel = null;
            localPlayer = null;
        }
        // The network: the client is the player of this profile, also after a respawn replaced the ServerPlayer.
        PacketDistributor.clientPlayerOf = p -> localPlayer != null && p.getUUID().equals(profile.getId()) ? localPlayer : null;
        PacketDistributor.serverPlayerOfClient = () -> localPlayer != null ? server.getPlayerList().getPlayer(profile.getId()) : null;
        server.getPlayerList().placeNewPlayer(player);
    }

    /** Runs n game ticks: the server's, and the client's on a client. */
    public Start tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer(() -> true);
            if (clientLevel != null) Minecraft.getInstance().tick();
            ticks++;
        }
        return this;
    }

    /** Stops the game: the client leaves, the stopping event, players log out (each one's data saved), the world is saved. */
    public void stop() {
        if (clientLevel != null) ClientStartup.leave();
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) server.getPlayerList().remove(p);
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** What the start loaded: the mod's registrations, subscribers, commands, data and config files. */
    public Map<String, Object> figures() {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("blocks", own(BuiltInRegistries.BLOCK));
        f.put("items", own(BuiltInRegistries.ITEM));
        f.put("entity types", own(BuiltInRegistries.ENTITY_TYPE));
        f.put("effects", own(BuiltInRegistries.MOB_EFFECT));
        f.put("particle types", own(BuiltInRegistries.PARTICLE_TYPE));
        f.put("payloads", (int) PayloadRegistrar.registrations().keySet().stream().filter(id -> id.getNamespace().equals(modId)).count());
        f.put("subscriber classes", subscribers.size());
        f.put("commands", server.getCommands().getDispatcher().getRoot().getChildren().size());
        f.putAll(data);
        f.put("config files", configFiles.entrySet().stream().map(e -> e.getKey() + " (" + e.getValue() + ")").toList());
        f.put("ticks", ticks);
        return f;
    }

    private int own(Registry<?> registry) {
        return (int) registry.keySet().stream().filter(id -> id.getNamespace().equals(modId)).count();
    }

    /** Boots, runs the ticks and stops; returns the figures. */
    public static Map<String, Object> run(Path gameDir, String dist, int ticks) {
        Start game = boot(gameDir, Dist.valueOf(dist)).tick(ticks);
        game.stop();
        return game.figures();
    }

    /** run() in a fresh copy of the stand-in and the mod (their own class loader), so statics start anew. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> runFresh(Path gameDir, String dist, int ticks) throws Exception {
        return (Map<String, Object>) inFresh(Start.class, "run", new Class<?>[] {Path.class, String.class, int.class}, gameDir, dist, ticks);
    }

    /**
     * Calls the class's static method that takes the game dir, in a fresh copy of the stand-in, the mod and that
     * class (as runFresh): a game played before a restart, such as the first session of a test that boots twice.
     */
    public static void callFresh(Class<?> owner, String method, Path gameDir) throws Exception {
        inFresh(owner, method, new Class<?>[] {Path.class}, gameDir);
    }

    /** Calls the class's static method in a fresh copy of it, the stand-in and the mod (their own class loader). */
    private static Object inFresh(Class<?> owner, String method, Class<?>[] types, Object... args) throws Exception {
        ClassLoader fresh = new FreshLoader(Start.class.getClassLoader());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(fresh);
        try {
            java.lang.reflect.Method call = Class.forName(owner.getName(), true, fresh).getDeclaredMethod(method, types);
            call.setAccessible(true);
            return call.invoke(null, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error error) throw error;
            throw e.getCause() instanceof Exception ex ? ex : e;
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** Boots a client with its integrated server in run/ (or the dir given), runs 100 ticks, stops, prints the figures. */
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        Map<String, Object> figures = runFresh(dir, "CLIENT", 100);
        System.out.println("Legendary Bosses on the stand-in, game dir " + dir);
        figures.forEach((name, value) -> {
            if (value instanceof List<?> list) {
                System.out.println(String.format("  %-19s", name));
                list.forEach(item -> System.out.println("    " + item));
            } else {
                System.out.println(String.format("  %-19s %s", name, value));
            }
        });
    }

    // --- helpers ------------------------------------------------------------------------------------

    private Object construct(Class<?> modClass) throws ReflectiveOperationException {
        Map<Class<?>, Object> args = Map.of(IEventBus.class, modBus, ModContainer.class, container, Dist.class, dist);
        for (Constructor<?> c : modClass.getConstructors()) {
            if (!args.keySet().containsAll(List.of(c.getParameterTypes()))) continue;
            Object[] values = Stream.of(c.getParameterTypes()).map(args::get).toArray();
            try {
                return c.newInstance(values);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException re) throw re;
                throw e;
            }
        }
        throw new IllegalStateException("No constructor of " + modClass + " takes (IEventBus, ModContainer, Dist)");
    }

    private static void flatGround(Level level) {
        // A flat world's sea level lies at its bottom, one above the lowest layer, as the game's flat generator has it.
        level.setSeaLevel(Level.MIN_BUILD_HEIGHT + 1);
        BlockState[] layers = { Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState() };
        for (int x = -GROUND_RADIUS; x < GROUND_RADIUS; x++) {
            for (int z = -GROUND_RADIUS; z < GROUND_RADIUS; z++) {
                for (int i = 0; i < layers.length; i++) level.setBlock(new BlockPos(x, Level.MIN_BUILD_HEIGHT + i, z), layers[i], 2);
            }
        }
    }

    private static Set<Path> files(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return Set.of();
        try (Stream<Path> walk = Files.walk(dir)) {
            return new HashSet<>(walk.filter(Files::isRegularFile).toList());
        }
    }

    private interface ClassVisitor {
        void visit(String name, byte[] bytes) throws ReflectiveOperationException;
    }

    /** Every class of the directory or jar that holds the mod file. */
    private static void scan(URL modsToml, ClassVisitor visitor) throws IOException, ReflectiveOperationException {
        if ("jar".equals(modsToml.getProtocol())) {
            JarFile jar = ((JarURLConnection) modsToml.openConnection()).getJarFile();
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (!entry.getName().endsWith(".class") || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    visitor.visit(className(entry.getName()), in.readAllBytes());
                }
            }
            return;
        }
        Path root;
        try {
            root = Path.of(modsToml.toURI()).getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        List<Path> classes;
        try (Stream<Path> walk = Files.walk(root)) {
            classes = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
        }
        for (Path p : classes) visitor.visit(className(root.relativize(p).toString().replace('\\', '/')), Files.readAllBytes(p));
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }
}
