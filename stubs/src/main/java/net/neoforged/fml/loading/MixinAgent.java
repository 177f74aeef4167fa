/* Stand-in of the loader's Mixin launch: a Java agent that boots Mixin and applies the mods' mixins as classes load. */
package net.neoforged.fml.loading;

import java.io.*;
import java.lang.instrument.*;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.*;

import net.neoforged.fml.ModList;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.logging.*;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;
import org.spongepowered.asm.util.IConsumer;

public final class MixinAgent {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
        "org/objectweb/", "net/neoforged/fml/loading/MixinAgent"};

    private MixinAgent() {}

    public static void premain(String args, Instrumentation instrumentation) throws IOException {
        if (System.getProperty("mixin.service") == null) {
            // Else Mixin picks its launch-wrapper service first, which fails on newer JDKs.
            System.setProperty("mixin.service", Service.class.getName());
        }
        PrintStream out = System.out;
        System.setOut(System.err); // Mixin prints while booting; stdout may be a test runner's channel
        try {
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
            for (var toml : ModList.readModsToml(ClassLoader.getSystemClassLoader()).values()) {
                var mixins = toml.getArrayOrEmpty("mixins");
                for (int i = 0; i < mixins.size(); i++) {
                    String config = mixins.getTable(i).getString("config");
                    if (config != null) {
                        Mixins.addConfiguration(config);
                    }
                }
            }
            Service service = (Service) MixinService.getService();
            service.phaseSwitch.accept(Phase.DEFAULT);
            IMixinTransformer transformer = service.transformerFactory().createTransformer();
            instrumentation.addTransformer(new ClassFileTransformer() {
                @Override
                public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                                        byte[] bytes) {
                    // Only classes defined by the system class loader are transformed here,
                    // through a Java agent; the loader instead applies mixins in its own class
                    // loader as it defines game and mod classes.
                    if (loader != ClassLoader.getSystemClassLoader() || name == null || skipped(name)) {
                        return null;
                    }
                    try {
                        String className = name.replace('/', '.');
                        byte[] result = transformer.transformClassBytes(className, className, bytes);
                        return result == bytes ? null : result;
                    } catch (Throwable t) {
                        // The JVM ignores exceptions thrown here (and an empty result): report them and hand back
                        // bytes it rejects, so the load fails with a ClassFormatError.
                        System.err.println("[MixinAgent] transforming " + name + " failed:");
                        t.printStackTrace();
                        return new byte[] {0};
                    }
                }
            });
        } finally {
            System.setOut(out);
        }
    }

    private static boolean skipped(String name) {
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        private volatile IConsumer<Phase> phaseSwitch;

        IMixinTransformerFactory transformerFactory() {
            return getInternal(IMixinTransformerFactory.class);
        }

        @Override
        public void wire(Phase phase, IConsumer<Phase> phaseConsumer) {
            super.wire(phase, phaseConsumer);
            phaseSwitch = phaseConsumer;
        }

        @Override public String getName() { return "MixinAgent"; }
        @Override public boolean isValid() { return true; }
        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public Collection<String> getPlatformAgents() { return List.of(); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        @Override protected ILogger createLogger(String name) { return new LoggerAdapterConsole(name); }

        @Override
        public InputStream getResourceAsStream(String name) {
            return ClassLoader.getSystemResourceAsStream(name);
        }

        @Override public URL[] getClassPath() { return new URL[0]; }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {
            return findClass(name, true);
        }

        @Override
        public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, ClassLoader.getSystemClassLoader());
        }

        @Override
        public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            return findClass(name, initialize);
        }

        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
            return getClassNode(name, true, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            return getClassNode(name, runTransformers, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
                throws ClassNotFoundException, IOException {
            try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) {
                    throw new ClassNotFoundException(name);
                }
                ClassNode node = new ClassNode();
                new ClassReader(in).accept(node, readerFlags);
                return node;
            }
        }
    }

    public static final class Properties implements IGlobalPropertyService {
        private final Map<IPropertyKey, Object> values = Collections.synchronizedMap(new HashMap<>());

        private record Key(String name) implements IPropertyKey {}

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            return (T) values.get(key);
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            values.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(key, defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(key);
            return value == null ? defaultValue : value.toString();
        }
    }
}
