/*
 * Stand-in of Forge's transforming class loader (not the real one): it defines the game's and
 * the mod's classes from the class path's bytes through Mixin's transformer, so the mod's
 * mixins act on the stand-in game as they do in the game. Every other class goes to the parent.
 * It is the JVM's system class loader (-Djava.system.class.loader=standin.MixinLoader).
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class MixinLoader extends ClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    private static final String[] TRANSFORMED = {"net.minecraft.", "net.minecraftforge.", "com.mojang.", "com.example."};
    private static volatile IMixinTransformer transformer;

    public MixinLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!transformed(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = classBytes(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = transformer().transformClassBytes(name, name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private static boolean transformed(String name) {
        for (String prefix : TRANSFORMED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The untransformed bytes of a class on the class path, or null. */
    static byte[] classBytes(String name) {
        try (InputStream in = MixinLoader.class.getClassLoader()
                .getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** Starts Mixin on first use, as Forge does before it loads the game, and makes the transformer. */
    private static IMixinTransformer transformer() {
        if (transformer == null) {
            synchronized (MixinLoader.class) {
                if (transformer == null) {
                    try {
                        MixinBootstrap.init();
                        Mixins.addConfiguration("pregen.mixins.json");
                        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                        gotoPhase.setAccessible(true);
                        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Could not start Mixin", e);
                    }
                    transformer = MixinHostService.factory.createTransformer();
                }
            }
        }
        return transformer;
    }
}
