// Stand-in for the part of Forge's launcher that applies mods' mixins: a java agent that starts Mixin without a launcher.
// Use: java -javaagent:stubs-<version>.jar -cp <class path with sponge-mixin and the mods> ...
package net.minecraftforge.fml.loading.mixin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent implements ClassFileTransformer {
    private static final Pattern CONFIG = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]+)\"");
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/asm/", MixinAgent.class.getPackageName().replace('.', '/') + "/"};
    /** Classes that failed to transform, for tests that want to check; the JVM refuses them anyway. */
    public static final Set<String> FAILED = Collections.synchronizedSet(new LinkedHashSet<>());

    private final IMixinTransformer transformer;
    private final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        MixinBootstrap.init();
        Set<String> configs = declaredConfigs();
        for (String config : configs) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        StandInMixinService service = (StandInMixinService) MixinService.getService();
        if (service.transformerFactory() == null) {
            throw new IllegalStateException("Mixin offered no transformer factory");
        }
        inst.addTransformer(new MixinAgent(service.transformerFactory().createTransformer()));
        if (Boolean.getBoolean("mixin.debug.verbose")) {
            System.err.println("[mixin agent] configs: " + configs);
        }
    }

    /** Every {@code [[mixins]] config = "..."} of every META-INF/mods.toml on the class path. */
    static Set<String> declaredConfigs() throws IOException {
        Set<String> configs = new LinkedHashSet<>();
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/mods.toml"))) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                boolean inMixins = false;
                for (String line; (line = in.readLine()) != null; ) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith("[")) {
                        inMixins = trimmed.replace(" ", "").equals("[[mixins]]");
                        continue;
                    }
                    // Unlike a TOML reader, this finds a config only as a one-line config = "..."
                    // that begins its line, with double quotes, inside a [[mixins]] block, so an
                    // inline table, a single-quoted string or a key split over lines is missed.
                    Matcher m = CONFIG.matcher(line);
                    if (inMixins && m.find()) {
                        configs.add(m.group(1));
                    }
                }
            }
        }
        return configs;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || redefined != null || className == null || busy.get()) {
            return null;
        }
        for (String prefix : SKIPPED) {
            if (className.startsWith(prefix)) {
                return null;
            }
        }
        busy.set(true);
        try {
            String name = className.replace('/', '.');
            byte[] result = transformer.transformClassBytes(name, name, bytes);
            return result == bytes ? null : result;
        } catch (Throwable t) {
            FAILED.add(className);
            System.err.println("[mixin agent] FAILED to apply mixins to " + className + "; the class will not load:");
            t.printStackTrace(System.err);
            return new byte[] {0, 0, 0, 0};
        } finally {
            busy.set(false);
        }
    }
}
