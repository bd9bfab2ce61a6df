// The stand-in's launcher: a class loader for a fresh game run. It defines the stand-in's, the libraries'
// and the mod's classes anew from the class files the given loader sees (only the JDK is shared), so each
// run starts with fresh static state: registries, buses, the client. The bytes are used as they are (the JVM
// passes them through the mixin agent, host.mixin.MixinAgent, as it does the application class loader's).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

final class FreshLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final ClassLoader source;

    FreshLoader(ClassLoader source) {
        super("fresh-game", ClassLoader.getPlatformClassLoader());
        this.source = source;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        URL url = source.getResource(name.replace('.', '/') + ".class");
        if (url == null) throw new ClassNotFoundException(name);
        try (InputStream in = url.openStream()) {
            byte[] bytes = in.readAllBytes();
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    @Override
    protected URL findResource(String name) {
        return source.getResource(name);
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        return source.getResources(name);
    }
}
