// The stand-in's mixin service: its transformation hook, a Java agent (Premain-Class of the stubs jar,
// given to the JVM with -javaagent). Before the game's classes load, it bootstraps Mixin with the
// stand-in's service (StandInMixinService), adds the mixin configs that the mods' META-INF/neoforge.mods.toml
// files declare ([[mixins]] config = ...), as the mod loader does, and passes every class the JVM then
// loads through the mixin transformer, so the mixins are woven into their target classes.
package host.mixin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent implements ClassFileTransformer {
    private final IMixinTransformer transformer;
    private final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (String config : declaredConfigs()) Mixins.addConfiguration(config);
        // The loader's phases up to the game's own (DEFAULT), where the mods' configs apply.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((StandInMixinService) MixinService.getService()).createTransformer();
        // A first pass selects and prepares the configs now, before any game class is loaded.
        try (InputStream in = MixinAgent.class.getResourceAsStream("MixinAgent.class")) {
            transformer.transformClass(MixinEnvironment.getCurrentEnvironment(), MixinAgent.class.getName(), in.readAllBytes());
        }
        instrumentation.addTransformer(new MixinAgent(transformer));
    }

    public static void agentmain(String args, Instrumentation instrumentation) throws Exception {
        premain(args, instrumentation);
    }

    /** The mixin configs of every mod file on the class path. */
    private static List<String> declaredConfigs() throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            Config toml;
            try (InputStream in = url.openStream()) {
                toml = TomlFormat.instance().createParser().parse(in);
            }
            for (Config mixin : toml.<List<Config>>getOrElse("mixins", List.of())) configs.add(mixin.get("config"));
        }
        return configs;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || className == null || redefined != null || busy.get()) return null;
        busy.set(true);
        try {
            byte[] out = transformer.transformClass(MixinEnvironment.getCurrentEnvironment(), className.replace('/', '.'), bytes);
            return out == bytes ? null : out;
        } catch (Throwable e) {
            System.err.println("Mixin could not transform " + className + ": " + e);
            return null;
        } finally {
            busy.set(false);
        }
    }
}
