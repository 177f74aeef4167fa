/* Stand-in of the loader's ModList: the mods of the mods.toml files on the class path, plus the game and the loader. */
package net.neoforged.fml;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.neoforged.neoforgespi.language.IModInfo;
import org.objectweb.asm.*;
import org.tomlj.*;

public final class ModList {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static ModList instance;
    private static boolean loaded;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, List<String>> after = new LinkedHashMap<>();

    private record ModInfo(String getModId, String getVersion, Map<String, Object> getModProperties)
        implements IModInfo {}

    private ModList(ClassLoader loader) throws IOException {
        add(new ModInfo("minecraft", SharedConstants.getCurrentVersion().name(), Map.of()), null);
        add(new ModInfo("neoforge", "21.0.0-stand-in", Map.of()), null);
        for (Map.Entry<URL, TomlParseResult> file : readModsToml(loader).entrySet()) {
            Path root = path(file.getKey()).getParent().getParent();
            TomlArray entries = file.getValue().getArrayOrEmpty("mods");
            for (int i = 0; i < entries.size(); i++) {
                TomlTable mod = entries.getTable(i);
                String id = mod.getString("modId");
                TomlTable table = file.getValue().getTableOrEmpty(List.of("modproperties", id));
                Map<String, Object> properties = new LinkedHashMap<>();
                for (String key : table.keySet()) {
                    Object value = table.get(List.of(key));
                    properties.put(key, value instanceof TomlArray array ? array.toList() : value);
                }
                add(new ModInfo(id, mod.getString("version", () -> "0.0.0"),
                    Collections.unmodifiableMap(properties)), root);
                TomlArray dependencies = file.getValue().getArrayOrEmpty(List.of("dependencies", id));
                List<String> first = new ArrayList<>();
                for (int d = 0; d < dependencies.size(); d++) {
                    // The loader also honours BEFORE ordering and fails on missing required
                    // dependencies; this stub records only AFTER entries, and construct skips ids
                    // it does not know.
                    if ("AFTER".equals(dependencies.getTable(d).getString("ordering"))) {
                        first.add(dependencies.getTable(d).getString("modId"));
                    }
                }
                after.put(id, first);
            }
        }
    }

    private void add(IModInfo info, Path root) {
        mods.putIfAbsent(info.getModId(), new ModContainer(info, root));
    }

    /**
     * The loader builds its list before mod code runs, and get() only returns it; this stub builds
     * the list on first call from the mods.toml files that the context class loader sees.
     */
    public static synchronized ModList get() {
        if (instance == null) {
            try {
                instance = new ModList(Thread.currentThread().getContextClassLoader());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    public static synchronized void loadMods() {
        if (loaded) {
            return;
        }
        loaded = true;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        instance = null;
        ModList list = get();
        Set<String> constructed = new HashSet<>();
        for (String modId : list.mods.keySet()) {
            list.construct(modId, constructed, loader);
        }
    }

    private void construct(String modId, Set<String> constructed, ClassLoader loader) {
        ModContainer mod = mods.get(modId);
        if (mod == null || !constructed.add(modId)) {
            return;
        }
        for (String first : after.getOrDefault(modId, List.of())) {
            construct(first, constructed, loader);
        }
        if (mod.root == null) {
            return;
        }
        String className = findModClass(mod.root, mod.getModInfo().getModId());
        if (className == null) {
            return; // a mod may be metadata only
        }
        try {
            // The loader can pass a mod's constructor its event bus, container or side; this stub
            // calls only a public no-argument constructor.
            Class.forName(className, true, loader).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Constructing mod " + mod.getModInfo().getModId() + " failed", e);
        }
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public List<IModInfo> getMods() {
        return mods.values().stream().map(ModContainer::getModInfo).toList();
    }

    public static Map<URL, TomlParseResult> readModsToml(ClassLoader loader) throws IOException {
        Map<URL, TomlParseResult> files = new LinkedHashMap<>();
        for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
            try (InputStream in = url.openStream()) {
                TomlParseResult toml = Toml.parse(in);
                if (toml.hasErrors()) {
                    throw new IOException(url + ": " + toml.errors());
                }
                files.put(url, toml);
            }
        }
        return files;
    }

    private static Path path(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                    // already open
                }
            }
            return Path.of(uri);
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static String findModClass(Path root, String modId) {
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassReader reader = new ClassReader(Files.readAllBytes(file));
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        return !MOD_ANNOTATION.equals(descriptor) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String name, Object value) {
                                if ("value".equals(name) && modId.equals(value)) {
                                    found.add(reader.getClassName().replace('/', '.'));
                                }
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found.isEmpty() ? null : found.get(0);
    }
}
