package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import host.apps.Registrations;

/**
 * Host stand-in (Kingdee Cosmic platform): the module's registrations, read from registry.properties
 * (form.*, op.*, service.bdtaxr.*, mq.*, event.*), else other apps' (host.apps.Registrations), and the creation of
 * the classes that they name.
 */
public final class Registry {
    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = Registry.class.getClassLoader().getResourceAsStream("registry.properties")) {
            if (in != null) {
                PROPS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Registry() {
    }

    /** The class names registered under a key, in their order; empty when none. */
    public static List<String> classes(String key) {
        String value = PROPS.getProperty(key, Registrations.get(key));
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (String s : value.split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }

    /** A new instance of a class given by name. */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** New instances of all the classes registered under a key. */
    public static <T> List<T> instances(String key) {
        List<T> list = new ArrayList<>();
        for (String name : classes(key)) {
            list.add(newInstance(name));
        }
        return list;
    }
}
